/*
 * Sets two subscriptions on Robolectric's shadow SubscriptionManager and checks what
 * SubscriptionInfoProvider.getActiveSubscriptions makes of them. MCC and MNC strings become
 * numbers, so "01" becomes 1, while a non-numeric MNC "x" and a missing carrier name become null.
 * Data roaming 1 maps to true and 0 to false.
 */
package com.yandex.metrica.impl.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionInfoProviderTest {

    @Test
    public void listsActiveSubscriptionsOrNoneWithoutPermission() {
        Context context = RuntimeEnvironment.getApplication();
        SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
        shadowOf(manager).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("250").setMnc("01")
                        .setDataRoaming(1).setCarrierName("North").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setMcc("310").setMnc("x")
                        .setDataRoaming(0).buildSubscriptionInfo());

        List<SubscriptionData> list = SubscriptionInfoProvider.getActiveSubscriptions(context);
        assertEquals(2, list.size());
        assertEquals(new SubscriptionData(250, 1, true, "North"), list.get(0));
        assertEquals(new SubscriptionData(310, null, false, null), list.get(1));

        // The permission is revoked on the same manager after the first call, so the second call
        // sees the same two subscriptions but must return none.
        shadowOf(manager).setReadPhoneStatePermission(false);
        assertTrue(SubscriptionInfoProvider.getActiveSubscriptions(context).isEmpty());
    }
}
