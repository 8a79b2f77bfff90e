// Stand-in for Google Play Games services (not rebuilt): records unlocks; its list screen is an
// intent with the stand-in's action.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class AchievementsClient {
    private final String account;

    AchievementsClient(String account) {
        this.account = account;
    }

    public void unlock(String id) {
        Games.recordUnlock(account, id);
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.stub.SHOW_ACHIEVEMENTS"));
    }
}
