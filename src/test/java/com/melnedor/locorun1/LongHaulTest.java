/*
 * Robolectric tests that play Long Haul from the title screen through MainActivity. Fresh resets
 * the statics, injects touches and frames, and reads each frame's draw list. The tests assert on
 * that list and on the GameState and GameContext statics. The usual path is start (or
 * Fresh.start), then play, then until phase 6. After that the tests use drive, hold, tapOn or
 * finishLevel to move through pause, save, crash, continue and level end. Two statics carry state
 * between frames: queued collects requested sound bits, and cool spaces out drive's taps. Neither
 * is covered by Fresh.reset, so each test clears them itself.
 */
package com.melnedor.locorun1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.appodeal.ads.Appodeal;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** Long Haul played from the title: the run, its controls, pause and quit, continues, level end and game over. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LongHaulTest {

    /** Sound bits queued since the last reset (pendingFlags as each frame plays them). */
    private static int queued;
    /**
     * Frames left before drive may tap again. It counts down only in drive calls made while the
     * run is in phase 6 or 10, because the condition before it short-circuits. A tap sets it to
     * 20.
     */
    private static int cool;

    /** Title, Long Haul, train, a tap on the level map, then the intro until the train runs (phase 6). */
    private static ActivityController<MainActivity> start(int train) {
        // An ordinary player: no veteran statistics.
        return start(train, false);
    }

    /** A veteran (13 Long Haul games, installed yesterday) meets the emergency stop within 27 s of running. */
    private static ActivityController<MainActivity> start(int train, boolean veteran) {
        ActivityController<MainActivity> c = Fresh.start();
        // Seeded after Fresh.start, because reset may put the random field back. From here on
        // every test sees the same rolls.
        GameState.random.setSeed(7);
        cool = 0;
        // The veteran figures are set before play, so the run that play starts is built with them.
        if (veteran) {
            GameState.lhGames = 13;
            GameState.installDay = GameState.currentDay - 1;
        }
        // Records each frame's pendingFlags into queued before the real playback runs. It is
        // installed before the first frame, so every sound request from the title onward is seen.
        GameContext.sounds = new SoundManager(MainActivity.getAppContext()) {
            @Override
            void playPendingSounds() {
                queued |= pendingFlags;
                super.playPendingSounds();
            }
        };
        // One frame to draw the title before any tap.
        Fresh.frames(c, 1);
        play(c, train);
        return c;
    }

    /** From the title: Long Haul, train, a tap on the level map, then the intro until the train runs. */
    private static void play(ActivityController<MainActivity> c, int train) {
        // Taps are in design units, so 800 is the middle of the 1600-wide design. The train
        // buttons sit 230 apart; train 1, for example, is tapped at y = 450 + 230 + 85 = 765.
        Fresh.tap(c, 800, 735);
        Fresh.tap(c, 800, 450 + 230 * train + 85);
        // Two frames bring up the level map (screen 11). The tap at y 1400 leaves the map and
        // starts the intro.
        Fresh.frames(c, 2);
        Fresh.tap(c, 800, 1400);
        until(c, 4, 6, 400);
    }

    private static void until(ActivityController<MainActivity> c, int screen, int phase, int max) {
        // Runs at most max single frames and stops as soon as both states match; if they already
        // match, no frame runs. Both states are compared as one "screen/phase" string, so a
        // failure shows both.
        for (int f = 0; f < max && !(GameState.screenState == screen && GameState.phaseState == phase); f++) {
            Fresh.frames(c, 1);
        }
        assertEquals(screen + "/" + phase, GameState.screenState + "/" + GameState.phaseState);
    }

    private static LevelRenderer.Draw find(int id) {
        // Returns the first draw with this glyph id in the last frame, or null. tapOn on a null
        // result throws.
        for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    private static void tapOn(ActivityController<MainActivity> c, int id) {
        LevelRenderer.Draw d = find(id);
        // Draws are in screen pixels, so tapPx is used, aimed at the centre of the drawn box.
        Fresh.tapPx(c, d.x + d.w / 2, d.y + d.h / 2);
    }

    /** A press held 0.6 s: the pause request. */
    private static void hold(ActivityController<MainActivity> c) {
        // At w360dp xxhdpi the screen is 1080 px wide, so x 540 is its middle. The 600 ms of idled
        // main looper lets delayed press callbacks fire while the finger is still down. A frame
        // runs both before and after the release.
        Play.touch(c.get(), MotionEvent.ACTION_DOWN, "540", "1000");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Fresh.frames(c, 1);
        Play.touch(c.get(), MotionEvent.ACTION_UP, "540", "1000");
        Fresh.frames(c, 1);
    }

    /** The numbers drawn with the digit glyphs 157..166, one per text line (screen y). */
    private static Map<Float, String> numbers() {
        // Groups the digit glyphs by their y value, and within a line orders them by x through the
        // TreeMap. Glyph id minus 157 gives the digit, so glyph 158 at x 10 and glyph 157 at x 30
        // on the same line read "10".
        Map<Float, TreeMap<Float, Integer>> lines = new TreeMap<>();
        for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
            if (d.id >= 157 && d.id <= 166) {
                lines.computeIfAbsent(d.y, k -> new TreeMap<>()).put(d.x, d.id - 157);
            }
        }
        Map<Float, String> out = new TreeMap<>();
        lines.forEach((y, digits) -> {
            StringBuilder b = new StringBuilder();
            digits.values().forEach(b::append);
            out.put(y, b.toString());
        });
        return out;
    }

    /** The lane the train is in after the points of n columns from col on, or -1 at a buffer. */
    private static int trace(int lane, int col, int n, int side) {
        // Walks columns downward from col, the direction the train travels, for n columns or until
        // column 0. The low byte of a cell is its type: 6 ends the walk at a buffer, a set type 3
        // moves the lane down one, and a set type 2 moves it up one. With side -1, set is read
        // from the high byte. With side 0 only type 3 counts as set, and with side 1 only type 2.
        // Example: lane 1 with 3 at column 63 and a buffer at 62 gives -1; with 0x103 at column 63
        // it gives lane 0.
        for (int k = col; k > col - n && k >= 0; k--) {
            int cell = GameContext.track.getTile(lane, k);
            int type = cell & 255;
            boolean set = side < 0 ? (cell & 0xff00) != 0 : side == 0 ? type == 3 : type == 2;
            if (type == 6) {
                return -1;
            }
            lane += type == 3 && set ? -1 : type == 2 && set ? 1 : 0;
        }
        return lane;
    }

    /** One frame of a player who sets the points ahead away from buffers: a tap left or right of the train. */
    private static void drive(ActivityController<MainActivity> c) {
        RunnerController r = GameContext.runner;
        // The column just ahead of the train. For worldX 90500: 90900 / 1400 = 64 (truncated),
        // minus 1 gives 63.
        int col = (int) ((r.worldX + 400) / 1400) - 1;
        // Taps only while the train runs, the cooldown has passed, and the current points lead to
        // a buffer within three columns. It tries side 0 first, then side 1. A tap at x 100 sets
        // type-3 points, as runPointsPickupsAndAutoTrack shows, and x 1000 is the other side of
        // the 1080 px screen.
        if (GameState.screenState == 4 && (GameState.phaseState == 6 || GameState.phaseState == 10) && cool-- <= 0 && trace(r.nextLane, col, 3, -1) == -1) {
            for (int side = 0; side < 2; side++) {
                if (trace(r.nextLane, col, 3, side) != -1) {
                    Fresh.tapPx(c, side == 0 ? 100 : 1000, 1000);
                    cool = 20;
                    return;
                }
            }
        }
        // Either branch runs exactly one frame, so loop counts over drive are frame counts.
        Fresh.frames(c, 1);
    }

    /**
     * A resumed run below 15 % starts two columns behind the first buffer at or ahead of the saved
     * position (searchSpawnRow), its distance counted from the level's start.
     */
    private static void assertResumedAtTheBufferAhead(float saved, int levelStart) {
        // Spawning two columns behind a buffer puts the buffer at the rounded column minus 3. The
        // loop then requires a buffer in that column and in no column between it and the saved
        // one.
        int buffer = Math.round((GameContext.runner.worldX + 400) / 1400) - 3;
        int column = (int) saved / 1400;
        assertTrue(buffer <= column);
        for (int k = column; k >= buffer; k--) {
            boolean found = false;
            for (int lane = 0; lane < 3; lane++) {
                found |= (GameContext.track.getTile(lane, k) & 255) == 6;
            }
            assertEquals(k == buffer, found);
        }
        // Turns progress back into distance: percent / 100 × trackLength / 1000, added to the
        // level's starting distance, with a tolerance of 1.
        int counted = (int) (GameContext.runner.progressPercent / 100 * GameState.trackLength / 1000);
        assertEquals(levelStart + counted, GameState.distance, 1);
    }

    private static void signIn(ActivityController<MainActivity> c) {
        // Feeds the activity a successful sign-in result for the account "ann", then idles the
        // looper so the posted work runs. Later asserts read the Games records kept under that
        // name.
        c.get().onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "ann"));
        Fresh.idle();
    }

    @Test
    public void titleTrainSelectPicksTheWorldThenMapIntroAndGo() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        Fresh.tap(c, 800, 735);
        // Train 3 is the button at y 1225. The pick sets runner.mode, and the map after it holds
        // levels 30 to 39 of world 3.
        Fresh.tap(c, 800, 450 + 230 * 3 + 85);
        assertEquals(3, GameContext.runner.mode);
        Fresh.frames(c, 2);
        assertEquals(30, GameState.levelInWorld);
        assertEquals(39, GameState.levelMax);
        assertEquals(3, GameState.worldIndex);
        assertEquals(11, GameState.screenState);
        // The map waits for a tap: 30 idle frames leave it on screen 11.
        Fresh.frames(c, 30);
        assertEquals(11, GameState.screenState);
        Fresh.tap(c, 800, 1400);
        assertEquals(4, GameState.screenState);
        Fresh.frames(c, 1);
        assertEquals(4, GameState.phaseState);
        Fresh.frames(c, 1);
        // Intro phase 4 draws glyphs 172 and 173, and phase 5 then draws 178.
        assertNotNull(find(172));
        assertNotNull(find(173));
        until(c, 4, 5, 70);
        Fresh.frames(c, 1);
        assertNotNull(find(178));
        until(c, 4, 6, 100);
        // Running lowers worldX: 60 frames must move the train more than 500 units.
        float x = GameContext.runner.worldX;
        Fresh.frames(c, 60);
        assertTrue(GameContext.runner.worldX < x - 500);
        assertTrue(GameContext.runner.progressPercent > 0);
    }

    /** Taps a coin or AutoPoints pickup ahead of the train (the top quarter; lower taps set the points). */
    private static int collect(ActivityController<MainActivity> c) {
        for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
            // Pickup glyphs 41..47 and 205..207, only inside the 150..430 px band, so the tap
            // cannot fall where it would set points. The reward is the coin count change over the
            // tap's frame. Every call runs one frame, with or without a tap.
            if ((d.id >= 41 && d.id <= 47 || d.id >= 205 && d.id <= 207) && d.y > 150 && d.y < 430) {
                int before = GameContext.games.getStepCount();
                Fresh.tapPx(c, d.x + d.w / 2, d.y + d.h / 2);
                return GameContext.games.getStepCount() - before;
            }
        }
        Fresh.frames(c, 1);
        return 0;
    }

    @Test
    public void runPointsPickupsAndAutoTrack() {
        ActivityController<MainActivity> c = start(0);
        // getStepCount is read as the coin total throughout these tests.
        int coins = GameContext.games.getStepCount();
        int paid = 0;
        // Level 0, lane 1: the points in column 63 lead into the buffer in column 62.
        assertEquals(3, GameContext.track.getTile(1, 63));
        assertEquals(6, GameContext.track.getTile(1, 62) & 255);
        // Collects pickups until the train is in column 64, one column before the points.
        while (GameContext.runner.worldX > 90500) {
            paid += collect(c);
        }
        // Cleared so that only these two taps' sound bits are seen. The right-side tap leaves the
        // type-3 points alone and queues no 0x10. The left-side tap sets the high byte (0x103) and
        // queues 0x10.
        queued = 0;
        Fresh.tapPx(c, 1000, 1000);
        assertEquals(3, GameContext.track.getTile(1, 63));
        assertEquals(0, queued & 0x10);
        Fresh.tapPx(c, 100, 1000);
        assertEquals(0x103, GameContext.track.getTile(1, 63));
        assertEquals(0x10, queued & 0x10);
        // With the points set, the train passes the buffer in lane 0 and is still running at
        // worldX 80000.
        while (GameContext.runner.worldX > 80000) {
            paid += collect(c);
        }
        assertEquals(6, GameState.phaseState);
        assertEquals(0, GameContext.runner.laneIndex);
        assertTrue(paid >= 10);
        // Every coin a pickup tap added is still in the total.
        assertEquals(coins + paid, GameContext.games.getStepCount());
        assertTrue(GameState.autoPointsOn);
        assertEquals(0, GameState.countdownMode);
        assertTrue(GameState.countdownFrames > 0);

        // A bought AutoTrack: three quick taps on the train (past column 56, where world 0's first
        // game keeps its checkpoint hint active and the taps do not count).
        while (GameContext.runner.worldX > 76000) {
            drive(c);
        }
        // One reward level in hand and a cleared countdown, so the three taps can start the bought
        // countdown.
        GameContext.games.setRewardLevel(1);
        GameState.countdownFrames = 0;
        for (int tap = 0; tap < 3; tap++) {
            // A finger on the glass for a frame: the train sees the touch while it lasts.
            String x = "" + GameContext.runner.drawX * GameState.scale;
            Play.touch(c.get(), MotionEvent.ACTION_DOWN, x, "1850");
            Fresh.frames(c, 1);
            Play.touch(c.get(), MotionEvent.ACTION_UP, x, "1850");
            Fresh.frames(c, 2);
        }
        // The three taps use up the reward level and switch the countdown to mode 1, at between
        // 500 and 600 frames. It then falls by one a frame.
        assertEquals(0, GameContext.games.getRewardLevel());
        assertEquals(1, GameState.countdownMode);
        int left = GameState.countdownFrames;
        assertTrue(left > 500 && left < 600);
        Fresh.frames(c, 60);
        assertEquals(left - 60, GameState.countdownFrames);
    }

    @Test
    public void emergencyStopAvertedByATapOrTheTrainIsStopped() {
        ActivityController<MainActivity> c = start(1, true);
        // 1700 frames give the 27 s (1620 frames) window with room to spare.
        for (int f = 0; f < 1700 && !GameContext.hud.isActive(); f++) {
            drive(c);
        }
        assertTrue(GameContext.hud.isActive());
        // The event icon blinks, 8 frames on and 8 off.
        for (int f = 0; f < 16 && find(61) == null; f++) {
            Fresh.frames(c, 1);
        }
        assertNotNull(find(61));
        int coins = GameContext.games.getStepCount();
        // A tap at the top left ends the event and pays at least 150 coins.
        Fresh.tapPx(c, 100, 100);
        assertFalse(GameContext.hud.isActive());
        assertTrue(GameContext.games.getStepCount() >= coins + 150);
        for (int f = 0; f < 1200 && !GameContext.hud.isActive(); f++) {
            drive(c);
        }
        assertTrue(GameContext.hud.isActive());
        // The second event is left untapped. It stuns the train on exactly the 240th driven frame
        // (4 s) and switches to phase 10.
        for (int f = 0; f < 239; f++) {
            drive(c);
        }
        assertFalse(GameContext.runner.stunned);
        drive(c);
        assertTrue(GameContext.runner.stunned);
        assertEquals(10, GameState.phaseState);
        // Phase 10 gives way to 11 within 200 frames. After 30 more, a tap in the middle returns
        // the run to phase 6 within 60 frames, and the train moves again.
        for (int f = 0; f < 200 && GameState.phaseState == 10; f++) {
            drive(c);
        }
        assertEquals(11, GameState.phaseState);
        Fresh.frames(c, 30);
        Fresh.tapPx(c, 540, 1000);
        until(c, 4, 6, 60);
        float x = GameContext.runner.worldX;
        for (int f = 0; f < 60; f++) {
            drive(c);
        }
        assertEquals(6, GameState.phaseState);
        assertTrue(GameContext.runner.worldX < x - 100);
    }

    @Test
    public void pauseResumeQuitAndResumeFromTheTitle() {
        ActivityController<MainActivity> c = start(1);
        for (int f = 0; f < 300; f++) {
            drive(c);
        }
        // A hold after 300 frames pauses (phase 7), and worldX stays frozen for the next 30
        // frames.
        hold(c);
        assertEquals(7, GameState.phaseState);
        float x = GameContext.runner.worldX;
        Fresh.frames(c, 30);
        assertEquals(x, GameContext.runner.worldX, 0);
        assertNotNull(find(62));
        assertTrue(Fresh.drewText("volume 100"));
        java.util.List<LevelRenderer.Draw> panels = new java.util.ArrayList<>();
        // Panels with glyph 190 are collected in draw order; the second is the volume slider and
        // the fourth the sound toggle. A tap at 40 % of the slider's width sets volume 40. The
        // toggle goes to 0 and back to 40, so the level before muting is kept.
        for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
            if (d.id == 190) {
                panels.add(d);
            }
        }
        LevelRenderer.Draw slider = panels.get(1);
        LevelRenderer.Draw toggle = panels.get(3);
        Fresh.tapPx(c, slider.x + slider.w * 0.4F, slider.y + slider.h / 2);
        assertEquals(40, GameState.volumeLevel);
        Fresh.tapPx(c, toggle.x + toggle.w / 2, toggle.y + toggle.h / 2);
        assertEquals(0, GameState.volumeLevel);
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("sound off"));
        Fresh.tapPx(c, toggle.x + toggle.w / 2, toggle.y + toggle.h / 2);
        assertEquals(40, GameState.volumeLevel);
        assertEquals(7, GameState.phaseState);
        // Glyph 71 resumes the run (phase 6).
        tapOn(c, 71);
        assertEquals(6, GameState.phaseState);
        Fresh.frames(c, 10);
        assertTrue(GameContext.runner.worldX < x);

        hold(c);
        assertEquals(7, GameState.phaseState);
        x = GameContext.runner.worldX;
        // Glyph 72 saves the run and leaves. Its messages are drawn, and the title (screen 0,
        // phase 1) follows within 200 frames.
        tapOn(c, 72);
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("game saved"));
        assertTrue(Fresh.drewText("resume from title"));
        assertTrue(Fresh.drewText("screen using"));
        until(c, 0, 1, 200);
        Fresh.frames(c, 1);
        assertNotNull(find(14));
        assertTrue(Fresh.drewText("resuming saved game"));
        // The title draws glyph 14 with the resume text. Tapping it leads to the map, and the map
        // tap to phase 22 on level 10.
        tapOn(c, 14);
        Fresh.frames(c, 2);
        assertEquals(11, GameState.screenState);
        Fresh.tap(c, 800, 1400);
        Fresh.frames(c, 1);
        assertEquals(22, GameState.phaseState);
        assertEquals(10, GameState.levelInWorld);
        // 1100 is the distance level 10 starts from, as assertResumedAtTheBufferAhead counts it.
        assertResumedAtTheBufferAhead(x, 1100);
        x = GameContext.runner.worldX;
        until(c, 4, 5, 200);
        until(c, 4, 6, 100);
        Fresh.frames(c, 60);
        assertTrue(GameContext.runner.worldX < x - 500);
        // Resuming the run clears savedGame.
        assertFalse(GameState.savedGame);
    }

    @Test
    public void pauseIsRefusedOnPointsBeforeABufferAndAllowedElsewhere() {
        ActivityController<MainActivity> c = start(0);
        // A hold at the start pauses, and glyph 71 resumes.
        hold(c);
        assertEquals(7, GameState.phaseState);
        tapOn(c, 71);
        assertEquals(6, GameState.phaseState);
        // Level 0, lane 1, no taps: the train stands on the points of column 63, its buffer ahead.
        while (GameContext.runner.worldX > 89000) {
            Fresh.frames(c, 1);
        }
        queued = 0;
        hold(c);
        assertEquals(6, GameState.phaseState);
        // The refused pause keeps phase 6 and queues sound bit 0x400.
        assertEquals(0x400, queued & 0x400);
    }

    @Test
    public void savedRunRoundTripThroughANewProcess() {
        ActivityController<MainActivity> c = start(1);
        for (int f = 0; f < 300; f++) {
            drive(c);
        }
        hold(c);
        float x = GameContext.runner.worldX;
        float percent = GameContext.runner.progressPercent;
        tapOn(c, 72);
        until(c, 0, 1, 200);

        // Fresh.start without stopping the old activity. Statics are reset and the save is read
        // back from app data.
        c = Fresh.start();
        Fresh.frames(c, 1);
        tapOn(c, 14);
        assertEquals(1, GameContext.runner.mode);
        assertEquals(10, GameState.levelInWorld);
        Fresh.frames(c, 2);
        Fresh.tap(c, 800, 1400);
        Fresh.frames(c, 1);
        assertEquals(22, GameState.phaseState);
        // Below 15 %, so the rule of starting before the buffer ahead applies.
        assertTrue(percent < 15);
        assertResumedAtTheBufferAhead(x, 1100);
        until(c, 4, 6, 400);

        // The saved run is used up: a new process offers no resume.
        c = Fresh.start();
        Fresh.frames(c, 1);
        assertNull(find(14));
    }

    /** Saved at 16 % of level 5, where no buffer lies behind the train: the run goes on from where it was left. */
    @Test
    public void aSavedRunWithNoBufferBehindResumesWhereItWasLeft() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        GameState.levelInWorld = 5;
        // Writes a save directly. Position 61 × 1400 + 700 = 86100 is the middle of column 61 of
        // level 5.
        GameContext.hud.saveStateArray(MainActivity.getAppContext(), 1, 0, 0, 61 * 1400 + 700, 0);
        c = Fresh.start();
        GameState.random.setSeed(7);
        Fresh.frames(c, 1);
        tapOn(c, 14);
        Fresh.frames(c, 2);
        Fresh.tap(c, 800, 1400);
        Fresh.frames(c, 1);
        assertEquals(61 * 1400 + 700, GameContext.runner.worldX, 1);
        // The last analytics event records the failed buffer search.
        assertEquals("Couldn't find a Buffer", FlurryAgent.events.get(FlurryAgent.events.size() - 1).params.get("initPlayerSaveGame"));
        until(c, 4, 6, 400);
        Fresh.frames(c, 60);
        assertTrue(GameContext.runner.worldX < 61 * 1400);
    }

    @Test
    public void crashContinuesByCoinsThenByVideoThenNoneLeft() {
        // Train 0 without driving crashes into the level 0 buffer, then the continue offer (8/1)
        // draws the number 9 and glyph 51.
        ActivityController<MainActivity> c = start(0);
        until(c, 11, 1, 1200);
        float crash = GameContext.runner.worldX;
        until(c, 8, 1, 60);
        Fresh.frames(c, 1);
        assertTrue(numbers().containsValue("9"));
        assertNotNull(find(51));
        // Glyph 50 pays the continue in coins, leaving 550, and the train goes back over 1000
        // units behind the crash point.
        tapOn(c, 50);
        assertEquals(550, GameContext.games.getStepCount());
        assertEquals(4, GameState.screenState);
        until(c, 4, 6, 200);
        assertTrue(GameContext.runner.worldX > crash + 1000);

        until(c, 8, 1, 1200);
        Fresh.frames(c, 1);
        // On the second crash the coin continue is no longer drawn. A cached rewarded video lets
        // glyph 51 play it (screen 9), and the coins stay unchanged.
        assertNull(find(50));
        Appodeal.cache(c.get(), Appodeal.REWARDED_VIDEO);
        tapOn(c, 51);
        assertEquals(9, GameState.screenState);
        until(c, 4, 6, 300);
        assertEquals(1, GameState.videoContinues);
        assertEquals(550, GameContext.games.getStepCount());

        // The third crash, with no continue left, reaches phase 9 and then 21 within 2 frames.
        until(c, 4, 9, 1200);
        until(c, 4, 21, 2);
    }

    @Test
    public void continueByCoinsNeedsTheWholeCost() {
        ActivityController<MainActivity> c = start(0);
        // 149 coins is one short of the cost of 150, so only the video continue is drawn. With
        // exactly 150 the coin continue is drawn and leaves 0.
        GameContext.games.setStepCount(149);
        until(c, 8, 1, 1300);
        Fresh.frames(c, 1);
        assertNull(find(50));
        assertNotNull(find(51));
        Appodeal.cache(c.get(), Appodeal.REWARDED_VIDEO);
        tapOn(c, 51);
        until(c, 4, 6, 300);
        GameContext.games.setStepCount(150);
        until(c, 8, 1, 1200);
        Fresh.frames(c, 1);
        tapOn(c, 50);
        assertEquals(0, GameContext.games.getStepCount());
        assertEquals(4, GameState.screenState);
    }

    @Test
    public void levelCompleteRouletteDoubleCoinsNextMapAndEndOfWorld() {
        ActivityController<MainActivity> c = start(0);
        signIn(c);
        // The train is placed just before the station, at 4800 plus 3 % of the track length.
        GameContext.runner.worldX = 4800 + GameState.trackLength * 0.03F;
        until(c, 4, 13, 300);
        Fresh.frames(c, 1);
        assertNotNull(find(174));
        assertNotNull(find(175));
        until(c, 4, 15, 200);
        // The double-up offer after the roulette is a roll (AdScheduler.shouldOfferBonus): this one offers it.
        GameState.random.setSeed(7);
        assertEquals(1, GameState.levelInWorld);
        assertTrue(Games.unlocked.get("ann").contains(c.get().getString(R.string.achievement_game_start)));
        // The roulette pays one coin a frame from its first frame until the roll is paid.
        int coins = GameContext.games.getStepCount();
        int paid = 0;
        boolean done = false;
        while (GameState.phaseState == 15) {
            int before = GameContext.games.getStepCount();
            Fresh.frames(c, 1);
            int step = GameContext.games.getStepCount() - before;
            // Each frame pays 0 or 1 coin, and once a frame pays nothing no later frame pays. The
            // payment is one unbroken run totalling 150 to 245, in steps of 5.
            assertTrue(step == 0 || step == 1 && !done);
            done |= step == 0;
            paid += step;
        }
        assertEquals(coins + paid, GameContext.games.getStepCount());
        assertTrue(paid >= 150 && paid <= 245 && paid % 5 == 0);
        assertEquals(16, GameState.phaseState);
        Fresh.frames(c, 1);
        Appodeal.cache(c.get(), Appodeal.REWARDED_VIDEO);
        coins = GameContext.games.getStepCount();
        // With a video cached, glyph 253 pays the roulette amount a second time by phase 18. The
        // map follows.
        tapOn(c, 253);
        until(c, 4, 18, 300);
        int doubled = GameContext.games.getStepCount() - coins;
        assertTrue(doubled >= 150 && doubled <= 245 && doubled % 5 == 0);
        until(c, 11, 1, 200);

        // The last level of world 0.
        GameState.levelInWorld = 9;
        Fresh.tap(c, 800, 1400);
        until(c, 4, 6, 300);
        assertTrue(GameContext.runner.lastLevelOfWorld);
        finishLevel(c);
        assertEquals(20, GameState.phaseState);
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("new loco needed"));
        tapOn(c, 254);
        until(c, 0, 1, 120);
    }

    @Test
    public void gameOverRanksSubmitsSyncsAndTheMapReturnsToTheTitle() {
        ActivityController<MainActivity> c = start(0);
        signIn(c);
        // Drives to worldX 76000, then lets the train crash.
        while (GameContext.runner.worldX > 76000) {
            drive(c);
        }
        // The wreck of a train left of the middle flies off to the left.
        until(c, 4, 8, 1200);
        Fresh.frames(c, 1);
        // Glyph 292 is the wreck; its x falls over the next 10 frames.
        float wreck = find(292).x;
        Fresh.frames(c, 10);
        assertTrue(find(292).x < wreck);
        // The distance becomes the top high score and is submitted to the leaderboard for "ann".
        int distance = gameOver(c);
        assertEquals(distance, GameState.highScores[0]);
        assertEquals(Long.valueOf(distance), Games.scores.get("ann").get(c.get().getString(R.string.leaderboard_highest_score)));
        // A new best blinks, and the share button with it says "share this!".
        assertEquals("4/4", bestShown(c, distance));
        // The map tap returns to the title within 5 frames. The second game is left undriven and
        // ends shorter, so it sets no best: neither the best nor "share this!" is drawn.
        Fresh.tap(c, 800, 1400);
        until(c, 0, 1, 5);
        play(c, 0);
        int lower = gameOver(c);
        assertTrue(lower < distance);
        assertEquals("8/0", bestShown(c, distance));
    }

    /** Waits out the crash and the continue offer; the distance that the game-over map gets. */
    private static int gameOver(ActivityController<MainActivity> c) {
        until(c, 8, 1, 1200);
        // Lets the continue offer pass without a tap for 260 frames. The game is still on screen
        // 8, then reaches phase 21 within 20 frames.
        Fresh.frames(c, 260);
        assertEquals(8, GameState.screenState);
        until(c, 4, 21, 20);
        int distance = GameState.distance;
        until(c, 11, 1, 200);
        return distance;
    }

    /** Of 8 frames of the game-over map: those that draw the best distance / those that draw "share this!". */
    private static String bestShown(ActivityController<MainActivity> c, int best) {
        // Counts separately the frames that draw the best distance and the frames that draw "share
        // this!". "4/4" means each was drawn in half of the 8 frames.
        int number = 0;
        int share = 0;
        for (int f = 0; f < 8; f++) {
            Fresh.frames(c, 1);
            number += numbers().containsValue("" + best) ? 1 : 0;
            share += Fresh.drewText("sharethis") ? 1 : 0;
        }
        return number + "/" + share;
    }

    /** Takes the running level to its end (the train put just before its station), its roulette, and declines the double-up. */
    private static void finishLevel(ActivityController<MainActivity> c) {
        GameContext.runner.worldX = 4800 + GameState.trackLength * 0.03F;
        until(c, 4, 15, 500);
        while (GameState.phaseState == 15) {
            Fresh.frames(c, 1);
        }
        // Phase 16 is the double-up offer; glyph 277 declines it.
        if (GameState.phaseState == 16) {
            Fresh.frames(c, 1);
            tapOn(c, 277);
        }
    }

    /** Finishes the running level and goes on to the next level's map. */
    private static void endLevel(ActivityController<MainActivity> c) {
        finishLevel(c);
        until(c, 11, 1, 300);
        Fresh.frames(c, 1);
    }

    /** The level numbers on the map page (slots from the top) and the level slot (1-based) the train badge stands on. */
    private static String mapPage() {
        StringBuilder page = new StringBuilder();
        // Numbers above y 400 are skipped, so only the slot labels are kept. Slots use glyph 195
        // and the train badge glyphs 282..289. The badge belongs to the slot whose y is within 100
        // px of its own.
        numbers().forEach((y, n) -> page.append(y > 400 ? n + " " : ""));
        java.util.List<Float> slots = new java.util.ArrayList<>();
        LevelRenderer.Draw train = null;
        for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
            if (d.id == 195) {
                slots.add(d.y);
            } else if (d.id >= 282 && d.id <= 289) {
                train = d;
            }
        }
        for (int slot = 0; slot < slots.size(); slot++) {
            if (Math.abs(slots.get(slot) - train.y) < 100) {
                page.append("train ").append(train.id).append(" on ").append(slot + 1);
            }
        }
        return page.toString();
    }

    @Test
    public void theLevelsStationShowsItsNumberAndTheRunningTrainShakes() {
        ActivityController<MainActivity> c = start(1);
        Fresh.frames(c, 60);
        assertTrue(numbers().containsValue("11"));
        Set<Float> offsets = new HashSet<>();
        for (int f = 0; f < 32; f++) {
            Fresh.frames(c, 1);
            // Glyph 283's pixel x minus the train's pixel x. More than one distinct value over 32
            // frames means the drawing shakes.
            offsets.add(find(283).x - GameContext.runner.drawX * GameState.scale);
        }
        assertTrue(offsets.size() > 1);
    }

    @Test
    public void theMapAfterALevelShowsThePickedWorldsPage() {
        ActivityController<MainActivity> c = start(1);
        // Finishing level 10 of world 1 moves to level 11 and world index 2. The map still shows
        // world 1's page, levels 11 to 21, with the badge on slot 2.
        endLevel(c);
        assertEquals(11, GameState.levelInWorld);
        // The level end raises the difficulty; the page stays world 1's, with its train.
        assertEquals(2, GameState.worldIndex);
        assertEquals("11 12 13 14 15 16 17 18 19 20 21 train 283 on 2", mapPage());
        Fresh.tap(c, 800, 1400);
        until(c, 4, 6, 300);
        assertEquals(11, GameState.levelInWorld);
    }

    @Test
    public void aRunSavedInAWorldResumesThereAfterARestart() {
        ActivityController<MainActivity> c = start(1);
        endLevel(c);
        Fresh.tap(c, 800, 1400);
        until(c, 4, 6, 300);
        hold(c);
        tapOn(c, 72);
        until(c, 0, 1, 200);
        int coins = GameContext.games.getStepCount();

        // Here the old activity is stopped before the new process starts. The coin total survives
        // the restart, and the resumed save restores level 11, levelMax 19, world 2 and the same
        // map page.
        c = Fresh.restart(c);
        Fresh.frames(c, 1);
        assertEquals(coins, GameContext.games.getStepCount());
        tapOn(c, 14);
        Fresh.frames(c, 2);
        assertEquals(11, GameState.levelInWorld);
        assertEquals(19, GameState.levelMax);
        assertEquals(2, GameState.worldIndex);
        assertEquals("11 12 13 14 15 16 17 18 19 20 21 train 283 on 2", mapPage());
    }
}
