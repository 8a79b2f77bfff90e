/*
 * Reads the device's active SIM subscriptions through SubscriptionManager and turns each into a
 * SubscriptionData record with mobile country and network codes, a roaming flag and the carrier
 * name.
 */
package com.yandex.metrica.impl.subscription

import android.annotation.TargetApi
import android.content.Context
import android.telephony.SubscriptionManager
import com.yandex.metrica.DoNotInline

@TargetApi(23)
@DoNotInline
object SubscriptionInfoProvider {

    @JvmStatic
    fun getActiveSubscriptions(context: Context): List<SubscriptionData> {
        // A null list from the helper yields an empty list, so callers never get null.
        return SystemServiceHelper.getSystemService(
            { manager: SubscriptionManager -> manager.activeSubscriptionInfoList },
            context,
            Context.TELEPHONY_SUBSCRIPTION_SERVICE,
            "getting active subcription info list",
            "SubscriptionManager"
        )
            ?.map {
                // Roaming is marked on only when dataRoaming equals exactly 1.
                SubscriptionData(
                    mcc = if (SystemServiceHelper.isApiLevelAtLeast(29)) {
                        // On API 29 and above the codes come from the compat helper; older levels
                        // read the int fields directly.
                        SubscriptionInfoCompat.getMcc(it)
                    } else {
                        it.mcc
                    },
                    mnc = if (SystemServiceHelper.isApiLevelAtLeast(29)) {
                        SubscriptionInfoCompat.getMnc(it)
                    } else {
                        it.mnc
                    },
                    isRoamingStatusOn = it.dataRoaming == 1,
                    carrierName = it.carrierName?.toString()
                )
            } ?: emptyList()
    }
}
