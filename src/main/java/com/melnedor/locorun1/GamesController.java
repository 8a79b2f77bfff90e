/*
 * Connects the game to Google Play Games sign-in, leaderboards and achievements, and keeps a
 * Progress record that is stored on the device and holds scores not yet sent, achievement unlocks
 * not yet sent and several speed and reward tuning values. Game code records results through
 * submitScore, saveTrackTime and saveLevelResult. syncAchievements sends whatever is waiting to
 * the Play Games clients, clears it and saves Progress again. Those clients exist only after
 * onSignedIn runs, which happens after silentSignIn succeeds or after the startSignIn flow returns
 * through onActivityResult. Scores and finish times pass checks built on unlockedFlags,
 * percentFlags and bestTimeMs, and each refusal is logged as a Flurry "Cheat" event. Many methods
 * also read and write static GameState fields and use MainActivity.instance for dialogs and
 * threads.
 */
package com.melnedor.locorun1;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClientStatusCodes;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

/**
 * One Progress instance lives as long as the controller. The Play Games client fields stay null
 * until onSignedIn assigns them, and clearClients sets the achievements, leaderboards and players
 * clients back to null.
 */
class GamesController {

    /**
     * Built once in the constructor with the default games sign-in options. silentSignIn,
     * startSignIn and signOut all go through this client.
     */
    private GoogleSignInClient signInClient = null;
    private Progress progress;

    /**
     * markProgress sets one entry and resetProgress sets a prefix. canSubmit needs the first
     * (score / 100) - 1 entries to be set: a score of 550 needs entries 0 to 3.
     */
    private boolean[] unlockedFlags = new boolean[2048];
    /**
     * markPercent writes indices 0 to 100 and applyPercentFlags writes a prefix.
     * allPercentsReached looks only at indices 0 to 99, so index 100 never counts.
     */
    private boolean[] percentFlags = new boolean[104];
    /**
     * markProgress sets this whenever any of percent flags 0 to 99 is missing, and only
     * resetProgress clears it. While it is true, canSubmit refuses every score.
     */
    private boolean cheatLocked;
    /**
     * The longest elapsed run time in milliseconds that updateStats has recorded since the last
     * resetPercent. acceptsFinishTime compares each new time against it.
     */
    private int bestTimeMs;
    private AchievementsClient achievementsClient;
    private LeaderboardsClient leaderboardsClient;

    private EventsClient eventsClient;
    private PlayersClient playersClient;


    /**
     * The whole percent that adjustSpeed last acted on. The percent-based speed floors apply only
     * when the runner's percent changes from this value.
     */
    private int lastStatus = 0;

    /**
     * Used by saveLevelResult. The toast appears only when GoogleSignIn has no last signed-in
     * account, because a signed-in player sees the unlock from syncAchievements.
     */
    private void toastIfSignedOut(String message) {
        if (!isSignedIn()) {
            showToastOnUi(message, Toast.LENGTH_LONG);
        }
    }

    /**
     * Returns false at the first missing entry among indices 0 to 99, so even one unmarked percent
     * fails the check. The flag at index 100 has no effect.
     */
    private boolean allPercentsReached() {
        for (int i = 0; i < 100; i++) {
            if (!percentFlags[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a failure callback that passes the exception and a fixed action text to showError.
     * loadPlayer uses it for the current-player request.
     */
    private OnFailureListener errorListener(final String msg) {
        return new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                GamesController.this.showError(e, msg);
            }
        };
    }

    private void resetStats(Context ctx) {
        Arrays.fill(GameState.pendingTimes, 0L);
    }

    /**
     * Only an ApiException carries a status code here. Any other exception, or a status of 0,
     * leaves errorString null, and the method returns without showing anything.
     */
    private void showError(Exception e, String attemptedAction) {

        String errorString = null;
        int statusCode = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            statusCode = apiException.getStatusCode();
        }

        if (statusCode != 0) {
            // The status code chooses the second line of the dialog. 26506 gives
            // error_need_to_update_google_play, 8 gives internal_error, and any other code, such
            // as 4, is wrapped in status_exception_error using the library's text for that code.
            switch (statusCode) {
                case 26506:
                    errorString = MainActivity.instance.getString(R.string.error_need_to_update_google_play);
                    break;
                case 8:
                    errorString = MainActivity.instance.getString(R.string.internal_error);
                    break;
                default:
                    errorString = MainActivity.instance.getString(R.string.status_exception_error,
                            GamesClientStatusCodes.getStatusCodeString(statusCode));
                    break;
            }
        }
        if (errorString == null) {
            return;
        }

        // The first line of the dialog fills the games_controller_error format with the attempted
        // action, the numeric status and the exception itself.
        String message = MainActivity.instance.getString(R.string.games_controller_error,
                attemptedAction, statusCode, e);

        // When GameState.showErrorDialogs is false, the error is built and then dropped with no
        // other output.
        if (GameState.showErrorDialogs) {
            new AlertDialog.Builder(MainActivity.instance)
                    .setTitle("Error")
                    .setMessage(message + "\n" + errorString)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Clears every flag first, then marks indices 0 to (int)value - 1. For example, 42.7 marks 0
     * to 41, and 0 or a negative value leaves all of them false. Any flags that markPercent set
     * earlier are lost.
     */
    private void applyPercentFlags(float value) {
        Arrays.fill(percentFlags, false);
        int safe = (int) value;
        if (safe > 0) {
            for (int i = 0; i < safe; i++) {
                percentFlags[i] = true;
            }
        }
    }

    /**
     * Shares the GameState.cheatParams map with other events, so it is cleared first. Each code
     * from 1 to 6 adds one key with an empty value: canSubmit uses 1 and 2, and acceptsFinishTime
     * uses 3 to 6. Any other code logs the event with no parameters.
     */
    private void logCheat(int code) {
        GameState.cheatParams.clear();
        switch (code) {
            case 1:
                GameState.cheatParams.put("LH_LeapFrog", "");
                break;
            case 2:
                GameState.cheatParams.put("LH_SetDistance", "");
                break;
            case 3:
                GameState.cheatParams.put("TC_LeapFrog", "");
                break;
            case 4:
                GameState.cheatParams.put("TC_BeatPerfectTime1", "");
                break;
            case 5:
                GameState.cheatParams.put("TC_BeatPerfectTime2", "");
                break;
            case 6:
                GameState.cheatParams.put("TC_SetTime", "");
                break;
        }
        FlurryAgent.logEvent("Cheat", GameState.cheatParams);
    }
    /**
     * Progress.load runs here, so stored progress is in memory before any sign-in. Unless stored
     * slots 0 and 7 are both -1, load reads GameContext.hud and GameContext.game, so both must
     * already be set when this constructor runs.
     */
    GamesController(Context ctx, View popupView) {
        progress = new Progress();
        signInClient = GoogleSignIn.getClient(ctx,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        progress.load(ctx);
    }

    /**
     * setRewardLevel stores value * 26, so the two calls round-trip. The default rewardLevel of
     * 104 reads back as 4. Stored values that are not multiples of 26 are truncated by integer
     * division.
     */
    int getRewardLevel() {
        return progress.rewardLevel / 26;
    }


    int getPurchaseCount() { return GameState.statSs; }

    /**
     * Writes the whole Progress record, including scores and unlocks still waiting, through
     * LocoRunHud.saveClfArray.
     */
    void save(Context c) { progress.save(c); }


    /**
     * One event per finished level with the AutoTracks bought so far.
     */
    void logBoughtApsEvent(int level) {
        // Clearing first keeps keys left over from an earlier Cheat or OOM event out of this
        // event.
        GameState.cheatParams.clear();
        GameState.cheatParams.put("Level", "" + level);
        GameState.cheatParams.put("Aps", "" + getRewardLevel());
        FlurryAgent.logEvent("BoughtAps", GameState.cheatParams);
    }

    /**
     * The rate prompt settings are kept in their own preferences file. The rate mode is the value
     * markFirstWin stored: 1 once the first-win celebration has run. setRateFlag keeps the prompt's
     * answer (rateState) with the day it was asked; MainActivity reads both back at the start.
     */
    int getRateMode() {
        // Returns 0 while markFirstWin has never stored a value.
        return MainActivity.getAppContext().getSharedPreferences("LRnRate", Context.MODE_PRIVATE).getInt("FirstWin", 0);
    }

    /** Reads back what setRateFlag kept: the prompt's answer and the day it was asked. */
    void loadRateFlag() {
        SharedPreferences pref = MainActivity.getAppContext().getSharedPreferences("LRnRate", Context.MODE_PRIVATE);
        // Both reads default to 0 when the LRnRate file has no entry.
        GameState.rateState = pref.getInt("RateFlag", 0);
        GameState.rateReminderDay = pref.getInt("RateDay", 0);
    }

    void setRateFlag(int value) {
        // Writes GameState.rateReminderDay as it stands when this is called, so the caller must
        // set that day before calling. apply() saves in the background, so a read right afterwards
        // still sees the new values in memory.
        MainActivity.getAppContext().getSharedPreferences("LRnRate", Context.MODE_PRIVATE).edit().putInt("RateFlag", value).putInt("RateDay", GameState.rateReminderDay).apply();
    }

    void markFirstWin(int value) {
        // Stores its value under the same key that getRateMode reads.
        MainActivity.getAppContext().getSharedPreferences("LRnRate", Context.MODE_PRIVATE).edit().putInt("FirstWin", value).apply();
    }

    int getStepCount() {
        // Reverses setStepCount's multiply by 7. The default stepScale of 4900 gives 700.
        return progress.stepScale / 7;
    }

    int getBonus() {
        return progress.bonus;
    }

    /**
     * Clamps the stored speed into 0 to 119 and writes it back before dividing, so the result runs
     * from 0 to 11. For example, 57 gives 5, and a stored 130 becomes 119 and gives 11.
     */
    int getSpeedLevel() {
        if (progress.speed < 0) {
            progress.speed = 0;
        }
        if (progress.speed > 119) {
            progress.speed = 119;
        }
        return progress.speed / 10;
    }

    /**
     * The cheat flags use one byte per tier, and the highest non-zero byte wins. When the speed
     * from GameContext.games is 69 or less, the result is 7 to 4; above 69 it is 5 to 2. The lowest
     * byte counts only while cheatLevel is 0. The result is 0 when no flag is set or cheatLevel is
     * above 1.
     */
    int getCheatTier() {
        if (GameState.cheatFlags != 0 && GameState.cheatLevel <= 1) {
            if (GameContext.games.getSpeed() <= 69) {
                int flags = GameState.cheatFlags;
                if ((flags & 0xFF000000) != 0) {
                    return 7;
                }
                if ((flags & 0x00FF0000) != 0) {
                    return 6;
                }
                if ((flags & 0x0000FF00) != 0) {
                    return 5;
                }
                if ((flags & 0x000000FF) != 0 && GameState.cheatLevel == 0) {
                    return 4;
                }
            } else {
                int flags = GameState.cheatFlags;
                if ((flags & 0xFF000000) != 0) {
                    return 5;
                }
                if ((flags & 0x00FF0000) != 0) {
                    return 4;
                }
                if ((flags & 0x0000FF00) != 0) {
                    return 3;
                }
                if ((flags & 0x000000FF) != 0 && GameState.cheatLevel == 0) {
                    return 2;
                }
            }
        }
        return 0;
    }

    int getSpeed() {
        return progress.speed;
    }

    int getDistance() {
        return progress.distance;
    }

    /**
     * Stages 12 and below change the speed step by step, while higher stages recompute it from
     * recent scores. Example at stage 5, not easy, speed 65 and score 350: the cap lowers the
     * speed to 59, and with no boost it drops by 2 to 57.
     */
    void applyDifficultyScore(int score) {
        if (GameState.stageNumber <= 12) {
            if (!GameState.easyFlag) {
                // Score caps apply only when easyFlag is off, and they only lower the speed: 400
                // and up caps it at 69, 300 and up at 59, and 200 and up at 39.
                if (score >= 400) {
                    if (progress.speed > 69) {
                        progress.speed = 69;
                    }
                } else if (score >= 300) {
                    if (progress.speed > 59) {
                        progress.speed = 59;
                    }
                } else if (score >= 200) {
                    if (progress.speed > 39) {
                        progress.speed = 39;
                    }
                }
            }
            // While a boost is active, the speed rises by 4 per call up to 119. Otherwise it falls
            // by 2 per call down to 0.
            if (GameState.boostActive) {
                progress.speed += 4;
                if (progress.speed > 119) {
                    progress.speed = 119;
                }
            } else {
                // streakCount drops by one, never below 0, only when streak is above 5 and no
                // boost is active.
                if (GameState.streak > 5) {
                    GameState.streakCount--;
                    if (GameState.streakCount < 0) {
                        GameState.streakCount = 0;
                    }
                }
                progress.speed -= 2;
                if (progress.speed < 0) {
                    progress.speed = 0;
                }
            }
            return;
        }
        // Averages the five recent scores and then adds the newest score again, so recentScores[0]
        // counts twice. Example with all five at 100 at stage 20: total is 200, half is 100,
        // 20^0.85 is about 12.76 and truncates to 12, and 100 / 12 * 1.6 is 13.33, giving a level
        // of 13.
        float avg = (GameState.recentScores[0]
                + GameState.recentScores[1]
                + GameState.recentScores[2]
                + GameState.recentScores[3]
                + GameState.recentScores[4]) / 5.0f;
        float total = avg + GameState.recentScores[0];
        int stage = GameState.stageNumber == 0 ? 1 : GameState.stageNumber;
        int level = (int) ((total / 2.0f) / (int) Math.pow(stage, 0.85) * 1.6f);
        // Records the level before any clamping or distance override.
        GameState.lastDifficulty = level;
        // From stage 24, the level can only raise the speed. A distanceTotal of 2100 or more then
        // forces 95, and 1100 or more forces 85, even when that lowers a higher speed.
        if (GameState.stageNumber >= 24) {
            if (level > progress.speed) {
                progress.speed = level;
            }
            if (GameState.distanceTotal >= 2100) {
                progress.speed = 95;
            } else if (GameState.distanceTotal >= 1100) {
                progress.speed = 85;
            }
        } else {
            // For stages 13 to 23, the level replaces the speed outright, so the speed can go
            // down.
            progress.speed = level;
        }
        // Whatever branch ran, the speed ends within 0 to 119.
        if (progress.speed < 0) {
            progress.speed = 0;
        }
        if (progress.speed > 119) {
            progress.speed = 119;
        }
    }

    /**
     * A lighter cap than the one in applyDifficultyScore: 63 for scores of 300 and up and 43 for
     * 200 and up. It applies only at stage 12 or below with easyFlag off, and it never raises the
     * speed.
     */
    void capSpeedByScore(int score) {
        if (GameState.stageNumber <= 12 && !GameState.easyFlag) {
            if (score >= 300) {
                if (progress.speed > 63) {
                    progress.speed = 63;
                }
            } else if (score >= 200 && progress.speed > 43) {
                progress.speed = 43;
            }
        }
    }

    /**
     * Runs only at stage 8 or below with easyFlag off. Speeds of 31 and above drop by 10, so this
     * never brings the speed below 21. For example, 35 becomes 25 and 30 is left alone.
     */
    void decreaseSpeed() {
        if (GameState.easyFlag || GameState.stageNumber > 8) {
            return;
        }
        if (progress.speed > 30) {
            progress.speed -= 10;
        }
    }

    /**
     * Checks the last signed-in account, not the client fields, so this can be true while the
     * clients are still null before onSignedIn runs. syncAchievements checks both.
     */
    boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(MainActivity.getAppContext()) != null;
    }

    void onResume() {

    }

    /**
     * Tries only the silent path. The interactive sign-in screen comes from openSignIn.
     */
    void signIn() {
        silentSignIn();
    }

    void onPause() {

    }

    /**
     * id + 2 picks a pair of achievements. For example, id 4 reaches case 6 and marks pending03
     * and pending04. A false first or second marks that achievement as pending, and when both are
     * true the method returns at once. Ids that match no case, such as 1, change nothing.
     */
    void saveLevelResult(Context ctx, int id, boolean first, boolean second) {
        if (first && second) {
            return;
        }
        boolean needsDisplay = false;
        switch (id + 2) {
            case 2: {
                if (!first) {
                    progress.achievementPending01 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievement_game_start_toast));
                    needsDisplay = true;
                }
                if (!second) {
                    progress.achievementPending02 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievement_1000_toast));
                    needsDisplay = true;
                }
                break;
            }
            case 6: {
                if (!first) {
                    progress.achievementPending03 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievement_30_seconds_toast));
                    needsDisplay = true;
                }
                if (!second) {
                    progress.achievementPending04 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievement_60_seconds_toast));
                    needsDisplay = true;
                }
                break;
            }
            case 11: {
                if (!first) {
                    progress.achievementPending05 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievement_cherry_10_toast));
                    needsDisplay = true;
                }
                if (!second) {
                    progress.achievementPending06 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievement_cherry_50_toast));
                    needsDisplay = true;
                }
                break;
            }
            case 21: {
                if (!first) {
                    progress.achievementPending07 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievement_cherry_100_toast));
                    needsDisplay = true;
                }
                if (!second) {
                    progress.achievementPending08 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievement_score_50000_toast));
                    needsDisplay = true;
                }
                break;
            }
            case 31: {
                if (!first) {
                    progress.achievementPending09 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_walker_toast));
                    needsDisplay = true;
                }
                if (!second) {
                    progress.achievementPending10 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_hajj_toast));
                    needsDisplay = true;
                }
                break;
            }
            case 41: {
                if (!first) {
                    progress.achievementPending11 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_adventurer_toast));
                    needsDisplay = true;
                }
                if (!second) {
                    progress.achievementPending12 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_evangelist_toast));
                    needsDisplay = true;
                }
                break;
            }
            case 51: {
                if (!first) {
                    progress.achievementPending13 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_explorer_toast));
                    needsDisplay = true;
                }
                if (!second) {
                    progress.achievementPending14 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_expedition_toast));
                    needsDisplay = true;
                }
                break;
            }
            case 61: {
                if (!first) {
                    progress.achievementPending15 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_voyager_toast));
                    needsDisplay = true;
                }
                if (!second) {
                    progress.achievementPending16 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_columbus_toast));
                    needsDisplay = true;
                }
                break;
            }
            case 71: {
                if (!first) {
                    progress.achievementPending17 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_explorer2_toast));
                    needsDisplay = true;
                }
                if (!second) {
                    progress.achievementPending18 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_conquistador_toast));
                    needsDisplay = true;
                }
                break;
            }
            case 81: {
                if (!first) {
                    progress.achievementPending19 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_sightseer_toast));
                    needsDisplay = true;
                }
                if (!second) {
                    progress.achievementPending20 = true;
                    toastIfSignedOut(ctx.getString(R.string.achievements_amazing_toast));
                    needsDisplay = true;
                }
                break;
            }
        }

        // syncAchievements saves Progress even when signed out, so the pending flags set above
        // survive until a later sign-in sends them.
        if (needsDisplay) {
            syncAchievements(ctx);
        }
    }

    /**
     * The lock is applied before the range check, so an index outside 0 to 2047 still sets
     * cheatLocked when percents are incomplete but marks no flag.
     */
    void markProgress(int index) {
        if (!allPercentsReached()) {
            cheatLocked = true;
        }
        if (index >= 0 && index < 2048) {
            unlockedFlags[index] = true;
        }
    }

    /**
     * Stored as value * 26. getRewardLevel divides by 26 to get the value back.
     */
    void setRewardLevel(int value) {
        progress.rewardLevel = value * 26;
    }

    /**
     * Stored as level * 7. getStepCount divides by 7 to get the level back.
     */
    void setStepCount(int level) {
        progress.stepScale = level * 7;
    }

    /**
     * Clears every flag, then marks indices 0 to count - 1 only when 0 < count < 2048, so a count
     * of 2048 or more leaves all flags false. This is the only place that clears cheatLocked.
     */
    void resetProgress(int count) {
        Arrays.fill(unlockedFlags, false);
        if (count > 0 && count < 2048) {
            for (int i = 0; i < count; i++) {
                unlockedFlags[i] = true;
            }
        }
        cheatLocked = false;
    }

    void setBonus(int value) {
        progress.bonus = value;
    }

    /**
     * Same as resetPercent except that bestTimeMs is kept.
     */
    void setPercent(float value) {
        applyPercentFlags(value);
    }

    /**
     * The stage threshold is 15, or 5 when easyFlag is set. Below the threshold the flags stay as
     * they are. At or above it, distanceTotal decides the value that getCheatTier reads.
     */
    void updateCheatTier() {
        int threshold;
        if (!GameState.easyFlag) {
            threshold = 15;
        } else {
            threshold = 5;
        }
        if (GameState.stageNumber >= threshold) {
            // Under a distanceTotal of 200, any of the four single-byte values this method sets is
            // cleared to 0, and any other non-zero value is left as it is.
            if (GameState.distanceTotal < 200) {
                if (GameState.cheatFlags == 0) {
                    return;
                } else if (GameState.cheatFlags == 0x01000000) {
                    GameState.cheatFlags = 0;
                } else if (GameState.cheatFlags == 0x00010000) {
                    GameState.cheatFlags = 0;
                } else if (GameState.cheatFlags == 0x00000100) {
                    GameState.cheatFlags = 0;
                } else if (GameState.cheatFlags == 0x00000001) {
                    GameState.cheatFlags = 0;
                }
            } else {
                // From a distanceTotal of 200 up, exactly one byte is set. For example, 450 sets
                // the second-highest byte, which getCheatTier turns into 6 at speeds of 69 or less
                // and 4 above that. 250 sets the lowest byte, which counts only while cheatLevel
                // is 0.
                GameState.cheatFlags = 0;
                if (GameState.distanceTotal >= 500) {
                    GameState.cheatFlags = 0x01000000;
                } else if (GameState.distanceTotal >= 400) {
                    GameState.cheatFlags = 0x00010000;
                } else if (GameState.distanceTotal >= 300) {
                    GameState.cheatFlags = 0x00000100;
                } else {
                    GameState.cheatFlags = 0x00000001;
                }
            }
        }
    }

    /**
     * Checks run in order and each refusal logs its own code: percents incomplete logs 3, too
     * little time logs 4, too close to the perfect time logs 5, and under the best time logs 6.
     * mode and flag only choose the perfect time.
     */
    boolean acceptsFinishTime(int mode, int flag) {
        if (!allPercentsReached()) {
            logCheat(3);
            return false;
        }
        // Outside gameMode 8, at least one whole minute is required. Only timerSeconds is then
        // compared with the perfect time: with a limit of 30, 28 seconds is refused and 29 is
        // accepted. Limits below 2 skip that comparison.
        if (GameState.gameMode != 8) {
            if (GameState.timerMinutes <= 0) {
                logCheat(4);
                return false;
            }
            int limitSeconds = (int) GameContext.runner.getPerfectTime(mode, flag);
            if (limitSeconds >= 2 && GameState.timerSeconds <= limitSeconds - 2) {
                logCheat(5);
                return false;
            }
        } else if (GameState.timerMinutes == 0 && GameState.timerSeconds < 45) {
            logCheat(4);
            return false;
        }
        // timerFraction is a fraction of a second. Example: 1 min 30 s with fraction 0.25 gives
        // 60000 + 30000 + 250 = 90250 ms.
        int elapsedMs = (int) (GameState.timerMinutes * 60 * 1000 + GameState.timerSeconds * 1000 + GameState.timerFraction * 1000.0f);
        // The time is refused when it is more than 200 ms under bestTimeMs. bestTimeMs only grows
        // through updateStats and returns to 0 in resetPercent.
        if (elapsedMs < bestTimeMs - 200) {
            logCheat(6);
            return false;
        }
        return true;
    }

    /**
     * Stored as given, with no clamping.
     */
    void setDistance(int value) {
        progress.distance = value;
    }

    /**
     * Marks the runner's current percent, then raises bestTimeMs using the same millisecond
     * formula as acceptsFinishTime. Example: a best of 90250 ms refuses a later 90000 ms, because
     * that is below 90050.
     */
    void updateStats() {
        markPercent(GameContext.runner.progressPercent);
        int elapsedMs = (int) (GameState.timerMinutes * 60 * 1000 + GameState.timerSeconds * 1000 + GameState.timerFraction * 1000.0f);
        if (elapsedMs > bestTimeMs) {
            bestTimeMs = elapsedMs;
        }
    }

    /**
     * Also returns bestTimeMs to 0, so the next acceptsFinishTime passes the best-time check until
     * updateStats records a new time.
     */
    void resetPercent(float value) {
        applyPercentFlags(value);
        bestTimeMs = 0;
    }

    /**
     * Logs an OOM event with the count as a string, sets outOfMemory, and posts a dialog that
     * cannot be cancelled to the UI thread. Only its OK button clears the flag.
     */
    void showOutOfMemory(int count) {
        GameState.cheatParams.clear();
        GameState.cheatParams.put("Atlas", "" + count);
        FlurryAgent.logEvent("OOM", GameState.cheatParams);
        outOfMemory = true;
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.instance)
                        .setTitle("Out of Memory")
                        .setMessage("Sorry, there's not enough memory to run Loco Run")
                        .setCancelable(false)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                outOfMemory = false;
                            }
                        })
                        .show();
            }
        });

        // Block until the dialog is dismissed
        while (outOfMemory) {
        }
    }

    /**
     * volatile, so the value written in the dialog's click handler on the UI thread is seen by any
     * other thread that reads it.
     */
    private volatile boolean outOfMemory;

    /**
     * Truncates the value toward zero and marks only indices 0 to 100, ignoring anything else. For
     * example, 57.9 marks 57 and -0.5 marks 0.
     */
    void markPercent(float value) {
        int safe = (int) value;
        if (safe >= 0 && safe <= 100) {
            percentFlags[safe] = true;
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. The toast sits at the top
     * centre, 10 pixels down.
     */
    public void showToastOnUi(final String message, final int duration) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(MainActivity.getAppContext(), message, duration);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                        0, 10);
                toast.show();
            }
        });

    }

    void onDestroy() {

    }

    String getToken() {
        return null;
    }

    /**
     * playerName is filled in asynchronously by loadPlayer, so this can return null just after
     * sign-in even though isSignedIn is true.
     */
    String getPlayerName() {
        if (isSignedIn()) {
            return playerName;
        } else {
            return null;
        }
    }

    /**
     * The clients are assigned before syncAchievements runs, because sync returns early while they
     * are null. Popups are attached to the activity's content root. The data waiting in Progress
     * is sent first, then pendingTimes is cleared and the player is loaded.
     */
    private void onSignedIn(GoogleSignInAccount account) {

        achievementsClient = Games.getAchievementsClient(MainActivity.instance, account);
        leaderboardsClient = Games.getLeaderboardsClient(MainActivity.instance, account);
        eventsClient = Games.getEventsClient(MainActivity.instance, account);
        playersClient = Games.getPlayersClient(MainActivity.instance, account);

        Games.getGamesClient(MainActivity.instance, account)
                .setViewForPopups(MainActivity.instance.findViewById(android.R.id.content));

        // isEmpty looks only at the scores and achievement flags, so sync and the toast are
        // skipped when nothing of that kind is waiting.
        if (!progress.isEmpty()) {
            syncAchievements(MainActivity.getAppContext());
            makeToast(MainActivity.getAppContext().getString(R.string.achievements_unlocked), Toast.LENGTH_SHORT);
        }

        resetStats(MainActivity.getAppContext());
        loadPlayer(account);
    }

    /**
     * eventsClient is not reset here. Once the other clients are null, showAchievements and
     * showLeaderboards do nothing, and syncAchievements only saves.
     */
    private void clearClients() {
        achievementsClient = null;
        leaderboardsClient = null;
        playersClient = null;
    }

    /**
     * Only RC_SIGN_IN is handled, so results returned under RC_ACHIEVEMENT_UI are ignored.
     * getResult throws ApiException when the sign-in did not succeed.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);

                // The signed in account is stored in the 'account' variable.
                onSignedIn(account);
            } catch (ApiException e) {
                // An empty or null message falls back to error_signin, and the exact text "4: " is
                // replaced by the firebase_error16 string. Any other message is shown as it is.
                String message = e.getMessage();
                if (message == null || message.isEmpty()) {
                    message = MainActivity.instance.getString(R.string.error_signin);
                } else {
                    if (message.equals("4: ")) {
                        message = MainActivity.instance.getString(R.string.firebase_error16);
                    }
                }
                // Clients are cleared on failure whether or not the dialog is shown.
                clearClients();
                if (GameState.showErrorDialogs) {
                    new AlertDialog.Builder(MainActivity.instance)
                            .setMessage(message)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }
            }
        }
    }

    /**
     * The listener is tied to MainActivity.instance, so it runs on that activity's main thread.
     * onSignedIn can therefore show its toast directly.
     */
    private void silentSignIn() {
        signInClient.silentSignIn().addOnCompleteListener(MainActivity.instance,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            GameState.signInState = 1;
                            GoogleSignInAccount account = task.getResult();
                            onSignedIn(account);
                        } else {
                            // A failure sets signInState to 2 only while it is still 0, so a later
                            // silent failure does not overwrite a 1 recorded by an earlier
                            // success.
                            if (GameState.signInState == 0) {
                                GameState.signInState = 2;
                            }
                            clearClients();
                        }
                    }
                });
    }

    /**
     * When signed out or missing a client, it only saves, which keeps everything pending for the
     * next sync. Otherwise it sends eleven scores and 27 unlocks, clearing each one, and then
     * saves once at the end.
     */
    void syncAchievements(Context ctx) {
        if (!isSignedIn() || leaderboardsClient == null || achievementsClient == null) {
            progress.save(ctx);
            return;
        }

        // Resetting to the sentinel means the next value accepted by submitScore or
        // saveTrackTime is the best since this sync, even if it is lower than the one
        // already sent.
        if (progress.bestScore0 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_highest_score), progress.bestScore0);
            progress.bestScore0 = 99759863;
        }
        if (progress.bestScore1 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_furthest_distance_st), progress.bestScore1);
            progress.bestScore1 = 99759863;
        }
        if (progress.bestScore2 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_most_cherries), progress.bestScore2);
            progress.bestScore2 = 99759863;
        }
        if (progress.bestScore3 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_most_x_multipliers), progress.bestScore3);
            progress.bestScore3 = 99759863;
        }
        if (progress.bestScore4 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_most_enemies_slain), progress.bestScore4);
            progress.bestScore4 = 99759863;
        }
        if (progress.bestScore5 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_most_iron_muscle_badges), progress.bestScore5);
            progress.bestScore5 = 99759863;
        }
        if (progress.bestScore6 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_most_prayers_prayed), progress.bestScore6);
            progress.bestScore6 = 99759863;
        }
        if (progress.bestScore7 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_most_prayer_mats_collected), progress.bestScore7);
            progress.bestScore7 = 99759863;
        }
        if (progress.bestScore8 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_biggest_quiz_streak), progress.bestScore8);
            progress.bestScore8 = 99759863;
        }
        if (progress.bestScore9 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_most_coins), progress.bestScore9);
            progress.bestScore9 = 99759863;
        }
        if (progress.bestScore10 != 99759863) {
            leaderboardsClient.submitScore(ctx.getString(R.string.leaderboard_most_gems), progress.bestScore10);
            progress.bestScore10 = 99759863;
        }
        // An unlock flag is cleared right after its unlock call, so the save at the end stores it
        // as no longer waiting.
        if (progress.achievementPending01) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_game_start));
            progress.achievementPending01 = false;
        }
        if (progress.achievementPending02) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_1000));
            progress.achievementPending02 = false;
        }
        if (progress.achievementPending03) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_30_seconds));
            progress.achievementPending03 = false;
        }
        if (progress.achievementPending04) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_60_seconds));
            progress.achievementPending04 = false;
        }
        if (progress.achievementPending05) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_cherry_10));
            progress.achievementPending05 = false;
        }
        if (progress.achievementPending06) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_cherry_50));
            progress.achievementPending06 = false;
        }
        if (progress.achievementPending07) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_cherry_100));
            progress.achievementPending07 = false;
        }
        if (progress.achievementPending08) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_score_50000));
            progress.achievementPending08 = false;
        }
        if (progress.achievementPending09) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_walker));
            progress.achievementPending09 = false;
        }
        if (progress.achievementPending10) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_hajj));
            progress.achievementPending10 = false;
        }
        if (progress.achievementPending11) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_adventurer));
            progress.achievementPending11 = false;
        }
        if (progress.achievementPending12) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_evangelist));
            progress.achievementPending12 = false;
        }
        if (progress.achievementPending13) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_explorer));
            progress.achievementPending13 = false;
        }
        if (progress.achievementPending14) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_expedition));
            progress.achievementPending14 = false;
        }
        if (progress.achievementPending15) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_voyager));
            progress.achievementPending15 = false;
        }
        if (progress.achievementPending16) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_columbus));
            progress.achievementPending16 = false;
        }
        if (progress.achievementPending17) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_explorer2));
            progress.achievementPending17 = false;
        }
        if (progress.achievementPending18) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_conquistador));
            progress.achievementPending18 = false;
        }
        if (progress.achievementPending19) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_sightseer));
            progress.achievementPending19 = false;
        }
        if (progress.achievementPending20) {
            achievementsClient.unlock(ctx.getString(R.string.achievements_amazing));
            progress.achievementPending20 = false;
        }
        if (progress.achievementPending21) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_runner_1));
            progress.achievementPending21 = false;
        }
        if (progress.achievementPending22) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_cyclist_1));
            progress.achievementPending22 = false;
        }
        if (progress.achievementPending23) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_flyer_1));
            progress.achievementPending23 = false;
        }
        if (progress.achievementPending24) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_long_run));
            progress.achievementPending24 = false;
        }
        if (progress.achievementPending25) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_combo));
            progress.achievementPending25 = false;
        }
        if (progress.achievementPending26) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_genius_level));
            progress.achievementPending26 = false;
        }
        if (progress.achievementPending27) {
            achievementsClient.unlock(ctx.getString(R.string.achievement_outstanding));
            progress.achievementPending27 = false;
        }

        progress.save(ctx);
    }

    /**
     * Launches the interactive sign-in screen. Its result comes back through onActivityResult
     * under RC_SIGN_IN.
     */
    void openSignIn() {
        startSignIn();
    }

    private void startSignIn() {
        MainActivity.instance.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Every field maps to one of 48 int slots. Slots 0 to 11 hold the scores and savedLevel, slots
     * 12 to 15 and 17 to 39 hold the 27 unlock flags, slot 16 holds the checksum, and slots 40 to
     * 47 hold the tuning values.
     */
    class Progress {
        // 99759863 marks a score with nothing pending to submit
        int bestScore0 = 99759863;
        int bestScore1 = 99759863;
        int bestScore2 = 99759863;
        int bestScore3 = 99759863;
        int bestScore4 = 99759863;
        int bestScore5 = 99759863;
        int bestScore6 = 99759863;
        int bestScore7 = 99759863;
        int bestScore8 = 99759863;
        int bestScore9 = 99759863;
        int bestScore10 = 99759863;
        int savedLevel = 0;
        boolean achievementPending01 = false;
        boolean achievementPending02 = false;
        boolean achievementPending03 = false;
        boolean achievementPending04 = false;
        boolean achievementPending05 = false;
        boolean achievementPending06 = false;
        boolean achievementPending07 = false;
        boolean achievementPending08 = false;
        boolean achievementPending09 = false;
        boolean achievementPending10 = false;
        boolean achievementPending11 = false;
        boolean achievementPending12 = false;
        boolean achievementPending13 = false;
        boolean achievementPending14 = false;
        boolean achievementPending15 = false;
        boolean achievementPending16 = false;
        boolean achievementPending17 = false;
        boolean achievementPending18 = false;
        boolean achievementPending19 = false;
        boolean achievementPending20 = false;
        boolean achievementPending21 = false;
        boolean achievementPending22 = false;
        boolean achievementPending23 = false;
        boolean achievementPending24 = false;
        boolean achievementPending25 = false;
        boolean achievementPending26 = false;
        boolean achievementPending27 = false;
        int distance = 0;

        int bonus = 0;

        /**
         * These defaults stay in place when load finds no usable stored data. stepScale 4900 reads
         * back as a step count of 700, and rewardLevel 104 as a reward level of 4.
         */
        int stepScale = 4900;
        int speed = 20;
        int rewardLevel = 104;
        int tileHeight = 117;
        int widthLimit = 127;
        int heightLimit = 127;

        /**
         * One 48-slot buffer that load fills and save rebuilds. It is passed to
         * LocoRunHud.loadClfArray and saveClfArray.
         */
        private int[] encryptedSlots = new int[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        /**
         * savedLevel, distance, bonus and the tuning values are not checked here.
         */
        boolean isEmpty() {
            return bestScore0 == 99759863 &&
                    bestScore1 == 99759863 &&
                    bestScore2 == 99759863 &&
                    bestScore3 == 99759863 &&
                    bestScore4 == 99759863 &&
                    bestScore5 == 99759863 &&
                    bestScore6 == 99759863 &&
                    bestScore7 == 99759863 &&
                    bestScore8 == 99759863 &&
                    bestScore9 == 99759863 &&
                    bestScore10 == 99759863 &&
                    !achievementPending01 &&
                    !achievementPending02 &&
                    !achievementPending03 &&
                    !achievementPending04 &&
                    !achievementPending05 &&
                    !achievementPending06 &&
                    !achievementPending07 &&
                    !achievementPending08 &&
                    !achievementPending09 &&
                    !achievementPending10 &&
                    !achievementPending11 &&
                    !achievementPending12 &&
                    !achievementPending13 &&
                    !achievementPending14 &&
                    !achievementPending15 &&
                    !achievementPending16 &&
                    !achievementPending17 &&
                    !achievementPending18 &&
                    !achievementPending19 &&
                    !achievementPending20 &&
                    !achievementPending21 &&
                    !achievementPending22 &&
                    !achievementPending23 &&
                    !achievementPending24 &&
                    !achievementPending25 &&
                    !achievementPending26 &&
                    !achievementPending27;
        }


        /**
         * Returns with the current values untouched when slots 0 and 7 are both -1, or when the
         * checksum does not match. A partly valid buffer is never applied field by field.
         */
        void load(Context context) {
            LocoRunHud.loadClfArray(context, encryptedSlots);

            if (encryptedSlots[0] == -1 && encryptedSlots[7] == -1) {
                return;
            }

            // The same three values are computed in save. If their inputs differ between a save
            // and the next load, the checksum fails and the stored data is ignored.
            int key = GameContext.hud.hash(GameScreen2.offerEvent, 14) * GameContext.hud.hash(GameScreen2.offerEvent, 12);
            int obfuscationOffset = GameContext.hud.hash(GameScreen2.gameStartedEvent, 13) * GameContext.hud.hash(GameScreen2.offerEvent, 10);
            int checksumSeed = GameContext.hud.hash(GameContext.game.seedA, 17) * GameContext.hud.hash(GameContext.game.seedB, 4);
            // Slot 16 holds the checksum of all other slots
            int sum = 0;
            // The sum wraps on int overflow just as it does in save, so the totals match exactly.
            // Slot 16 is skipped here, which mirrors save zeroing it before summing.
            for (int i = 0; i < 48; i++) {
                if (i != 16) {
                    sum += encryptedSlots[i];
                }
            }
            if ((checksumSeed ^ sum) != encryptedSlots[16]) {
                return;
            }

            // Undoes save's (value ^ key) + offset. For example, with value 5, key 3 and offset
            // 10, save stores 16, and load computes 16 - 10 = 6 and 6 ^ 3 = 5.
            bestScore0 = (encryptedSlots[0] - obfuscationOffset) ^ key;
            bestScore1 = (encryptedSlots[1] - obfuscationOffset) ^ key;
            bestScore2 = (encryptedSlots[2] - obfuscationOffset) ^ key;
            bestScore3 = (encryptedSlots[3] - obfuscationOffset) ^ key;
            bestScore4 = (encryptedSlots[4] - obfuscationOffset) ^ key;
            bestScore5 = (encryptedSlots[5] - obfuscationOffset) ^ key;
            bestScore6 = (encryptedSlots[6] - obfuscationOffset) ^ key;
            bestScore7 = (encryptedSlots[7] - obfuscationOffset) ^ key;
            bestScore8 = (encryptedSlots[8] - obfuscationOffset) ^ key;
            bestScore9 = (encryptedSlots[9] - obfuscationOffset) ^ key;
            bestScore10 = (encryptedSlots[10] - obfuscationOffset) ^ key;
            savedLevel = (encryptedSlots[11] - obfuscationOffset) ^ key;

            // save writes key * 8110 when pending and key * 8120 when not. Each of the other flags
            // follows the same pattern with its own multiplier. Any other slot value reads as not
            // pending.
            if (encryptedSlots[12] == 8110 * key) {
                achievementPending01 = true;
            } else {
                achievementPending01 = false;
            }
            if (encryptedSlots[13] == 8130 * key) {
                achievementPending02 = true;
            } else {
                achievementPending02 = false;
            }
            if (encryptedSlots[14] == 8150 * key) {
                achievementPending03 = true;
            } else {
                achievementPending03 = false;
            }
            if (encryptedSlots[15] == 8170 * key) {
                achievementPending04 = true;
            } else {
                achievementPending04 = false;
            }

            // Only the buffer copy of the checksum is cleared, after it has been checked. save
            // recomputes it.
            encryptedSlots[16] = 0;

            if (encryptedSlots[17] == 8190 * key) {
                achievementPending05 = true;
            } else {
                achievementPending05 = false;
            }
            if (encryptedSlots[18] == 8210 * key) {
                achievementPending06 = true;
            } else {
                achievementPending06 = false;
            }
            if (encryptedSlots[19] == 8230 * key) {
                achievementPending07 = true;
            } else {
                achievementPending07 = false;
            }
            if (encryptedSlots[20] == 8250 * key) {
                achievementPending08 = true;
            } else {
                achievementPending08 = false;
            }
            if (encryptedSlots[21] == 8270 * key) {
                achievementPending09 = true;
            } else {
                achievementPending09 = false;
            }
            if (encryptedSlots[22] == 8290 * key) {
                achievementPending10 = true;
            } else {
                achievementPending10 = false;
            }
            if (encryptedSlots[23] == 8310 * key) {
                achievementPending11 = true;
            } else {
                achievementPending11 = false;
            }
            if (encryptedSlots[24] == 8330 * key) {
                achievementPending12 = true;
            } else {
                achievementPending12 = false;
            }
            if (encryptedSlots[25] == 8350 * key) {
                achievementPending13 = true;
            } else {
                achievementPending13 = false;
            }
            if (encryptedSlots[26] == 8370 * key) {
                achievementPending14 = true;
            } else {
                achievementPending14 = false;
            }
            if (encryptedSlots[27] == 8390 * key) {
                achievementPending15 = true;
            } else {
                achievementPending15 = false;
            }
            if (encryptedSlots[28] == 8410 * key) {
                achievementPending16 = true;
            } else {
                achievementPending16 = false;
            }
            if (encryptedSlots[29] == 8430 * key) {
                achievementPending17 = true;
            } else {
                achievementPending17 = false;
            }
            if (encryptedSlots[30] == 8450 * key) {
                achievementPending18 = true;
            } else {
                achievementPending18 = false;
            }
            if (encryptedSlots[31] == 8470 * key) {
                achievementPending19 = true;
            } else {
                achievementPending19 = false;
            }
            if (encryptedSlots[32] == 8490 * key) {
                achievementPending20 = true;
            } else {
                achievementPending20 = false;
            }
            if (encryptedSlots[33] == 8510 * key) {
                achievementPending21 = true;
            } else {
                achievementPending21 = false;
            }
            if (encryptedSlots[34] == 8530 * key) {
                achievementPending22 = true;
            } else {
                achievementPending22 = false;
            }
            if (encryptedSlots[35] == 8550 * key) {
                achievementPending23 = true;
            } else {
                achievementPending23 = false;
            }
            if (encryptedSlots[36] == 8570 * key) {
                achievementPending24 = true;
            } else {
                achievementPending24 = false;
            }
            if (encryptedSlots[37] == 8590 * key) {
                achievementPending25 = true;
            } else {
                achievementPending25 = false;
            }
            if (encryptedSlots[38] == 8610 * key) {
                achievementPending26 = true;
            } else {
                achievementPending26 = false;
            }
            if (encryptedSlots[39] == 8630 * key) {
                achievementPending27 = true;
            } else {
                achievementPending27 = false;
            }

            // Each tuning value uses a fixed XOR constant with no key, and it matches the constant
            // that save uses for the same slot.
            distance = encryptedSlots[40] ^ 0xddb3;
            bonus = encryptedSlots[41] ^ 0x108ab;

            stepScale = encryptedSlots[42] ^ 0x12b0b;
            speed = encryptedSlots[43] ^ 0xfb63;
            rewardLevel = encryptedSlots[44] ^ 0xcc83;
            tileHeight = encryptedSlots[45] ^ 0x6301;
            widthLimit = encryptedSlots[46] ^ 0x179f3;
            heightLimit = encryptedSlots[47] ^ 0x85cf;
        }

        /**
         * Rebuilds every slot from the current fields, writes 0 into slot 16, sums all 48 slots,
         * and stores that sum XORed with the seed in slot 16 before writing the buffer.
         */
        void save(Context context) {
            int key = GameContext.hud.hash(GameScreen2.offerEvent, 14) * GameContext.hud.hash(GameScreen2.offerEvent, 12);
            int obfuscationOffset = GameContext.hud.hash(GameScreen2.gameStartedEvent, 13) * GameContext.hud.hash(GameScreen2.offerEvent, 10);
            int checksumSeed = GameContext.hud.hash(GameContext.game.seedA, 17) * GameContext.hud.hash(GameContext.game.seedB, 4);

            encryptedSlots[0] = (bestScore0 ^ key) + obfuscationOffset;
            encryptedSlots[1] = (bestScore1 ^ key) + obfuscationOffset;
            encryptedSlots[2] = (bestScore2 ^ key) + obfuscationOffset;
            encryptedSlots[3] = (bestScore3 ^ key) + obfuscationOffset;
            encryptedSlots[4] = (bestScore4 ^ key) + obfuscationOffset;
            encryptedSlots[5] = (bestScore5 ^ key) + obfuscationOffset;
            encryptedSlots[6] = (bestScore6 ^ key) + obfuscationOffset;
            encryptedSlots[7] = (bestScore7 ^ key) + obfuscationOffset;
            encryptedSlots[8] = (bestScore8 ^ key) + obfuscationOffset;
            encryptedSlots[9] = (bestScore9 ^ key) + obfuscationOffset;
            encryptedSlots[10] = (bestScore10 ^ key) + obfuscationOffset;
            encryptedSlots[11] = (savedLevel ^ key) + obfuscationOffset;

            if (achievementPending01) {
                encryptedSlots[12] = key * 8110;
            } else {
                encryptedSlots[12] = key * 8120;
            }
            if (achievementPending02) {
                encryptedSlots[13] = key * 8130;
            } else {
                encryptedSlots[13] = key * 8140;
            }
            if (achievementPending03) {
                encryptedSlots[14] = key * 8150;
            } else {
                encryptedSlots[14] = key * 8160;
            }
            if (achievementPending04) {
                encryptedSlots[15] = key * 8170;
            } else {
                encryptedSlots[15] = key * 8180;
            }

            // Slot 16 must be 0 before the summing loop, so the total equals load's sum over the
            // other 47 slots.
            encryptedSlots[16] = 0;

            if (achievementPending05) {
                encryptedSlots[17] = key * 8190;
            } else {
                encryptedSlots[17] = key * 8200;
            }
            if (achievementPending06) {
                encryptedSlots[18] = key * 8210;
            } else {
                encryptedSlots[18] = key * 8220;
            }
            if (achievementPending07) {
                encryptedSlots[19] = key * 8230;
            } else {
                encryptedSlots[19] = key * 8240;
            }
            if (achievementPending08) {
                encryptedSlots[20] = key * 8250;
            } else {
                encryptedSlots[20] = key * 8260;
            }
            if (achievementPending09) {
                encryptedSlots[21] = key * 8270;
            } else {
                encryptedSlots[21] = key * 8280;
            }
            if (achievementPending10) {
                encryptedSlots[22] = key * 8290;
            } else {
                encryptedSlots[22] = key * 8300;
            }
            if (achievementPending11) {
                encryptedSlots[23] = key * 8310;
            } else {
                encryptedSlots[23] = key * 8320;
            }
            if (achievementPending12) {
                encryptedSlots[24] = key * 8330;
            } else {
                encryptedSlots[24] = key * 8340;
            }
            if (achievementPending13) {
                encryptedSlots[25] = key * 8350;
            } else {
                encryptedSlots[25] = key * 8360;
            }
            if (achievementPending14) {
                encryptedSlots[26] = key * 8370;
            } else {
                encryptedSlots[26] = key * 8380;
            }
            if (achievementPending15) {
                encryptedSlots[27] = key * 8390;
            } else {
                encryptedSlots[27] = key * 8400;
            }
            if (achievementPending16) {
                encryptedSlots[28] = key * 8410;
            } else {
                encryptedSlots[28] = key * 8420;
            }
            if (achievementPending17) {
                encryptedSlots[29] = key * 8430;
            } else {
                encryptedSlots[29] = key * 8440;
            }
            if (achievementPending18) {
                encryptedSlots[30] = key * 8450;
            } else {
                encryptedSlots[30] = key * 8460;
            }
            if (achievementPending19) {
                encryptedSlots[31] = key * 8470;
            } else {
                encryptedSlots[31] = key * 8480;
            }
            if (achievementPending20) {
                encryptedSlots[32] = key * 8490;
            } else {
                encryptedSlots[32] = key * 8500;
            }
            if (achievementPending21) {
                encryptedSlots[33] = key * 8510;
            } else {
                encryptedSlots[33] = key * 8520;
            }
            if (achievementPending22) {
                encryptedSlots[34] = key * 8530;
            } else {
                encryptedSlots[34] = key * 8540;
            }
            if (achievementPending23) {
                encryptedSlots[35] = key * 8550;
            } else {
                encryptedSlots[35] = key * 8560;
            }
            if (achievementPending24) {
                encryptedSlots[36] = key * 8570;
            } else {
                encryptedSlots[36] = key * 8580;
            }
            if (achievementPending25) {
                encryptedSlots[37] = key * 8590;
            } else {
                encryptedSlots[37] = key * 8600;
            }
            if (achievementPending26) {
                encryptedSlots[38] = key * 8610;
            } else {
                encryptedSlots[38] = key * 8620;
            }
            if (achievementPending27) {
                encryptedSlots[39] = key * 8630;
            } else {
                encryptedSlots[39] = key * 8640;
            }

            encryptedSlots[40] = distance ^ 0xddb3;
            encryptedSlots[41] = bonus ^ 0x108ab;

            encryptedSlots[42] = stepScale ^ 0x12b0b;
            encryptedSlots[43] = speed ^ 0xfb63;
            encryptedSlots[44] = rewardLevel ^ 0xcc83;
            encryptedSlots[45] = tileHeight ^ 0x6301;
            encryptedSlots[46] = widthLimit ^ 0x179f3;
            encryptedSlots[47] = heightLimit ^ 0x85cf;

            int sum = 0;
            for (int i = 0; i < 48; i++) {
                sum += encryptedSlots[i];
            }
            encryptedSlots[16] = sum ^ checksumSeed;
            LocoRunHud.saveClfArray(context, encryptedSlots);
        }
    }


    /**
     * The percent floors apply only at stage 8 or below, and only when the runner's whole percent
     * has changed. They only raise the speed. For example, 60% with speed 20 raises it to 36, and
     * 30% or less sets no floor.
     */
    void adjustSpeed(float percent) {
        if (GameState.stageNumber <= 8) {
            int currentStatus = (int) GameContext.runner.progressPercent;
            if (currentStatus != lastStatus) {
                lastStatus = currentStatus;
                if (currentStatus > 85) {
                    if (progress.speed < 51) {
                        progress.speed = 51;
                    }
                } else if (currentStatus > 75) {
                    if (progress.speed < 46) {
                        progress.speed = 46;
                    }
                } else if (currentStatus > 65) {
                    if (progress.speed < 41) {
                        progress.speed = 41;
                    }
                } else if (currentStatus > 55) {
                    if (progress.speed < 36) {
                        progress.speed = 36;
                    }
                } else if (currentStatus > 50) {
                    if (progress.speed < 31) {
                        progress.speed = 31;
                    }
                } else if (currentStatus > 40) {
                    if (progress.speed < 26) {
                        progress.speed = 26;
                    }
                } else if (currentStatus > 30) {
                    if (progress.speed < 16) {
                        progress.speed = 16;
                    }
                }
            }

            // easyFlag is set once these stage and distance limits are met. Nothing in this class
            // sets it back to false.
            if (GameState.stageNumber <= 6 && GameState.distanceTotal >= 200) {
                GameState.easyFlag = true;
            }
            if (GameState.stageNumber <= 9 && GameState.distanceTotal >= 300) {
                GameState.easyFlag = true;
            }
        }

        // At stage 4 or below, cheatLevel floors are applied on every call, not only when the
        // percent changes: 3 or more gives 77, 2 gives 67 and 1 gives 47.
        if (GameState.stageNumber <= 4) {

            if (GameState.cheatLevel >= 3) {
                if (progress.speed < 77) {
                    progress.speed = 77;
                }
            } else if (GameState.cheatLevel >= 2) {
                if (progress.speed < 67) {
                    progress.speed = 67;
                }
            } else if (GameState.cheatLevel >= 1) {
                if (progress.speed < 47) {
                    progress.speed = 47;
                }
            }
        }
    }

    /**
     * Does nothing while the achievements client is null. A missing activity for the intent is
     * swallowed, and failures to get the intent go to showError. It uses the same request code as
     * showLeaderboards.
     */
    void showAchievements() {
        if (achievementsClient == null) {
            return;
        }
        achievementsClient.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        try {
                            MainActivity.instance.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        showError(e, MainActivity.instance.getString(R.string.achievements_exception));
                    }
                });
    }

    /**
     * Same flow as showAchievements but for the all-leaderboards screen, and it reuses
     * RC_ACHIEVEMENT_UI.
     */
    void showLeaderboards() {
        if (leaderboardsClient == null) {
            return;
        }
        leaderboardsClient.getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        try {
                            MainActivity.instance.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        showError(e, MainActivity.instance.getString(R.string.leaderboards_exception));
                    }
                });
    }

    /**
     * Keeps the highest accepted score until syncAchievements sends it. The sentinel counts as no
     * value, so the first accepted score is always stored. For example, 350 is stored and a later
     * 300 is ignored.
     */
    void submitScore(int value) {
        if (!canSubmit(value)) {
            return;
        }
        if ((progress.bestScore0 == 99759863) || (progress.bestScore0 < value)) {
            progress.bestScore0 = value;
        }
    }

    /**
     * Scores under 200 skip the flag check. For example, 350 gives thresholds 3 and needs
     * unlockedFlags 0 and 1, and 550 needs 0 to 3. A locked controller refuses any score before
     * this.
     */
    private boolean canSubmit(int score) {
        if (cheatLocked) {
            logCheat(1);
            return false;
        }
        int thresholds = score / 100;
        if (thresholds > 1) {
            for (int i = 0; i < thresholds - 1; i++) {
                if (!unlockedFlags[i]) {
                    logCheat(2);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Indices 0 to 7 map to bestScore1 to bestScore8 and keep the larger value. Other indices are
     * ignored. No canSubmit check is made here.
     */
    void saveTrackTime(int index, int value) {
        switch (index) {
            case 0:
                if ((progress.bestScore1 == 99759863) || (progress.bestScore1 < value)) {
                    progress.bestScore1 = value;
                }
                break;
            case 1:
                if ((progress.bestScore2 == 99759863) || (progress.bestScore2 < value)) {
                    progress.bestScore2 = value;
                }
                break;
            case 2:
                if ((progress.bestScore3 == 99759863) || (progress.bestScore3 < value)) {
                    progress.bestScore3 = value;
                }
                break;
            case 3:
                if ((progress.bestScore4 == 99759863) || (progress.bestScore4 < value)) {
                    progress.bestScore4 = value;
                }
                break;
            case 4:
                if ((progress.bestScore5 == 99759863) || (progress.bestScore5 < value)) {
                    progress.bestScore5 = value;
                }
                break;
            case 5:
                if ((progress.bestScore6 == 99759863) || (progress.bestScore6 < value)) {
                    progress.bestScore6 = value;
                }
                break;
            case 6:
                if ((progress.bestScore7 == 99759863) || (progress.bestScore7 < value)) {
                    progress.bestScore7 = value;
                }
                break;
            case 7:
                if ((progress.bestScore8 == 99759863) || (progress.bestScore8 < value)) {
                    progress.bestScore8 = value;
                }
                break;
        }
    }

    /**
     * The signed-out toast is shown at once, even if signOut returned early or its task has not
     * finished yet.
     */
    void signOutAndNotify() {
        signOut();
        showToastOnUi(MainActivity.getAppContext().getString(R.string.bluetooth_signed_out), Toast.LENGTH_LONG);
    }

    /**
     * Shows the toast on the calling thread. Its caller onSignedIn runs on the main thread through
     * onActivityResult or the activity-bound sign-in listener.
     */
    private void makeToast(final String message, final int length) {
        Toast toast = Toast.makeText(MainActivity.getAppContext(), message, length);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                0, 10);
        toast.show();
    }

    /**
     * Compared by reference in loadPlayer, so the player request is skipped only for the same
     * account object.
     */
    private GoogleSignInAccount currentAccount = null;
    private String playerId;
    private String playerTitle;
    private String playerName;

    /**
     * Uses its own PlayersClient rather than the field. The three player fields are filled only on
     * success, and failures go through showError, which shows nothing for exceptions other than
     * ApiException.
     */
    private void loadPlayer(GoogleSignInAccount account) {
        if (currentAccount == account) {
            return;
        }

        currentAccount = account;

        PlayersClient playersClient = Games.getPlayersClient(MainActivity.instance, account);
        playersClient.getCurrentPlayer()
                .addOnSuccessListener(new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        playerId = player.getPlayerId();
                        playerTitle = player.getTitle();
                        playerName = player.getDisplayName();
                    }
                })
                .addOnFailureListener(errorListener("There was a problem getting the player id!"));
    }

    /**
     * Clients are cleared only when the sign-out task completes, whether it succeeds or fails.
     * currentAccount and the player fields keep their old values.
     */
    private void signOut() {
        if (!isSignedIn()) {
            return;
        }
        signInClient.signOut().addOnCompleteListener(MainActivity.instance,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        clearClients();
                    }
                });
    }

    /**
     * Request codes passed to startActivityForResult. onActivityResult handles only RC_SIGN_IN,
     * and both Play Games screens share RC_ACHIEVEMENT_UI.
     */
    private static final int RC_ACHIEVEMENT_UI = 5001;
    private static final int RC_SIGN_IN = 9001;
}
