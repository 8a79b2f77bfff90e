// Stand-in for Google Play Games services (not rebuilt): records submitted scores; its list screen
// is an intent with the stand-in's action.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class LeaderboardsClient {
    private final String account;

    LeaderboardsClient(String account) {
        this.account = account;
    }

    public void submitScore(String leaderboardId, long score) {
        Games.recordScore(account, leaderboardId, score);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.stub.SHOW_LEADERBOARDS"));
    }
}
