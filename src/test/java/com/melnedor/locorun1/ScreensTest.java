/*
 * Drives MainActivity under Robolectric through the Fresh helpers, tapping screen pixels or the
 * drawn position of a tile and advancing frames. It then checks the static GameState and
 * GameContext values, the drawn text, the started intents, the vibrator and the clipboard. The
 * private helpers build on each other: startLongHaul reaches a running level, playToGameOver
 * crashes it and waits out the continue offer, untilPhase waits on a screen and phase, and tapTile
 * finds where the last frame drew a tile. A further Fresh.start within a test brings the game up
 * anew, and the asserts after it check what was kept.
 */
package com.melnedor.locorun1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Title-side screens: options, shop, game info, tutorial, rate prompt, links, share, vibration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ScreensTest {

    /**
     * Expected data of the intent that the rate prompt's store answer starts: the market URI
     * normally, and the web page when the test lets only a browser resolve it.
     */
    private static final String MARKET = "market://details?id=com.melnedor.locorun1";
    private static final String STORE_WEB = "https://play.google.com/store/apps/details?id=com.melnedor.locorun1";

    /** A tap on the middle of the n-th last drawing of a tile (1 = the last), once a frame draws it. */
    private static void tapTile(ActivityController<MainActivity> c, int id, int fromEnd) {
        // Waits up to 8 frames for a frame that draws the tile; if none does, hits stays empty and
        // the get below throws, failing the test.
        List<LevelRenderer.Draw> hits = new ArrayList<>();
        for (int f = 0; f < 8 && hits.isEmpty(); f++) {
            for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
                if (d.id == id) {
                    hits.add(d);
                }
            }
            if (hits.isEmpty()) {
                Fresh.frames(c, 1);
            }
        }
        // Draws are kept in drawing order, so fromEnd 1 picks the last one: with three draws of
        // the tile it takes index 2.
        LevelRenderer.Draw hit = hits.get(hits.size() - fromEnd);
        Fresh.tapPx(c, hit.x + hit.w / 2, hit.y + hit.h / 2);
    }

    private static void back(ActivityController<MainActivity> c) {
        c.get().onBackPressed();
        Fresh.frames(c, 1);
    }

    private static void untilPhase(ActivityController<MainActivity> c, int screen, int phase) {
        // && binds before ||, so the loop waits while the screen differs or, for a phase of 0 or
        // more, while the phase differs; a negative phase accepts any. It gives up after 2000
        // frames, and only the screen is asserted.
        for (int f = 0; f < 2000 && (GameState.screenState != screen || phase >= 0 && GameState.phaseState != phase); f++) {
            Fresh.frames(c, 1);
        }
        assertEquals(screen, GameState.screenState);
    }

    /** Title, Long Haul, the first train, the level map, then the running level (phase 6). */
    private static ActivityController<MainActivity> startLongHaul() {
        // Each tap acts on the screen the one before it led to, so the order matters; the running
        // phase is not waited for here, and callers use untilPhase.
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        Fresh.tap(c, 800, 735);
        Fresh.tap(c, 800, 535);
        Fresh.frames(c, 2);
        Fresh.tap(c, 800, 1400);
        return c;
    }

    /** A running Long Haul level that crashes (forceStop), declines the continue offer and ends. */
    private static ActivityController<MainActivity> playToGameOver(ActivityController<MainActivity> c) {
        untilPhase(c, 4, 6);
        // Setting forceStop in the running phase makes the runner crash;
        // aCrashVibratesUnlessVibrationIsOff shows that it dies within one frame.
        GameState.forceStop = true;
        untilPhase(c, 8, -1);
        // Back declines the continue offer. The loop then runs up to 400 frames while screen 4 is
        // still current, and it ends at once if back has already left that screen.
        back(c);
        for (int f = 0; f < 400 && GameState.screenState == 4; f++) {
            Fresh.frames(c, 1);
        }
        return c;
    }

    private static Intent started(ActivityController<MainActivity> c) {
        // Pending work runs first so that a start made through the looper is recorded;
        // getNextStartedActivity consumes the intent, so each call returns the next one, or null.
        Fresh.idle();
        return shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    public void optionsSetSoundLanguageVibrationAndAreBackAfterARestart() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        Fresh.tapPx(c, 540, 1117);
        assertEquals(1, GameState.screenState);
        Fresh.tapPx(c, 500, 340);
        // The level maps to the sounds' volume as a fraction of 100: 40 gives 0.4 and 0 gives 0.0.
        assertEquals(40, GameState.volumeLevel);
        assertEquals(0.4F, GameContext.sounds.getVolume(), 0);
        Fresh.tapPx(c, 540, 480);
        assertEquals(0, GameState.volumeLevel);
        assertEquals(0.0F, GameContext.sounds.getVolume(), 0);
        // A second tap on the same spot restores 40 rather than a default, so the level from
        // before muting is remembered.
        Fresh.tapPx(c, 540, 480);
        assertEquals(40, GameState.volumeLevel);
        assertEquals(0.4F, GameContext.sounds.getVolume(), 0);
        assertEquals(3, GameState.language);
        Fresh.tapPx(c, 540, 665);
        assertEquals(4, GameState.language);
        assertTrue(GameState.languageLocked);
        Fresh.tapPx(c, 540, 807);
        assertEquals(1, GameState.vibrationOff);
        Fresh.tapPx(c, 70, 70);
        assertEquals(0, GameState.screenState);
        // Back on the title, the tap at 540, 965 draws text that must be in the newly picked
        // language.
        Fresh.tapPx(c, 540, 965);
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("tienda"));

        // A fresh start; the values below must be the ones picked above.
        Fresh.start();
        assertEquals(40, GameState.volumeLevel);
        assertEquals(0.4F, GameContext.sounds.getVolume(), 0);
        assertEquals(4, GameState.language);
        assertTrue(GameState.languageLocked);
        assertEquals(1, GameState.vibrationOff);
    }

    @Test
    public void shopSellsAnAutoTrackOnlyForAThousandCoins() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        Fresh.tapPx(c, 540, 965);
        assertEquals(3, GameState.phaseState);
        assertEquals(700, GameContext.games.getStepCount());
        assertEquals(4, GameContext.games.getRewardLevel());
        // The shop starts with 700 coins at reward level 4. A buy with 700 coins changes nothing,
        // and with exactly 1000 it takes all of them (1000 - 1000 = 0) and raises the level to 5.
        Fresh.tapPx(c, 540, 800);
        assertEquals(700, GameContext.games.getStepCount());
        assertEquals(4, GameContext.games.getRewardLevel());
        GameContext.games.setStepCount(1000);
        Fresh.tapPx(c, 540, 800);
        Fresh.frames(c, 1);
        assertEquals(0, GameContext.games.getStepCount());
        assertEquals(5, GameContext.games.getRewardLevel());
        assertTrue(Fresh.drewText("bought"));
        Fresh.tapPx(c, 70, 70);
        assertEquals(1, GameState.phaseState);
    }

    @Test
    public void gameInfoOpensFromTheTitleAndTheRunAndGoesBack() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        // Tile 188 opens screen 12 from the title and also during a run at phase 4; leaving it
        // restores both screen 4 and phase 4.
        tapTile(c, 188, 1);
        assertEquals(12, GameState.screenState);
        Fresh.frames(c, 2);
        assertTrue(Fresh.drewText("your balance"));
        assertTrue(Fresh.drewText("tap your train x3"));
        Fresh.tapPx(c, 70, 70);
        assertEquals(0, GameState.screenState);

        c = startLongHaul();
        untilPhase(c, 4, 4);
        tapTile(c, 188, 1);
        assertEquals(12, GameState.screenState);
        Fresh.frames(c, 2);
        Fresh.tapPx(c, 70, 70);
        assertEquals(4, GameState.screenState);
        assertEquals(4, GameState.phaseState);
    }

    /** Extras (no caller passes them in play) pick page 1 or 2 by the player's state; a tap goes on to page 3. */
    @Test
    public void gameInfoPageFollowsThePlayersState() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        GameState.lhGames = 5;
        GameContext.screen.showGameInfo(0, true, false);
        Fresh.frames(c, 2);
        assertTrue(Fresh.drewText("you have"));
        assertTrue(Fresh.drewText("available to use"));
        Fresh.tapPx(c, 540, 1500);
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("your balance"));

        // With these values the 1k offer needs at least 1000 coins: 1000 shows it and 999 does
        // not.
        GameState.statSs = 1;
        GameState.lhGames = 10;
        GameContext.games.setRewardLevel(0);
        GameContext.games.setStepCount(1000);
        GameContext.screen.showGameInfo(0, true, false);
        Fresh.frames(c, 2);
        assertTrue(Fresh.drewText("with 1k coins"));
        GameContext.games.setStepCount(999);
        GameContext.screen.showGameInfo(0, true, false);
        Fresh.frames(c, 2);
        assertFalse(Fresh.drewText("with 1k coins"));
    }

    @Test
    public void tutorialShowsTheHandSwitchesOnTapsAndLeaves() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        // As a run leaves it (LevelMap.resetStage then follows the train): the tutorial keeps its view.
        GameState.levelFinished = true;
        // With levelFinished set, the tap at 540, 810 opens screen 13.
        Fresh.tapPx(c, 540, 810);
        assertEquals(13, GameState.screenState);
        // Stage 1: the train in lane B, ahead the points of column 6 to lane A. The hand taps right
        // of the train (the points stay straight), then from its 82nd frame left (they are set).
        Fresh.frames(c, 20);
        // Tile (1, 6) reads 3 while the points are straight and 0x103 once they are set, so only
        // bit 0x100 differs. After 20 frames the hand has tapped only right; after 84 it has
        // passed its 82nd frame and tapped left.
        assertEquals(3, GameContext.track.getTile(1, 6));
        Fresh.frames(c, 64);
        assertEquals(0x103, GameContext.track.getTile(1, 6));
        // The player's own taps work the same way: a tap right of the train straightens the
        // points, and a tap left sets them.
        Fresh.tapPx(c, 900, 1000);
        assertEquals(3, GameContext.track.getTile(1, 6));
        Fresh.tapPx(c, 200, 1000);
        assertEquals(0x103, GameContext.track.getTile(1, 6));
        assertTrue(Fresh.drewText("left right of train"));
        // The tap at the top moves to stage 2, which scrolls the track to 2338.
        Fresh.tapPx(c, 540, 50);
        assertEquals(2338.0F, GameContext.track.scrollX, 0);
        // Stage 2: the train in lane A (x 186 px) at the level's end, the points of column 1 ahead.
        Fresh.tapPx(c, 600, 1000);
        assertEquals(0x102, GameContext.track.getTile(0, 1));
        Fresh.tapPx(c, 100, 1000);
        assertEquals(2, GameContext.track.getTile(0, 1));
        assertEquals(13, GameState.screenState);
        // Back goes from the tutorial to screen 12, and a second back goes to the title, screen 0.
        back(c);
        Fresh.frames(c, 2);
        assertEquals(12, GameState.screenState);
        back(c);
        assertEquals(0, GameState.screenState);
    }

    @Test
    public void ratePromptPaysTheFirstWinOpensTheStoreAndKeepsTheAnswer() {
        ActivityController<MainActivity> c = startLongHaul();
        // These values pass checkRatePrompt's thresholds (127 or 29 fail in the next test), so the
        // game over leads to screen 10.
        GameState.distance = 128;
        GameState.lhGames = 30;
        playToGameOver(c);
        assertEquals(10, GameState.screenState);
        // Coins count up from 700: they reach 705 after 151 frames and 1400, twice the start,
        // after 200 more.
        Fresh.frames(c, 151);
        assertEquals(705, GameContext.games.getStepCount());
        Fresh.frames(c, 200);
        assertEquals(1400, GameContext.games.getStepCount());
        untilPhase(c, 10, 2);
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("enjoying loco run"));
        // Tile 186 is tapped twice: the first answer leads to the store question, and the second
        // starts the store view intent.
        tapTile(c, 186, 1);
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("google play then"));
        tapTile(c, 186, 1);
        Intent store = started(c);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MARKET, store.getDataString());
        Fresh.frames(c, 3);
        assertEquals(6, GameState.phaseState);

        // The game is stopped while the store is in front: the answer was kept before it opened.
        c.pause().stop();
        Fresh.start();
        assertEquals(7, GameState.rateState);
        GameState.distance = 128;
        GameState.lhGames = 30;
        assertFalse(GameContext.screen.checkRatePrompt());
    }

    /** checkRatePrompt opens the prompt only when its rules hold. */
    @Test
    public void ratePromptRulesRemindAfterADayAndTheOtherAnswers() {
        ShadowSystemClock.advanceBy(Duration.ofDays(5));
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        // At statSs 0, distance 127 fails with 30 games and 128 fails with 29 games; with 17
        // games, a high score of 199 fails while 200 passes.
        GameState.distance = 127;
        GameState.lhGames = 30;
        assertFalse(GameContext.screen.checkRatePrompt());
        GameState.distance = 128;
        GameState.lhGames = 29;
        assertFalse(GameContext.screen.checkRatePrompt());
        GameState.lhGames = 17;
        GameState.highScores[0] = 199;
        assertFalse(GameContext.screen.checkRatePrompt());
        GameState.highScores[0] = 200;
        assertTrue(GameContext.screen.checkRatePrompt());
        // At statSs 1, purchaseSessions must reach 3: 2 fails with 30 games, and 3 passes with 20.
        GameState.statSs = 1;
        GameState.lhGames = 30;
        GameState.purchaseSessions = 2;
        assertFalse(GameContext.screen.checkRatePrompt());
        GameState.purchaseSessions = 3;
        GameState.lhGames = 20;
        assertTrue(GameContext.screen.checkRatePrompt());
        // rateState 21 blocks the prompt. rateState 3 with rateCounter 25 opens it, and a second
        // call right after returns false, so a passing check changes the state it reads.
        GameState.rateState = 21;
        assertFalse(GameContext.screen.checkRatePrompt());
        GameState.rateState = 3;
        GameState.rateCounter = 25;
        assertTrue(GameContext.screen.checkRatePrompt());
        assertFalse(GameContext.screen.checkRatePrompt());

        // "not really": the support page, then asked again only by rateState 3's counter.
        GameState.rateState = 0;
        GameState.statSs = 0;
        GameContext.games.markFirstWin(1);
        assertTrue(GameContext.screen.checkRatePrompt());
        untilPhase(c, 10, 2);
        Fresh.frames(c, 1);
        // Tile 185 is the other answer here: its page draws the support text, and tile 186 on that
        // page ends on screen 11 with rateState 3.
        tapTile(c, 185, 1);
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("support games example"));
        tapTile(c, 186, 1);
        assertEquals(11, GameState.screenState);
        assertEquals(3, GameState.rateState);

        // "remind": asked again a day later, also after a restart.
        GameState.rateState = 14;
        // A reminder day one before currentDay passes the check. The tap on tile 185 keeps
        // rateState 14, so the check fails on the same day even after a restart and passes after
        // one more day of clock.
        GameState.rateReminderDay = GameState.currentDay - 1;
        assertTrue(GameContext.screen.checkRatePrompt());
        untilPhase(c, 10, 5);
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("you asked to be reminded"));
        tapTile(c, 185, 1);
        assertEquals(11, GameState.screenState);
        Fresh.start();
        assertEquals(14, GameState.rateState);
        assertFalse(GameContext.screen.checkRatePrompt());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        c = Fresh.start();
        Fresh.frames(c, 1);
        assertTrue(GameContext.screen.checkRatePrompt());

        // Without a store app, "yes" opens the store's web page; the prompt waits for the return.
        untilPhase(c, 10, 5);
        Fresh.frames(c, 1);
        // checkActivities(true) makes startActivity fail for intents that nothing resolves, and
        // only the web page resolves, to the fake browser. The game therefore has to fall back
        // from the market URI to STORE_WEB.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(c.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB)), browser);
        tapTile(c, 186, 1);
        assertEquals(STORE_WEB, started(c).getDataString());
        Fresh.frames(c, 3);
        assertEquals(6, GameState.phaseState);
        // A pause and a resume stand for the return from the browser; one frame later the prompt
        // has moved on to screen 11.
        c.pause();
        c.resume();
        Fresh.frames(c, 1);
        assertEquals(11, GameState.screenState);
    }

    @Test
    public void linksOpenTheirPagesAndNoNetworkIsSaid() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        Fresh.tapPx(c, 540, 1117);
        // On screen 1 the tap at 540, 1374 opens the instructions for the current language; after
        // the language tap at 540, 665, the same tap opens a different page.
        Fresh.tapPx(c, 540, 1374);
        assertEquals("http://studio.example/loco-run/instructions-en", started(c).getDataString());
        Fresh.tapPx(c, 540, 665);
        Fresh.tapPx(c, 540, 1374);
        assertEquals("http://studio.example/loco-run/instructions-es", started(c).getDataString());
        Fresh.tapPx(c, 540, 1515);
        Intent privacy = started(c);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://studio.example/privacy-policies/loco-run-privacy-policy", privacy.getDataString());
        back(c);
        assertEquals(0, GameState.screenState);

        // Both networks are reported down, and cooldownDeadline is zeroed before the tap at 540,
        // 1441. That tap leads to screen 9 with the no-connection text, and the tap at 540, 900
        // returns to the title.
        Play.network(false);
        GameState.cooldownDeadline = 0;
        Fresh.frames(c, 1);
        Fresh.tapPx(c, 540, 1441);
        assertEquals(9, GameState.screenState);
        Fresh.frames(c, 2);
        assertTrue(Fresh.drewText("no internet connection"));
        Fresh.tapPx(c, 540, 900);
        assertEquals(0, GameState.screenState);
    }

    /**
     * Needs the Rgb565Bitmap shadow because the screenshot copies RGB_565 pixels, which the legacy
     * bitmap shadow does not.
     */
    @Test
    @Config(shadows = Rgb565Bitmap.class)
    public void shareSendsTheScreenshotAndTheScoreText() {
        ActivityController<MainActivity> c = playToGameOver(startLongHaul());
        assertEquals(11, GameState.screenState);
        Fresh.frames(c, 1);
        tapTile(c, 217, 1);
        // Tile 217 on screen 11 shares, and shareRequested is already cleared once the tap
        // returns.
        assertFalse(GameState.shareRequested);
        Intent chooser = started(c);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // %,d groups digits by the default locale, so a score of 12345 reads 12,345 in an English
        // locale.
        assertTrue(text.startsWith(String.format("I got Distance %,d in Loco Run!", GameState.highScores[0])));
        assertEquals("content://com.melnedor.locorun1.provider/shared_images/LocoRunScrShot2.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The JPEG is written to the cache dir and offered through the provider's content URI, and
        // the same text goes to the clipboard.
        assertTrue(new File(c.get().getCacheDir(), "LocoRunScrShot2.jpg").length() > 0);
        ClipboardManager clipboard = (ClipboardManager) c.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aCrashVibratesUnlessVibrationIsOff() {
        ActivityController<MainActivity> c = startLongHaul();
        Vibrator vibrator = (Vibrator) c.get().getSystemService(Context.VIBRATOR_SERVICE);
        untilPhase(c, 4, 6);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        GameState.forceStop = true;
        Fresh.frames(c, 1);
        assertTrue(GameContext.runner.dead);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        // reset clears the recorded duration, so the 0 below reflects only vibrateShort with
        // vibrationOff set to 1.
        ShadowVibrator.reset();
        GameState.vibrationOff = 1;
        GameContext.screen.vibrateShort();
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    /** The first start takes the phone's language; one the game lacks falls back to English. */
    @Test
    @Config(qualifiers = "ga-w360dp-h640dp-xxhdpi")
    public void languageDetectionFallsBackToEnglish() {
        Fresh.start();
        assertEquals(3, GameState.language);
        RuntimeEnvironment.setQualifiers("+be");
        // detectLanguage is called directly, so the changed locale is read without a new start.
        assertEquals(12, GameContext.screen.detectLanguage(MainActivity.getAppContext()));
    }

    /** The first start in Greece, an EU country, shows the ads and statistics notice until ok; later starts don't. */
    @Test
    @Config(qualifiers = "el-rGR-w360dp-h640dp-xxhdpi")
    public void theNoticeShowsAtTheFirstStartInGreece() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("this game shows ads and"));
        // The tap at 540, 1000 accepts the notice and gives phase 1; the second Fresh.start must
        // not draw the notice.
        Fresh.tapPx(c, 540, 1000);
        Fresh.frames(c, 1);
        assertEquals(1, GameState.phaseState);
        c = Fresh.start();
        Fresh.frames(c, 1);
        assertFalse(Fresh.drewText("this game shows ads and"));
    }
}
