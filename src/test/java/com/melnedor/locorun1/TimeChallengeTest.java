/*
 * Drives the Time Challenge mode through MainActivity under Robolectric. Frames are stepped with
 * the Fresh helpers and touches are sent through Play.touch. Results are read from the static
 * GameState and GameContext objects and from the renderer's last frame, which text, drew and
 * popupNumber turn into strings, flags and numbers. drive acts as a scripted player: it dismisses
 * tip pages, sets points ahead of the train and, if asked, swipes towards a cruise speed under the
 * nearest sign limit. Static state set before startTrack, such as bestSeconds or challengePlays,
 * is in place for the whole run, and untilPhase must reach a phase before the assertions that
 * depend on it.
 */
package com.melnedor.locorun1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Time Challenge from the title: track select, speed by swipes, points, the clock, best times, continue, pause, bonus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TimeChallengeTest {

    /** The last frame's bitmap-font text (letters, digits, '.', ':', '!'), other draws dropped. */
    private static String text() {
        // Characters are appended in draw order, and spaces are never emitted, so a phrase such as
        // "best time not beaten" is matched as "besttimenotbeaten".
        StringBuilder s = new StringBuilder();
        for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
            if (!d.packed && d.id >= 78 && d.id < 88) {
                // Digit ids run from 78 to 87, so id 81 gives '3'.
                s.append((char) ('0' + d.id - 78));
            } else if (!d.packed && d.id >= 88 && d.id < 114) {
                // Letter ids run from 88 to 113, so id 95 gives 'h'.
                s.append((char) ('a' + d.id - 88));
            } else if (!d.packed && (d.id == 114 || d.id == 117 || d.id == 118)) {
                s.append(d.id == 114 ? '.' : d.id == 117 ? ':' : '!');
            }
        }
        return s.toString();
    }

    private static boolean drew(int id) {
        for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
            // A packed draw with the same id does not count.
            if (!d.packed && d.id == id) {
                return true;
            }
        }
        return false;
    }

    /** The number in the speed popup (box 63, digits 157..166 on its middle line), or -1. */
    private static int popupNumber() {
        // If no box 63 is drawn, line stays NaN, every distance check against it is false, no
        // digit matches and the result is -1.
        float line = Float.NaN;
        for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
            if (d.id == 63) {
                // If box 63 is drawn more than once, the last one decides the row whose digits are
                // read.
                line = d.y + d.h / 4;
            }
        }
        // A final copy is needed so the lambda below can capture it.
        final float at = line;
        StringBuilder n = new StringBuilder();
        // Digits are sorted by x, so id 165 at x 10 and id 159 at x 30 read as "82".
        GameContext.renderer.lastFrame().stream()
                .filter(d -> d.id >= 157 && d.id < 167 && Math.abs(d.y - at) < 1)
                .sorted((a, b) -> Float.compare(a.x, b.x)).forEach(d -> n.append(d.id - 157));
        return n.length() == 0 ? -1 : Integer.parseInt(n.toString());
    }

    private static int clockMs() {
        // With the clock at 1, 15 and 0.25, this gives 75250, as finishTimeRules checks.
        return GameContext.hud.toMillis(GameState.timerMinutes, GameState.timerSeconds, GameState.timerFraction);
    }

    /** Title, Time Challenge, track i (0-based). */
    private static ActivityController<MainActivity> startTrack(ActivityController<MainActivity> c, int i) {
        // The first tap opens the track list, and one frame draws it before its buttons can be
        // hit. Track buttons are 230 px apart, so track 2 is tapped at y 450 + 460 + 85 = 995.
        Fresh.tap(c, 800, 880 + 85);
        Fresh.frames(c, 1);
        Fresh.tap(c, 800, 450 + 230 * i + 85);
        return c;
    }

    private static void untilPhase(ActivityController<MainActivity> c, int phase, int max) {
        // The loop ends early once the phase is reached; if max frames pass without it, the
        // assertion fails.
        for (int f = 0; f < max && GameState.phaseState != phase; f++) {
            Fresh.frames(c, 1);
        }
        assertEquals(phase, GameState.phaseState);
    }

    private static void touch(ActivityController<MainActivity> c, int action, float x, float y) {
        // Play.touch takes coordinates as strings, so float values arrive formatted like "740.0".
        Play.touch(c.get(), action, "" + x, "" + y);
    }

    /** A swipe up or down (screen pixels), then one frame. */
    private static void swipe(ActivityController<MainActivity> c, boolean up) {
        // An up swipe moves 300 px, then 200 px more, before release; a down swipe goes the same
        // distances in the other direction.
        touch(c, MotionEvent.ACTION_DOWN, 540, 1200);
        touch(c, MotionEvent.ACTION_MOVE, 540, up ? 900 : 1500);
        touch(c, MotionEvent.ACTION_UP, 540, up ? 700 : 1700);
        Fresh.frames(c, 1);
    }

    /** A 0.6 s press (the pause request), as the start command's "hold". */
    private static void hold(ActivityController<MainActivity> c) {
        touch(c, MotionEvent.ACTION_DOWN, 540, 1000);
        // The finger stays down for 600 ms of looper time and a frame is drawn before release, so
        // the game sees a long press rather than a tap.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        c.get().onDrawFrame(null);
        touch(c, MotionEvent.ACTION_UP, 540, 1000);
        Fresh.frames(c, 1);
    }

    /**
     * One frame as a player drives: on a tip page the back button is tapped; while running, points
     * ahead in the train's lane that would run it into their buffer are set by a tap on their side
     * of the train (type 2 leads right, type 3 left).
     */
    private static void drive(ActivityController<MainActivity> c) {
        drive(c, 0);
    }

    /** As drive, and between signs a swipe a frame towards cruise km/h (0: none), before a sign down to its limit. */
    private static void drive(ActivityController<MainActivity> c, int cruise) {
        RunnerController r = GameContext.runner;
        // On tip phases 12 to 14 the back button is tapped only on every 30th frame; on other
        // frames control falls through to the single frame at the end.
        if (GameState.phaseState >= 12 && GameState.phaseState <= 14 && GameState.frameCounter % 30 == 0) {
            Fresh.tap(c, 1540, 60);
            return;
        }
        if (GameState.phaseState == 5) {
            // Columns are 1400 world units wide. The tests wait for this number to fall, so lower
            // columns lie ahead of the train.
            int col = (int) r.worldX / 1400;
            int want = cruise;
            // From column 66, the limits of columns 67 down to 64 are checked, stopping at column
            // 0. want ends as the smallest limit seen, capped by cruise.
            for (int k = col + 1; k > col - 3 && k >= 0; k--) {
                // The limit is kept above the low 8 bits of the column state; 0 means no sign
                // there.
                int limit = GameContext.track.columnState[k] >> 8;
                want = limit > 0 ? Math.min(want, limit) : want;
            }
            // Only the nearest point in the lane, between this column and two ahead, is
            // considered: the loop breaks after it whether or not it was tapped.
            for (int k = col; k > col - 3 && k >= 0; k--) {
                int cell = GameContext.track.tiles[r.laneIndex][k];
                int type = cell & 255;
                if (type == 2 || type == 3) {
                    // A point whose bits 8 to 15 are still 0 is unset; a tap sets 0x100, as the
                    // first-play test shows with 2 becoming 0x102.
                    if ((cell & 0xff00) == 0) {
                        // The tap lands 200 px right of the train for type 2 and 200 px left for
                        // type 3.
                        float x = GameState.playerScreenX + (type == 2 ? 200 : -200);
                        touch(c, MotionEvent.ACTION_DOWN, x, 1000);
                        touch(c, MotionEvent.ACTION_UP, x, 1000);
                        Fresh.frames(c, 1);
                        return;
                    }
                    break;
                }
            }
            // km/h is targetY times 4, so 25.5 gives 102.
            int kmh = (int) (r.targetY * 4);
            // Each swipe moves targetY by 0.5, which is 2 km/h, so a 2 km/h band keeps the speed
            // from swinging. With want 86, kmh 84 swipes up, kmh 85 leaves the speed alone and kmh
            // 87 swipes down; with cruise 0, no swipe is made.
            if (cruise > 0 && (kmh > want || kmh + 2 <= want)) {
                swipe(c, kmh < want);
                return;
            }
        }
        Fresh.frames(c, 1);
    }

    @Test
    public void titleTrackSelectBuildsTheTrackAndTheClockRunsAt60FramesASecond() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        Fresh.tap(c, 800, 880 + 85);
        assertEquals(3, GameState.screenState);
        Fresh.frames(c, 1);
        for (int i = 1; i <= 8; i++) {
            // Each listed entry is the track number followed by its best time, which is 1:14.00 on
            // a fresh start.
            assertTrue(text().contains("track" + i + "1:14.00"));
        }
        // Choosing the third button sets screen 5 and game mode 1, and the frame after it builds
        // level index 2.
        Fresh.tap(c, 800, 450 + 230 * 2 + 85);
        assertEquals(5, GameState.screenState);
        assertEquals(1, GameState.gameMode);
        Fresh.frames(c, 1);
        assertEquals(2, GameState.levelInWorld);
        int points = 0;
        // Counts the point tiles, types 2 and 3, in all 3 lanes of every column.
        for (int col = 0; col < GameContext.track.rowCount; col++) {
            for (int lane = 0; lane < 3; lane++) {
                int type = GameContext.track.tiles[lane][col] & 255;
                points += type == 2 || type == 3 ? 1 : 0;
            }
        }
        assertTrue(points > 10);
        assertEquals(3, GameState.phaseState);
        Fresh.frames(c, 1);
        assertTrue(drew(169) && drew(170));
        untilPhase(c, 4, 90);
        Fresh.frames(c, 1);
        assertTrue(drew(178));
        untilPhase(c, 5, 90);
        assertEquals(0, clockMs());
        Fresh.frames(c, 30);
        assertEquals(500, clockMs());
        // A second ends when the summed 1/60 steps reach 1.0; in float that is on the 61st frame.
        Fresh.frames(c, 92);
        // 30 + 92 = 122 frames: the first second rolls over on frame 61 and the second on frame
        // 122.
        assertEquals(2000, clockMs());
        assertTrue(GameContext.runner.progressPercent > 0);
    }

    @Test
    public void firstPlayTipsSwipesSetTheSpeedAndTapsSetThePoints() {
        ActivityController<MainActivity> c = startTrack(Fresh.start(), 0);
        untilPhase(c, 5, 200);
        // One swipe up raises targetY from 20.0 to 20.5, and the popup shows 20.5 × 4 = 82.
        swipe(c, true);
        assertEquals(20.5F, GameContext.runner.targetY, 0);
        assertEquals(82, popupNumber());
        swipe(c, false);
        swipe(c, false);
        // Two swipes down from 20.5 stop at 20.0, the floor.
        assertEquals(20.0F, GameContext.runner.targetY, 0);
        for (int i = 0; i < 12; i++) {
            swipe(c, true);
        }
        // Twelve swipes up would give 26.0, but mode 0 stops at 25.5.
        assertEquals(25.5F, GameContext.runner.targetY, 0);
        boolean hidden = false;
        for (int f = 0; f < 8; f++) {
            Fresh.frames(c, 1);
            hidden |= GameContext.renderer.lastFrame().stream().noneMatch(d -> d.id == 187 && d.x == 0);
        }
        assertTrue(hidden);

        // The three tip pages come in phases 12, 13 and 14; each back tap at (1540, 60) moves on,
        // and the last one returns to phase 5.
        untilPhase(c, 12, 400);
        Fresh.frames(c, 1);
        assertTrue(text().contains("swipeup:gofaster"));
        Fresh.tap(c, 1540, 60);
        assertEquals(13, GameState.phaseState);
        Fresh.frames(c, 1);
        assertTrue(text().contains("swipedown:goslower"));
        Fresh.tap(c, 1540, 60);
        Fresh.frames(c, 1);
        assertTrue(text().contains("slowdown"));
        Fresh.tap(c, 1540, 60);
        assertEquals(5, GameState.phaseState);

        RunnerController r = GameContext.runner;
        boolean tapBanner = false;
        while ((int) r.worldX / 1400 > 67) {
            Fresh.frames(c, 1);
            tapBanner |= (int) r.worldX / 1400 == 68 && drew(245);
        }
        assertTrue(tapBanner);
        assertEquals(1, r.laneIndex);
        // The low 16 bits equal 2, an unset type 2 point in lane 1, column 66.
        assertEquals(2, GameContext.track.tiles[1][66] & 0xffff);
        touch(c, MotionEvent.ACTION_DOWN, GameState.playerScreenX + 200, 1000);
        touch(c, MotionEvent.ACTION_UP, GameState.playerScreenX + 200, 1000);
        Fresh.frames(c, 1);
        assertEquals(0x102, GameContext.track.tiles[1][66] & 0xffff);
        boolean fasterBanner = false;
        while ((int) r.worldX / 1400 > 60) {
            drive(c);
            fasterBanner |= drew(74);
            if ((int) r.worldX / 1400 == 65) {
                // Once the set point at column 66 is passed, the train is in lane 2.
                assertEquals(2, r.laneIndex);
            }
        }
        assertTrue(fasterBanner);
        assertEquals(5, GameState.phaseState);
    }

    @Test
    public void aSlowerFinishIsNotBeatenAFasterOneIsStoredAndSentAndTheTotalRaisesTheBonus() {
        ActivityController<MainActivity> c = Fresh.start();
        // Request code 9001 with an account name signs "ann" in, so later scores are kept under
        // that name.
        c.get().onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "ann"));
        for (int i = 1; i < 8; i++) {
            // Tracks 1 to 7 keep the default minute of 1, so each becomes 1:13.
            GameState.bestSeconds[i] = 13;
        }
        Fresh.frames(c, 1);
        startTrack(c, 0);
        // Without a cruise speed, drive makes no swipes, and the finish, over 1:15, does not beat
        // 1:14.00.
        for (int f = 0; f < 8000 && GameState.phaseState != 9; f++) {
            drive(c);
        }
        assertEquals(9, GameState.phaseState);
        assertEquals(0, GameState.trackRecord);
        assertEquals(1, GameState.timerMinutes);
        assertTrue(GameState.timerSeconds > 15);
        for (int f = 0; f < 120 && !text().contains("besttimenotbeaten"); f++) {
            Fresh.frames(c, 1);
        }
        assertTrue(text().contains("besttimenotbeaten"));
        assertEquals(14, GameState.bestSeconds[0]);
        untilPhase(c, 1, 300);

        Games.scores.clear();
        startTrack(c, 0);
        untilPhase(c, 5, 200);
        for (int f = 0; f < 6000 && GameState.phaseState != 9; f++) {
            // Cruising at 102 km/h, the mode 0 top speed, finishes in 1:07.70; this is stored and
            // sent as 67700 ms.
            drive(c, 102);
        }
        assertEquals(9, GameState.phaseState);
        assertEquals(1, GameState.trackRecord);
        assertEquals(1, GameState.bestMinutes[0]);
        assertEquals(7, GameState.bestSeconds[0]);
        assertEquals(0.7F, GameState.bestFractions[0], 1e-6F);
        assertEquals(67700L, (long) Games.scores.get("ann").get(c.get().getString(R.string.leaderboard_furthest_distance_st)));
        for (int f = 0; f < 120 && !drew(176); f++) {
            Fresh.frames(c, 1);
        }
        assertTrue(drew(176) && drew(177));
        untilPhase(c, 1, 300);
        assertEquals(0, GameContext.games.getBonus());

        // The program ends; the next start lists the new best time.
        c = Fresh.restart(c);
        Fresh.frames(c, 1);
        Fresh.tap(c, 800, 880 + 85);
        Fresh.frames(c, 1);
        assertTrue(text().contains("track11:07.70"));
        // 67.7 s plus 7 × 73 s is 578.7 s, shown as 9:38. At 578 s, which is at or below 580, the
        // bonus rises from 0 to 1 once the restarted program enters a track.
        assertTrue(text().contains("timer9:38"));
        Fresh.tap(c, 800, 450 + 85);
        untilPhase(c, 5, 200);
        Fresh.frames(c, 1);
        assertEquals(1, GameContext.games.getBonus());
    }

    @Test
    public void aCrashOffersTheContinueThatTakesItsTimeOffTheClockAndDecliningEndsTheChallenge() {
        ActivityController<MainActivity> c = Fresh.start();
        GameState.challengePlays = 1;
        startTrack(c, 0);
        // Left to itself, without drive, the train crashes (phase 7) within 1200 frames, and
        // screen 8 then offers the continue.
        untilPhase(c, 7, 1200);
        int atCrash = clockMs();
        for (int f = 0; f < 300 && GameState.screenState != 8; f++) {
            Fresh.frames(c, 1);
        }
        Fresh.frames(c, 2);
        assertTrue(text().contains("withnotimelost"));
        // Accepting the continue returns to screen 5 and takes 3610 ms (±1) off the clock as it
        // stood at the crash.
        Fresh.tap(c, 800, 1779 + 110);
        assertEquals(5, GameState.screenState);
        Fresh.frames(c, 1);
        assertEquals(atCrash - 3610, clockMs(), 1);
        untilPhase(c, 5, 200);
        Fresh.frames(c, 60);
        assertEquals(atCrash - 3610 + 1000, clockMs(), 20);

        untilPhase(c, 7, 1200);
        for (int f = 0; f < 300 && GameState.screenState != 8; f++) {
            Fresh.frames(c, 1);
        }
        Fresh.frames(c, 2);
        // Declining with back at the second offer goes to the title (screen 0) and leaves the best
        // time at its default 14 s.
        c.get().onBackPressed();
        Fresh.frames(c, 3);
        assertEquals(0, GameState.screenState);
        assertEquals(14, GameState.bestSeconds[0]);
    }

    @Test
    public void pauseHoldsTheClockResumeGoesOnAndQuitLeavesWithoutASavedGame() {
        ActivityController<MainActivity> c = Fresh.start();
        GameState.challengePlays = 1;
        startTrack(c, 0);
        untilPhase(c, 5, 200);
        Fresh.frames(c, 60);
        // The long press pauses (phase 6), and the clock does not move over the next 60 frames.
        hold(c);
        assertEquals(6, GameState.phaseState);
        assertTrue(drew(72) && drew(71));
        int paused = clockMs();
        Fresh.frames(c, 60);
        assertEquals(paused, clockMs());
        // The button at x 1150 resumes, and 60 frames then add about 1000 ms.
        Fresh.tap(c, 1150, 905);
        assertEquals(5, GameState.phaseState);
        Fresh.frames(c, 60);
        assertEquals(paused + 1000, clockMs(), 20);
        hold(c);
        assertEquals(6, GameState.phaseState);
        // The button at x 450 quits to the title, and no saved game is left: loadSavedState
        // returns 0 and packed draw 14 is absent.
        Fresh.tap(c, 450, 905);
        assertEquals(0, GameState.screenState);
        Fresh.frames(c, 2);
        assertEquals(0, GameContext.hud.loadSavedState(c.get()));
        assertFalse(GameContext.renderer.lastFrame().stream().anyMatch(d -> d.packed && d.id == 14));
    }

    @Test
    public void finishTimeRules() {
        Fresh.start();
        LocoRunHud hud = GameContext.hud;
        GamesController games = GameContext.games;
        // Time in both directions: milliseconds to the clock fields and back.
        hud.setTrackTime(75250);
        assertEquals(1, GameState.timerMinutes);
        assertEquals(15, GameState.timerSeconds);
        assertEquals(0.25F, GameState.timerFraction, 1e-6F);
        assertEquals(75250, hud.toMillis(1, 15, 0.25F));
        hud.setTrackTime(65300);
        assertEquals(65300, clockMs());
        // The finish rounds the fraction to hundredths.
        GameState.timerFraction = 0.28333F;
        hud.finishTrack();
        assertEquals(0.28F, GameState.timerFraction, 1e-6F);

        // A finish counts only when every percent of the track was driven, over the clock's own
        // time, and not faster than the train's perfect time for the track allows.
        games.resetPercent(0);
        hud.setTrackTime(65300);
        // After resetPercent(0), with no percent driven, even 65300 ms is refused.
        assertFalse(games.acceptsFinishTime(0, 0));
        hud.setTrackTime(60500);
        for (int p = 0; p <= 100; p++) {
            GameContext.runner.progressPercent = p;
            games.updateStats();
        }
        // With argument 7, 60500 ms is accepted and 59990 ms refused, so that train's lower bound
        // lies between them.
        assertTrue(games.acceptsFinishTime(7, 0));
        hud.setTrackTime(59990);
        assertFalse(games.acceptsFinishTime(7, 0));
        hud.setTrackTime(64990);
        // With argument 0, the bound lies between 64990 and 65300 ms.
        assertFalse(games.acceptsFinishTime(0, 0));
        hud.setTrackTime(65300);
        assertTrue(games.acceptsFinishTime(0, 0));
        hud.setTrackTime(70000);
        // updateStats at 70000 ms also moves the lower bound: 69700 is refused and 69900 accepted.
        games.updateStats();
        hud.setTrackTime(69700);
        assertFalse(games.acceptsFinishTime(0, 0));
        hud.setTrackTime(69900);
        assertTrue(games.acceptsFinishTime(0, 0));

        // Only a strictly faster time replaces the best, and it is kept.
        hud.setTrackTime(74000);
        // 74000 ms equals the default 1:14.00, so it is not a record.
        assertFalse(hud.isNewTrackRecord(3));
        hud.setTrackTime(73990);
        // 73990 ms is strictly faster and is stored as 1 min, 13 s and 0.99.
        assertTrue(hud.isNewTrackRecord(3));
        assertEquals(13, GameState.bestSeconds[3]);
        assertEquals(0.99F, GameState.bestFractions[3], 1e-6F);
        hud.setTrackTime(80000);
        assertFalse(hud.isNewTrackRecord(3));
        assertEquals(73990, hud.toMillis(GameState.bestMinutes[3], GameState.bestSeconds[3], GameState.bestFractions[3]));
    }

    @Test
    public void theBonusFollowsTheTotalOfTheBestTimes() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        Fresh.tap(c, 800, 735);
        Fresh.tap(c, 800, 450 + 85);
        Fresh.frames(c, 2);
        Fresh.tap(c, 800, 1400);
        Fresh.frames(c, 300);
        assertEquals(6, GameState.phaseState);
        assertEquals(0, GameContext.games.getBonus());

        LocoRunHud hud = GameContext.hud;
        GamesController games = GameContext.games;
        int[][] cases = {
            // total seconds of the 8 best times, statSc, bonus before, bonus after
            {592, 0, 0, 0}, {581, 0, 0, 0}, {580, 0, 0, 1}, {580, 0, 1, 1}, {565, 0, 1, 2},
            {565, 3, 1, 1}, {555, 3, 1, 2}, {539, 0, 0, 1}, {539, 0, 1, 2}, {592, 0, 2, 2},
        };
        for (int[] k : cases) {
            for (int i = 0; i < 8; i++) {
                // The total is spread over 8 tracks: 581 gives 73 s to the first 5 (581 % 8 = 5)
                // and 72 s to the other 3.
                int s = k[0] / 8 + (i < k[0] % 8 ? 1 : 0);
                GameState.bestMinutes[i] = s / 60;
                GameState.bestSeconds[i] = s % 60;
                GameState.bestFractions[i] = 0;
            }
            GameState.statSc = k[1];
            games.setBonus(k[2]);
            hud.recalcTimeTotal();
            assertEquals(k[0], GameState.totalMinutes * 60 + GameState.totalSeconds);
            // The table shows 580 s raises the bonus from 0 to 1, and 565 s raises 1 to 2 unless
            // statSc is 3, which needs 555 s. 539 s raises it by only one step per call, and 592 s
            // keeps 2, so the bonus is never lowered.
            hud.awardBonusByTimer();
            assertEquals(k[3], games.getBonus());
        }
    }

    @Test
    public void theSwipeLimitsOfEachTrain() {
        ActivityController<MainActivity> c = Fresh.start();
        GameState.challengePlays = 1;
        startTrack(c, 0);
        untilPhase(c, 5, 200);
        float[] top = {25.5F, 26.0F, 26.5F, 27.0F, 27.5F, 28.0F, 28.5F, 50.0F};
        for (int m = 0; m < 8; m++) {
            // Each mode gets its own top speed, from 25.5 for mode 0 to 50.0 for mode 7.
            GameContext.runner.mode = m;
            while (GameContext.runner.targetY < top[m]) {
                swipe(c, true);
            }
            // A further speed-up request at the top leaves targetY there, and sound flag 0x400 is
            // pending afterwards.
            GameState.speedUpRequested = true;
            GameContext.screen.update();
            assertTrue((SoundManager.pendingFlags & 0x400) != 0);
            assertEquals(top[m], GameContext.runner.targetY, 0);
            Fresh.frames(c, 1);
        }
        for (int i = 0; i < 60; i++) {
            swipe(c, false);
        }
        assertEquals(20.0F, GameContext.runner.targetY, 0);
        // At the 20.0 floor, a slow-down request leaves neither 0x400 nor 0x2000 pending and stays
        // in phase 5.
        GameState.slowDownRequested = true;
        GameContext.screen.update();
        assertEquals(0, SoundManager.pendingFlags & 0x2400);
        assertEquals(20.0F, GameContext.runner.targetY, 0);
        assertEquals(5, GameState.phaseState);
    }

    /** The track's speed-limit sign rows (tiles 14 and 15) that carry a limit in the column state. */
    private static int signRows() {
        int rows = 0;
        for (int col = 0; col < GameContext.track.rowCount; col++) {
            for (int lane = 0; lane < 3; lane++) {
                int type = GameContext.track.getTile(lane, col) & 255;
                // Counts a lane cell only if it holds a sign tile (14 or 15) and its column
                // carries a limit.
                rows += (type == 14 || type == 15) && GameContext.track.columnState[col] >> 8 > 0 ? 1 : 0;
            }
        }
        return rows;
    }

    @Test
    public void theTrackHasItsSpeedLimitSignsAndNoLongHaulDrops() {
        ActivityController<MainActivity> c = startTrack(Fresh.start(), 0);
        untilPhase(c, 5, 200);
        assertTrue(signRows() > 0);
        boolean signs = false;
        boolean limit = false;
        boolean drops = false;
        while ((int) GameContext.runner.worldX / 1400 > 20) {
            drive(c);
            for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
                signs |= d.id == 237 || d.id == 238;
                // Long Haul's falling coins, far coins and AutoPoints pickups.
                drops |= !d.packed && (d.id >= 41 && d.id <= 47 || d.id == 260 || d.id >= 205 && d.id <= 207) && d.y > 150;
            }
            // bonusCount holds the limit in force: the crash test finds it equal to the column
            // limit, 86.
            limit |= RunnerController.bonusCount > 0;
        }
        assertTrue(signs);
        assertTrue(limit);
        assertFalse(drops);
    }

    @Test
    public void aTrainOverASignsLimitCrashesAtTheSign() {
        ActivityController<MainActivity> c = startTrack(Fresh.start(), 0);
        untilPhase(c, 5, 200);
        // Twelve swipes up set 102 km/h. drive without a cruise speed then never slows, so the
        // train crashes at the first sign with a lower limit.
        for (int i = 0; i < 12; i++) {
            swipe(c, true);
        }
        for (int f = 0; f < 6000 && GameState.phaseState != 7 && GameState.phaseState != 9; f++) {
            drive(c);
        }
        assertEquals(7, GameState.phaseState);
        RunnerController r = GameContext.runner;
        assertEquals(102, (int) (r.velocityY * 4));
        assertEquals(86, RunnerController.bonusCount);
        assertEquals(86, GameContext.track.columnState[RunnerController.lastCheckpoint] >> 8);
        // The crash column is the sign's column, derived from worldX + 400 in 1400-unit columns.
        assertEquals(RunnerController.lastCheckpoint, (int) ((r.worldX + 400) / 1400));
    }

    @Test
    public void theHardestTrackAfterTheLastTrainIsBuilt() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        Fresh.tap(c, 800, 735);
        // y = 450 + 230 × 7 + 85 = 2145 hits the eighth button, and back then returns to the
        // title.
        Fresh.tap(c, 800, 450 + 230 * 7 + 85);
        Fresh.frames(c, 2);
        c.get().onBackPressed();
        Fresh.frames(c, 2);
        startTrack(c, 7);
        untilPhase(c, 5, 200);
        // The Time Challenge's eighth track is built with world index 9.
        assertEquals(9, GameState.worldIndex);
        assertTrue(signRows() > 0);
    }
}
