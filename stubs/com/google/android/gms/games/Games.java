// Stand-in for Google Play Games services (a sign-in service, not rebuilt): hands out clients for
// a signed-in account. What the clients receive is kept here per account name so a run can read it.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    /** Best score submitted per account and leaderboard id. */
    public static final Map<String, Map<String, Long>> scores = new HashMap<>();
    /** Unlocked achievement ids per account. */
    public static final Map<String, Set<String>> unlocked = new HashMap<>();

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account.getDisplayName());
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account.getDisplayName());
    }

    public static EventsClient getEventsClient(Activity activity, GoogleSignInAccount account) {
        return new EventsClient();
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account.getDisplayName());
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    static synchronized void recordScore(String account, String leaderboardId, long score) {
        Map<String, Long> boards = scores.computeIfAbsent(account, k -> new HashMap<>());
        Long best = boards.get(leaderboardId);
        if (best == null || score > best) {
            boards.put(leaderboardId, score);
        }
    }

    static synchronized void recordUnlock(String account, String achievementId) {
        unlocked.computeIfAbsent(account, k -> new LinkedHashSet<>()).add(achievementId);
    }
}
