// Stand-in for the Appodeal ads SDK (not served by any registry): it serves no ads. An ad type is
// loaded only after cache() loads one; show() of a loaded ad uses it up and reports it through the
// registered callbacks; show() of anything else returns false. A rewarded video plays as
// nextVideo says (the viewer's and the network's part, which a run may set): to its end (the
// default), closed by the viewer before its end, failing after show() took it, or refused by show().
package com.appodeal.ads;

import android.app.Activity;

public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int REWARDED_VIDEO = 128;
    public static final int WATCHED = 0, CLOSED = 1, FAILED = 2, REFUSED = 3;
    /** How the next rewarded video plays. */
    public static int nextVideo = WATCHED;

    static int initializedTypes;
    static int loadedTypes;
    static RewardedVideoCallbacks rewardedCallbacks;
    /** How many ads of each kind were shown. */
    public static int interstitialsShown;
    public static int rewardedShown;

    private Appodeal() {
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        initializedTypes |= adTypes;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedCallbacks = callbacks;
    }

    /** Loads an ad of each given type that was initialised. */
    public static void cache(Activity activity, int adTypes) {
        loadedTypes |= adTypes & initializedTypes;
    }

    public static boolean isLoaded(int adType) {
        return (loadedTypes & adType) == adType;
    }

    public static boolean show(Activity activity, int adType) {
        if (!isLoaded(adType) || adType == REWARDED_VIDEO && nextVideo == REFUSED) {
            return false;
        }
        loadedTypes &= ~adType;
        if (adType == INTERSTITIAL) {
            interstitialsShown++;
        } else if (adType == REWARDED_VIDEO) {
            rewardedShown++;
            if (rewardedCallbacks != null && nextVideo == FAILED) {
                rewardedCallbacks.onRewardedVideoShowFailed();
            } else if (rewardedCallbacks != null) {
                rewardedCallbacks.onRewardedVideoShown();
                if (nextVideo == WATCHED) {
                    rewardedCallbacks.onRewardedVideoFinished();
                }
                rewardedCallbacks.onRewardedVideoClosed(nextVideo == WATCHED);
            }
        }
        return true;
    }
}
