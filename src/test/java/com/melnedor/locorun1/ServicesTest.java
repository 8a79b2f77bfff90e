/*
 * Drives MainActivity under Robolectric on a 1080-pixel-wide screen, using taps at design
 * coordinates and rendered frames, then checks the game's services through recorded state:
 * Games.scores and Games.unlocked per account, FlurryAgent.events, Appodeal's counters, and
 * Robolectric's toast and activity-result shadows. Helpers render frames until a GameState
 * condition holds and replay sign-in results. They also chain the title, train choice, level map
 * and run into reusable paths. Several tests rebuild the activity or start a new process on the
 * same app data to check what is stored, resent or refused.
 */
package com.melnedor.locorun1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.appodeal.ads.Appodeal;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play Games, scores and achievements, saved progress, ads, analytics and the out-of-memory dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ServicesTest {

    /** Design heights of the buttons' centres: title options and free bonus; options sign-in/out, leaderboards, achievements. */
    private static final float OPTIONS = 1655, BONUS = 2135, SIGN_IN = 1405, LEADERBOARDS = 1615, ACHIEVEMENTS = 1825;

    /**
     * Checks done before each single frame, so a condition already true costs no frame; after max
     * frames it fails with the budget in the message.
     */
    private static void until(ActivityController<MainActivity> c, int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            Fresh.frames(c, 1);
        }
        assertTrue("not reached in " + max + " frames", done.getAsBoolean());
    }

    /**
     * Keeps overwriting found while scanning every recorded event, so it returns the most recent
     * event with that name, or null if none was logged; callers read .params directly and so
     * require one to exist.
     */
    private static FlurryAgent.Event last(String name) {
        FlurryAgent.Event found = null;
        for (FlurryAgent.Event e : FlurryAgent.events) {
            if (e.name.equals(name)) {
                found = e;
            }
        }
        return found;
    }

    /** The options' sign-in button, then the stand-in sign-in screen returns this account. */
    private static void signIn(ActivityController<MainActivity> c, String account) {
        // The tap must start the sign-in screen for a result with request code 9001; the result
        // comes back as RESULT_OK with the account name under GoogleSignIn.EXTRA_ACCOUNT_NAME,
        // which later shows up as the player name.
        Fresh.tap(c, 800, SIGN_IN);
        ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        shadowOf(c.get()).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, account));
    }

    /**
     * Takes the next activity started for a result and formats it as request code plus action, for
     * example "5001 …SHOW_LEADERBOARDS"; null means the last taps started nothing.
     */
    private static String opened(ActivityController<MainActivity> c) {
        ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
        return started == null ? null : started.requestCode + " " + started.intent.getAction();
    }

    /** A held press (0.6 s), as Play's hold action. */
    private static void hold(ActivityController<MainActivity> c) {
        // Down and up go to the same point (540, 1500); between them the main looper idles 600 ms
        // and one frame is drawn, so the press has lasted long enough when the release arrives.
        Play.touch(c.get(), MotionEvent.ACTION_DOWN, "540", "1500");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Fresh.frames(c, 1);
        Play.touch(c.get(), MotionEvent.ACTION_UP, "540", "1500");
    }

    /** Long Haul with the first train, from the title to the running level. */
    private static void startRun(ActivityController<MainActivity> c) {
        // 735 opens Long Haul, and 450 + 85 is the first train's row, matching StartTest's 450 +
        // 230 * 2 + 85 for the third.
        Fresh.tap(c, 800, 735);
        Fresh.tap(c, 800, 450 + 85);
        // The level map (screenState 11) takes a few frames to appear; two more frames let it draw
        // before the tap at 1400 starts the level, and up to 400 frames are allowed for phaseState
        // to reach 6.
        until(c, 10, () -> GameState.screenState == 11);
        Fresh.frames(c, 2);
        Fresh.tap(c, 800, 1400);
        until(c, 400, () -> GameState.phaseState == 6);
    }

    /** Driving on without input until the train crashes and the game-over map shows. */
    private static void runToGameOver(ActivityController<MainActivity> c) {
        // Up to 4000 frames for the untouched train to crash (phaseState 21), then up to 400 for
        // the map, screenState 11 again.
        until(c, 4000, () -> GameState.phaseState == 21);
        until(c, 400, () -> GameState.screenState == 11);
    }

    /**
     * The first level's end (minutes of driving without a crash) is reached by its phase: the level
     * result, the coin roulette (its double-coins offer, if made, skipped with a held tap), then the
     * next level is played until the train crashes.
     */
    private static void levelEndThenGameOver(ActivityController<MainActivity> c) {
        startRun(c);
        // Forcing phaseState 13 reaches the level end without driving; levelInWorld becoming 1
        // shows the game processed it.
        GameState.phaseState = 13;
        until(c, 400, () -> GameState.levelInWorld == 1);
        // The offer is optional, so either outcome is awaited; only phase 16 needs the hold before
        // the map appears.
        until(c, 400, () -> GameState.screenState == 11 || GameState.phaseState == 16);
        if (GameState.phaseState == 16) {
            hold(c);
        }
        until(c, 400, () -> GameState.screenState == 11);
        // As in startRun, two frames let the map draw before 1400 starts the next level.
        Fresh.frames(c, 2);
        Fresh.tap(c, 800, 1400);
        runToGameOver(c);
    }

    @Test
    public void playGamesSignsInSilentlyAtTheStartAndFromTheOptions() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        // With no remembered account, the first frame's silent sign-in leaves signInState 2 and
        // the player signed out.
        assertEquals(2, GameState.signInState);
        assertFalse(GameContext.games.isSignedIn());
        Fresh.tap(c, 800, OPTIONS);
        // screenState 1 is the options page holding the sign-in, leaderboards and achievements
        // buttons; signed out, the latter two open nothing.
        assertEquals(1, GameState.screenState);
        Fresh.tap(c, 800, LEADERBOARDS);
        Fresh.tap(c, 800, ACHIEVEMENTS);
        assertNull(opened(c));
        // A sign-in screen closed without an account leaves the player signed out.
        Fresh.tap(c, 800, SIGN_IN);
        ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
        shadowOf(c.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(GameContext.games.isSignedIn());

        signIn(c, "ann");
        assertTrue(GameContext.games.isSignedIn());
        assertEquals("ann", GameContext.games.getPlayerName());
        Fresh.tap(c, 800, LEADERBOARDS);
        // Signed in, both buttons open Play Games pages with request code 5001, told apart only by
        // the intent action.
        assertEquals("5001 com.google.android.gms.games.stub.SHOW_LEADERBOARDS", opened(c));
        Fresh.tap(c, 800, ACHIEVEMENTS);
        assertEquals("5001 com.google.android.gms.games.stub.SHOW_ACHIEVEMENTS", opened(c));

        // The next start signs in silently with the account the sign-in screen gave.
        c.pause();
        // Only pause and resume run here, without recreating the activity, and signInState becomes
        // 1 instead of the first start's 2.
        c.resume();
        assertEquals(1, GameState.signInState);

        // Signed in, the same button signs out, with a toast, and leaderboards again open nothing.
        Fresh.tap(c, 800, SIGN_IN);
        assertFalse(GameContext.games.isSignedIn());
        assertEquals("Signed out of Google Play Games.", ShadowToast.getTextOfLatestToast());
        Fresh.tap(c, 800, LEADERBOARDS);
        assertNull(opened(c));
    }

    @Test
    public void runResultsWaitSignedOutAndGoToPlayGamesAfterALaterSignIn() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        // A level result marks the first level's two achievements, each told by a toast while signed out.
        levelEndThenGameOver(c);
        // One toast per achievement, because no account is signed in; the last one shown is for
        // the 1000 achievement.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Achievement unlocked: 1000! Sign in to Google Play Games to keep it.", ShadowToast.getTextOfLatestToast());
        // That level was skipped, not driven: its run's distance is refused.
        assertEquals("{LH_LeapFrog=}", last("Cheat").params.toString());
        // A run that ends in the first level submits its distance.
        Fresh.tap(c, 800, 1400);
        startRun(c);
        runToGameOver(c);
        // The distance is captured before the restart, and no account has a score yet because
        // nobody is signed in.
        int distance = GameState.distance;
        assertTrue(Games.scores.isEmpty());

        // A new process on the same app data, then a sign-in from the options.
        c = restart(c);
        Fresh.tap(c, 800, OPTIONS);
        signIn(c, "bob");
        // The best distance, kept across the process restart, reaches leaderboard_highest_score
        // for the first account to sign in, along with both achievements in the listed order and a
        // confirming toast.
        assertEquals(Long.valueOf(distance), Games.scores.get("bob").get("leaderboard_highest_score"));
        assertEquals("[achievement_game_start, achievement_1000]", Games.unlocked.get("bob").toString());
        assertEquals("Your achievements and scores have been sent to Google Play Games.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressAndSettingsSurviveARestart() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        // A first start initialises everything.
        assertEquals(700, GameContext.games.getStepCount());
        assertEquals(4, GameContext.games.getRewardLevel());
        assertEquals(100, GameState.volumeLevel);
        assertEquals(1, GameState.bestMinutes[2]);
        assertEquals(14, GameState.bestSeconds[2]);
        assertEquals(0, GameState.highScores[0]);

        levelEndThenGameOver(c);
        // 1400 on the game-over map returns to the title; the three taps on the options page leave
        // volume at 40 and vibrationOff at 1, as asserted below.
        Fresh.tap(c, 800, 1400);
        assertEquals(0, GameState.screenState);
        Fresh.frames(c, 1);
        Fresh.tap(c, 800, OPTIONS);
        Fresh.tap(c, 700, 509);
        Fresh.tap(c, 800, 1195);
        Fresh.tap(c, 800, 985);
        // As a Time Challenge record on track 3 leaves it.
        GameState.bestMinutes[2] = 0;
        GameState.bestSeconds[2] = 58;
        GameState.bestFractions[2] = 0.25F;
        // Back returns to the title before the values are captured; everything captured, including
        // the record written straight into GameState, must match after both restarts.
        c.get().onBackPressed();
        Fresh.frames(c, 1);
        assertEquals(0, GameState.screenState);
        int coins = GameContext.games.getStepCount();
        int autoTracks = GameContext.games.getRewardLevel();
        int speed = GameContext.games.getSpeed();
        int[] highScores = GameState.highScores.clone();
        int language = GameState.language;
        int sessions = GameState.sessionCount;
        int games = GameState.lhGames;
        assertTrue(coins > 700);
        assertTrue(highScores[0] > 0);
        assertEquals(40, GameState.volumeLevel);
        assertEquals(1, GameState.vibrationOff);

        // A second start in this process, then one in a new process, on the same app data.
        for (int start = 1; start <= 2; start++) {
            // Pass 1 rebuilds the activity in the same process; pass 2 calls Fresh.reset first, so
            // values can come only from stored data, and sessionCount rises by one per start.
            c.pause().stop().destroy();
            if (start == 2) {
                Fresh.reset();
            }
            c = Robolectric.buildActivity(MainActivity.class).setup();
            Fresh.frames(c, 1);
            assertEquals(coins, GameContext.games.getStepCount());
            assertEquals(autoTracks, GameContext.games.getRewardLevel());
            assertEquals(speed, GameContext.games.getSpeed());
            assertArrayEquals(highScores, GameState.highScores);
            assertEquals(language, GameState.language);
            assertEquals(40, GameState.volumeLevel);
            assertEquals(1, GameState.vibrationOff);
            assertEquals(sessions + start, GameState.sessionCount);
            assertEquals(games, GameState.lhGames);
            // 965 opens screenState 3, whose page must show track 3's record as 0 min 58 s and 25
            // hundredths, from bestFractions 0.25.
            Fresh.tap(c, 800, 965);
            assertEquals(3, GameState.screenState);
            Fresh.frames(c, 1);
            assertTrue(Fresh.drewText("track 3 0 58 25"));
            // Back to the title so the next pass, or the end, starts from there.
            c.get().onBackPressed();
            Fresh.frames(c, 1);
        }
    }

    @Test
    public void interstitialsBetweenGamesAtTheSchedulersPace() {
        ActivityController<MainActivity> c = Fresh.start();
        // Caching makes an interstitial ready before the schedule is checked.
        Appodeal.cache(c.get(), Appodeal.INTERSTITIAL);
        // Two minutes on the title, then a game: the first attempt is due 120 s after the start.
        until(c, 8000, GameContext.ads::isAttemptDue);
        startRun(c);
        runToGameOver(c);
        // Leaving the game-over map is the point where an interstitial may show; the shown one is
        // used up, so isLoaded turns false.
        Fresh.tap(c, 800, 1400);
        Fresh.frames(c, 1);
        assertEquals(1, Appodeal.interstitialsShown);
        assertFalse(Appodeal.isLoaded(Appodeal.INTERSTITIAL));
        // The next game ends within 120 s: no interstitial, though one is loaded.
        Appodeal.cache(c.get(), Appodeal.INTERSTITIAL);
        startRun(c);
        runToGameOver(c);
        Fresh.tap(c, 800, 1400);
        Fresh.frames(c, 1);
        // The count stays 1 because the scheduler's due time gates the show, not whether an ad is
        // loaded.
        assertEquals(1, Appodeal.interstitialsShown);
    }

    @Test
    public void timedFreeBonusPaysItsVideosAndLogsItsResult() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        // At start the bonus label counts down from 0 min 59 s.
        assertTrue(Fresh.drewText("free coins in 0 59"));
        // Up to 4000 frames for the cooldown to end; after that the label drops its countdown.
        until(c, 4000, GameContext.ads::isCooldownOver);
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("free coins"));
        Appodeal.cache(c.get(), Appodeal.REWARDED_VIDEO);
        // With a rewarded video cached, the bonus opens screenState 9, and within 10 frames the
        // title returns with 150 more, 700 to 850.
        Fresh.tap(c, 800, BONUS);
        assertEquals(9, GameState.screenState);
        until(c, 10, () -> GameState.screenState == 0);
        assertEquals(850, GameContext.games.getStepCount());
        // The double: a second video.
        Fresh.frames(c, 1);
        Appodeal.cache(c.get(), Appodeal.REWARDED_VIDEO);
        // 1185 is the double offer; a second video adds another 150, reaching 1000, and the bonus
        // event records both steps.
        Fresh.tap(c, 800, 1185);
        until(c, 10, () -> GameState.screenState == 0);
        Fresh.frames(c, 1);
        assertEquals(1000, GameContext.games.getStepCount());
        assertEquals("{Action=accepted and doubled}", last("TimedFreeBonus").params.toString());
        assertEquals(1, GameState.phaseState);
        // The next offer waits 20 minutes.
        Fresh.frames(c, 1);
        // After paying, the next cooldown is 20 minutes, drawn as 19 59 on the next frame.
        assertTrue(Fresh.drewText("free coins in 19 59"));
    }

    @Test
    public void rewardedVideoWithoutARewardShowsWhy() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        // Texts and events tell causes apart: with nothing cached the network state picks the
        // text, a refused video shows an unknown error, and a closed video shares a failed video's
        // text but logs the abort event.
        String[][] cases = {
                // how the video plays, network up, page text, event
                {"none", "up", "no ads available", "Mon_NoAdsAvail_AdNtWk"},
                {"none", "down", "no internet connection", "Mon_NoAdsAvail_Internet"},
                {"" + Appodeal.REFUSED, "up", "unknown error", "Mon_VideoAborted2"},
                {"" + Appodeal.FAILED, "up", "no ads available", "Mon_NoAdsAvail_AdNtWk"},
                {"" + Appodeal.CLOSED, "up", "no ads available", "Mon_VideoAborted2"},
        };
        for (String[] k : cases) {
            // For "none" nothing is cached, so the tap finds no video.
            if (!k[0].equals("none")) {
                Appodeal.nextVideo = Integer.parseInt(k[0]);
                Appodeal.cache(c.get(), Appodeal.REWARDED_VIDEO);
            }
            Play.network(k[1].equals("up"));
            // Zeroing cooldownDeadline makes the bonus available again on every pass.
            GameState.cooldownDeadline = 0;
            Fresh.frames(c, 1);
            Fresh.tap(c, 800, BONUS);
            Fresh.frames(c, 3);
            assertTrue(k[2], Fresh.drewText(k[2]));
            assertEquals(k[3], FlurryAgent.events.get(FlurryAgent.events.size() - 1).name);
            // 1400 closes the result page; in every case the title returns with the coins still
            // 700 and the bonus logged as not accepted.
            Fresh.tap(c, 800, 1400);
            Fresh.frames(c, 1);
            assertEquals(0, GameState.screenState);
            assertEquals(1, GameState.phaseState);
            assertEquals(700, GameContext.games.getStepCount());
            assertEquals("{Action=not accepted}", last("TimedFreeBonus").params.toString());
        }
    }

    @Test
    public void analyticsOfARun() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        startRun(c);
        // The game-start event is timed and stays open while the run goes on; game over ends it.
        FlurryAgent.Event started = last(GameScreen2.gameStartedEvent);
        assertTrue(started.timed);
        assertFalse(started.ended);
        assertEquals("gameLH", started.params.get("Game"));
        assertEquals("0", started.params.get("StartStation"));
        runToGameOver(c);
        assertTrue(started.ended);
        // Both game-over events report the final distance as a string; Level 0 is the first level,
        // and LHGames counts 1 for the first Long Haul game on this data.
        Map<String, String> died = last("Died_Obj").params;
        assertEquals("0", died.get("Level"));
        assertEquals("" + GameState.distance, died.get("Dist"));
        Map<String, String> game = last("Misc_Game").params;
        assertEquals("gameLH", game.get("Game"));
        assertEquals("" + GameState.distance, game.get("Dist"));
        assertEquals("1", game.get("LHGames"));
        assertEquals("" + GameContext.games.getStepCount(), game.get("Coins"));
    }

    @Test
    public void outOfMemoryDialogHoldsItsCallerUntilOk() throws Exception {
        ActivityController<MainActivity> c = Fresh.start();
        // showOutOfMemory is called off the main thread and blocks it; the loop polls up to 500
        // times, 10 ms apart, idling the main looper so the dialog gets shown.
        Thread loader = new Thread(() -> GameContext.games.showOutOfMemory(3));
        loader.start();
        AlertDialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            Fresh.idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Sorry, there's not enough memory to run Loco Run", shadowOf(dialog).getMessage().toString());
        // The number passed in, 3, is logged as Atlas.
        assertEquals("{Atlas=3}", last("OOM").params.toString());
        // Still alive after 100 ms: the caller is held by the dialog.
        loader.join(100);
        assertTrue(loader.isAlive());
        // The neutral button releases it; after idling, the thread must end within 2 s.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Fresh.idle();
        loader.join(2000);
        assertFalse(loader.isAlive());
    }

    /** A new process starting on the same app data. */
    private static ActivityController<MainActivity> restart(ActivityController<MainActivity> c) {
        // Fresh.restart keeps the app data; one frame draws the title before callers tap.
        c = Fresh.restart(c);
        Fresh.frames(c, 1);
        return c;
    }

    @Test
    public void scoresPassTheCheatChecksOrAreRefused() {
        ActivityController<MainActivity> c = Fresh.start();
        GamesController games = GameContext.games;
        // A world starting at level 2 counts levels 0 and 1 as done: distances to level 2's end go.
        games.resetProgress(2);
        // 400 is refused and logged as LH_SetDistance, while the later 250 still goes.
        games.submitScore(399);
        games.submitScore(400);
        assertEquals("{LH_SetDistance=}", last("Cheat").params.toString());
        games.submitScore(250);
        // A level done before the run passed each of its percents locks the run's scores.
        games.markProgress(2);
        // Clearing events ensures the lookup sees only what submitScore(398) logs.
        FlurryAgent.events.clear();
        games.submitScore(398);
        assertEquals("{LH_LeapFrog=}", last("Cheat").params.toString());
        // A new run lifts the lock; a level driven through every percent adds its flag.
        games.resetProgress(2);
        // Marking all 100 percents, 0 to 99, before markProgress counts level 2 as driven; the
        // accepted range then grows by 100, so 499 goes and 500 is refused.
        for (int percent = 0; percent <= 99; percent++) {
            games.markPercent(percent);
        }
        games.markProgress(2);
        games.submitScore(499);
        FlurryAgent.events.clear();
        games.submitScore(500);
        assertEquals("{LH_SetDistance=}", last("Cheat").params.toString());
        // At sign-in the best accepted score, 499, reaches the leaderboard, not the refused 500.
        Fresh.frames(c, 1);
        Fresh.tap(c, 800, OPTIONS);
        signIn(c, "cat");
        assertEquals(Long.valueOf(499), Games.scores.get("cat").get("leaderboard_highest_score"));
    }

    @Test
    public void pendingAchievementsAreKeptUntilSentOnce() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        // Three results saved while signed out produce a single toast, and the later sign-in sends
        // a single pending achievement, achievement_cherry_10.
        GameContext.games.saveLevelResult(c.get(), 0, true, true);
        GameContext.games.saveLevelResult(c.get(), 5, false, false);
        GameContext.games.saveLevelResult(c.get(), 9, false, true);
        Fresh.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        c = restart(c);
        Fresh.tap(c, 800, OPTIONS);
        signIn(c, "dee");
        assertEquals("[achievement_cherry_10]", Games.unlocked.get("dee").toString());
        assertEquals(2, ShadowToast.shownToastCount());
        // Signed in, a level result goes out at once and without a toast.
        GameContext.games.saveLevelResult(c.get(), 4, false, false);
        Fresh.idle();
        // Level 4's result adds two achievements straight to the account, after the one sent at
        // sign-in.
        assertEquals("[achievement_cherry_10, achievement_30_seconds, achievement_60_seconds]", Games.unlocked.get("dee").toString());
        assertEquals(2, ShadowToast.shownToastCount());
        // Nothing is left to send at the next sign-in.
        c = restart(c);
        Fresh.tap(c, 800, OPTIONS);
        signIn(c, "eve");
        // A new account after the restart receives nothing, because the pending list was emptied
        // once sent.
        assertNull(Games.unlocked.get("eve"));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void savedDataWithAChangedSlotIsRefused() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        // Values are stored through both save paths, and a plain restart loads them back
        // unchanged.
        GameContext.games.setStepCount(1234);
        GameContext.games.save(c.get());
        GameState.highScores[0] = 321;
        GameState.bestSeconds[0] = 50;
        GameContext.hud.saveAll(c.get());
        c = restart(c);
        assertEquals(1234, GameContext.games.getStepCount());
        assertEquals(321, GameState.highScores[0]);
        assertEquals(50, GameState.bestSeconds[0]);
        // Each pair is a preferences file and a key; raising the stored int by one changes the
        // saved data outside the game.
        String[][] slots = {{"CLF", "CLF42"}, {"LRnHiSc", "s10"}, {"LRnHiTm", "s20"}};
        Context app = c.get().getApplicationContext();
        // The edit is handed to Fresh.restart, so the next start reads the changed data.
        c = Fresh.restart(c, () -> {
            for (String[] slot : slots) {
                android.content.SharedPreferences p = app.getSharedPreferences(slot[0], Context.MODE_PRIVATE);
                p.edit().putInt(slot[1], p.getInt(slot[1], 0) + 1).commit();
            }
        });
        Fresh.frames(c, 1);
        // The changed data is refused, and each value falls back to its first-start default: 700,
        // 0 and 14.
        assertEquals(700, GameContext.games.getStepCount());
        assertEquals(0, GameState.highScores[0]);
        assertEquals(14, GameState.bestSeconds[0]);
    }

    @Test
    public void adPacingWindows() {
        Fresh.start();
        AdScheduler ads = GameContext.ads;
        // Interstitial attempts: 120 s apart in the first three sessions, 100 s from the fourth on.
        assertEquals(2, GameState.sessionCount);
        ads.rescheduleAd();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(119));
        assertFalse(ads.isAttemptDue());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(ads.isAttemptDue());
        // From session 4 the spacing is 100 s, so 99 s is not due and 101 s is.
        GameState.sessionCount = 4;
        ads.rescheduleAd();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(99));
        assertFalse(ads.isAttemptDue());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(ads.isAttemptDue());
        // The free bonus comes back after 20, 55, 75, then 95 minutes; 8 hours past its deadline, 20 again.
        int[] minutes = {20, 55, 75, 95, 95};
        // Each advanceCooldown steps through 20, 55, 75 and then 95 minutes, staying at 95; only
        // the low 16 bits are compared, in seconds, for example 95 * 60 = 5700.
        for (int m : minutes) {
            ads.advanceCooldown();
            assertEquals(m * 60, ads.getRemainingTime() & 0xFFFF);
        }
        // More than 8 hours past the 95-minute deadline, the sequence starts again at 20 minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(95 + 8 * 60));
        ads.advanceCooldown();
        assertEquals(20 * 60, ads.getRemainingTime() & 0xFFFF);
        // A video's end keeps a longer cooldown and makes a shorter one 25 s.
        ads.resetCooldownWindow(MainActivity.getAppContext());
        // Right after the 20-minute cooldown is set it stays; once those 20 minutes pass, the same
        // call sets 25 s, read without the mask.
        assertEquals(20 * 60, ads.getRemainingTime() & 0xFFFF);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        ads.resetCooldownWindow(MainActivity.getAppContext());
        assertEquals(25, ads.getRemainingTime());
    }
}
