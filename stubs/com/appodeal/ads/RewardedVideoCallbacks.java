// Stand-in for the Appodeal ads SDK (not served by any registry): the rewarded-video callbacks
// that the app registers and the Appodeal stand-in calls.
package com.appodeal.ads;

public interface RewardedVideoCallbacks {
    void onRewardedVideoShown();

    void onRewardedVideoFinished();

    void onRewardedVideoClosed(boolean finished);

    void onRewardedVideoShowFailed();

    void onRewardedVideoClicked();
}
