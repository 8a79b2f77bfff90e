package com.melnedor.locorun1;

import android.content.Context;

import java.util.Locale;

/**
 * The menus: title (screen 0), options (1), train select (2) and track select (3). GameState's
 * phaseState is the title's sub-state: 0 enters it, 1 shows it, 2 asks "exit?", 3 is the shop,
 * 4 the first-run notice, 5 and 6 take the timed free bonus's video results, 15 is a return from
 * a game. Layout is in design units (1600 wide), drawn times GameState.scale.
 */
class MenuScreen {

    /** Panel tile behind a button, and the tile the title's resume button shows. */
    private static final int BUTTON_TILE = 190;
    private static final int RESUME_TILE = 14;
    private static final float TEXT = 65.0F;

    private int savedMode;
    private int boughtFrames;
    private int unmutedLevel = 100;

    void updateMainMenu(Context ctx) {
        if (GameState.pendingEnd) {
            // Back from a game: an interstitial when one is due, at the pace AdScheduler sets.
            GameState.pendingEnd = false;
            if (GameContext.ads.isAttemptDue()) {
                GameContext.ads.resetFlags();
                GameContext.ads.rescheduleAd();
            }
            GameState.phaseState = 0;
        }
        if (GameState.phaseState == 0 || GameState.phaseState == 15) {
            GameState.gameMode = 0;
            savedMode = GameContext.hud.loadSavedState(ctx);
            GameContext.hud.recalcTimeTotal();
            GameState.phaseState = 1;
            if (GameContext.screen.isEuropeanCountry(ctx) && GameContext.hud.consumeGdprPrompt(ctx)) {
                GameState.phaseState = 4;
            }
        }
        draw();
        GameContext.hud.drawScoreHeader();
        switch (GameState.phaseState) {
            case 2:
                drawExitDialog();
                break;
            case 3:
                drawShop(ctx);
                break;
            case 4:
                drawNotice();
                break;
            case 5:
                takeBonusResult(false);
                break;
            case 6:
                takeBonusResult(true);
                break;
            default:
                drawTitle(ctx);
                break;
        }
        GameState.backKeyPressed = false;
    }

    private void drawTitle(Context ctx) {
        if (button(1, "long haul", 650.0F)) {
            GameState.screenState = 2;
        } else if (button(2, "time challenge", 880.0F)) {
            GameState.screenState = 3;
        } else if (button(3, "tutorial", 1110.0F)) {
            // The tutorial shows the end of a level after lane B (TrackGenerator's segments A and B): level 0's,
            // at the view startTutorial sets (a run leaves levelFinished set, and LevelMap.resetStage follows the train).
            GameState.levelInWorld = 0;
            GameContext.trackGenerator.buildLevel();
            GameState.levelFinished = false;
            GameContext.screen.startTutorial(0, true);
        } else if (button(4, GameContext.hud.getLocalizedText(32), 1340.0F)) {
            boughtFrames = 0;
            GameState.phaseState = 3;
        } else if (button(0, "options", 1570.0F)) {
            GameState.screenState = 1;
        } else if (savedMode != 0 && resumeButton(1800.0F)) {
            resumeSavedGame(ctx);
        } else if (bonusButton(2050.0F)) {
            GameContext.screen.startRewardedVideo(0, 5, 0);
        } else if (GameState.backKeyPressed) {
            GameState.phaseState = 2;
        }
        GameContext.hud.drawButton(0, GameState.screenWidth - 150.0F * GameState.scale, 2350.0F * GameState.scale);
    }

    /** The quit page promised this: the saved Long Haul run goes on from where it was left. */
    private void resumeSavedGame(Context ctx) {
        GameContext.hud.restoreState();
        // As a new game in this world sets them, with the difficulty raised once per level done.
        int world = GameContext.runner.mode;
        GameState.levelMax = world < 5 ? 10 * world + 9 : Integer.MAX_VALUE;
        GameState.worldIndex = Math.min(9, world + GameState.levelInWorld - 10 * world);
        GameContext.hud.saveBlankState(ctx);
        savedMode = 0;
        GameState.savedGame = true;
        GameState.phaseTime = System.currentTimeMillis();
        startGame(0);
    }

    private boolean resumeButton(float y) {
        GameContext.renderer.setTileCoordPacked(RESUME_TILE);
        float w = GameState.scaleW * 1.9F;
        float h = GameState.scaleH * 1.9F;
        float x = GameState.screenWidth / 2 - w / 2;
        GameContext.renderer.addTile(RESUME_TILE, x, y * GameState.scale, w, h, false, false);
        text(GameContext.hud.getLocalizedText(5), y * GameState.scale + h + 20.0F * GameState.scale);
        return tapped(x, y * GameState.scale, w, h);
    }

    /** The timed free bonus: offered once the cooldown is over, else the time left is shown. */
    private boolean bonusButton(float y) {
        if (!GameContext.ads.isCooldownOver()) {
            int left = GameContext.ads.getRemainingTime();
            text(String.format(Locale.ROOT, "free coins in %d:%02d", left >> 16, (left & 0xFFFF) % 60), y * GameState.scale);
            return false;
        }
        GameContext.ads.markOffered();
        return button(0, "free coins!", y);
    }

    /**
     * After a bonus video, whose end cleared the bonus state (resetCooldownWindow): the offer and the answers
     * are marked again, once, before the result is logged. A granted first reward moves the
     * cooldown on and offers the double.
     */
    private void takeBonusResult(boolean doubled) {
        if (GameState.bonusState == 0) {
            GameContext.ads.markOffered();
            if (doubled) {
                GameContext.ads.markAccepted();
            } else if (GameScreen.adResult == 1) {
                GameContext.ads.advanceCooldown();
            }
        }
        if (GameScreen.adResult == 1 && !doubled) {
            text(GameContext.hud.getLocalizedText(88), 900.0F * GameState.scale);
            if (button(0, GameContext.hud.getLocalizedText(74), 1100.0F)) {
                GameContext.screen.startRewardedVideo(0, 6, 1);
                return;
            }
            if (!button(0, "no", 1330.0F) && !GameState.backKeyPressed) {
                return;
            }
        } else if (GameScreen.adResult == 1) {
            GameContext.ads.markDoubled();
        }
        GameContext.ads.logBonusResult();
        GameScreen.adResult = 0;
        GameState.phaseState = 1;
    }

    private void drawExitDialog() {
        GameContext.screen.drawDialog();
        text(GameContext.hud.getLocalizedText(89), GameState.screenHeight / 2 - 250.0F * GameState.scale);
        if (button(0, GameContext.hud.getLocalizedText(74), GameState.screenHeight / GameState.scale / 2 - 60.0F)) {
            MainActivity.instance.finish();
        } else if (button(0, "no", GameState.screenHeight / GameState.scale / 2 + 170.0F) || GameState.backKeyPressed) {
            GameState.phaseState = 1;
        }
    }

    /** One AutoTrack for 1000 coins; with fewer coins nothing is taken. */
    private void drawShop(Context ctx) {
        GameContext.screen.drawBackButton();
        text(GameContext.hud.getLocalizedText(32), 300.0F * GameState.scale, 100.0F);
        text(GameContext.hud.getLocalizedText(44), 550.0F * GameState.scale);
        text(GameContext.hud.getLocalizedText(45), 650.0F * GameState.scale);
        text(GameContext.hud.getLocalizedText(38) + " " + GameContext.games.getStepCount(), 800.0F * GameState.scale);
        text(GameContext.hud.getLocalizedText(41) + " " + GameContext.games.getRewardLevel() + " "
                + GameContext.hud.getLocalizedText(42), 900.0F * GameState.scale);
        if (boughtFrames > 0) {
            boughtFrames--;
            text(GameContext.hud.getLocalizedText(33), 1300.0F * GameState.scale);
        } else if (button(0, GameContext.hud.getLocalizedText(32) + " 1000", 1100.0F)) {
            if (GameContext.games.getStepCount() >= 1000) {
                GameContext.games.setStepCount(GameContext.games.getStepCount() - 1000);
                GameContext.games.setRewardLevel(GameContext.games.getRewardLevel() + 1);
                GameState.statSs++;
                GameContext.games.save(ctx);
                GameContext.hud.saveAll(ctx);
                boughtFrames = 90;
            } else {
                GameContext.sounds.playDeny();
            }
        }
        if (GameState.backTapped || GameState.backKeyPressed) {
            GameState.backTapped = false;
            GameState.phaseState = 1;
        }
    }

    private void drawNotice() {
        GameContext.screen.drawDialog();
        text("this game shows ads and", GameState.screenHeight / 2 - 250.0F * GameState.scale, 50.0F);
        text("logs anonymous statistics", GameState.screenHeight / 2 - 170.0F * GameState.scale, 50.0F);
        if (button(0, "ok", GameState.screenHeight / GameState.scale / 2) || GameState.backKeyPressed) {
            GameState.phaseState = 1;
        }
    }

    void updateOptionsMenu(Context ctx) {
        draw();
        GameContext.screen.drawBackButton();
        text("options", 250.0F * GameState.scale, 100.0F);
        drawVolumeSlider(300.0F * GameState.scale, 450.0F * GameState.scale);
        drawSoundToggle(300.0F * GameState.scale, 650.0F * GameState.scale);
        if (button(0, "language " + GameScreen.languageCodes[GameState.language], 900.0F)) {
            GameState.language = (GameState.language + 1) % 19;
            GameState.languageLocked = true;
        } else if (button(0, GameState.vibrationOff != 0 ? "vibration off" : "vibration on", 1110.0F)) {
            GameState.vibrationOff = GameState.statSv = GameState.vibrationOff != 0 ? 0 : 1;
        } else if (button(0, GameContext.games.isSignedIn() ? "sign out" : "sign in", 1320.0F)) {
            if (GameContext.games.isSignedIn()) {
                GameContext.games.signOutAndNotify();
            } else {
                MainActivity.instance.runOnUiThread(GameContext.games::openSignIn);
            }
        } else if (button(0, "leaderboards", 1530.0F)) {
            MainActivity.instance.runOnUiThread(GameContext.games::showLeaderboards);
        } else if (button(0, "achievements", 1740.0F)) {
            MainActivity.instance.runOnUiThread(GameContext.games::showAchievements);
        } else if (button(0, "instructions", 1950.0F)) {
            GameContext.screen.openInstructions(GameState.language);
        } else if (button(0, "privacy policy", 2160.0F)) {
            GameContext.screen.openPrivacyPolicy();
        } else if (GameState.backTapped || GameState.backKeyPressed) {
            GameContext.hud.saveAll(ctx);
            backToTitle();
        }
    }

    /** Long Haul: train m plays world m, levels 10m to 10m + 9. */
    void updateTrainSelect(Context ctx) {
        draw();
        GameContext.screen.drawBackButton();
        text("choose your train", 250.0F * GameState.scale, 80.0F);
        for (int m = 0; m < 8; m++) {
            if (button(0, "train " + (m + 1) + "  levels " + (10 * m + 1) + "-" + (10 * m + 10), 450.0F + 230.0F * m)) {
                GameContext.runner.mode = m;
                GameState.savedGame = false;
                startGame(0);
                return;
            }
        }
        backToTitle();
    }

    /** Game mode 0 is Long Haul, 1 Time Challenge; each game starts with one continue of each kind. */
    private void startGame(int mode) {
        GameState.boughtContinues = GameState.videoContinues = 0;
        GameState.gameMode = mode;
        if (mode == 0) {
            GameContext.game.initLongHaul(false);
        } else {
            GameContext.game.initTrackChallenge();
        }
        GameState.screenState = GameState.startMode;
    }

    /** Time Challenge: track i with its best time. */
    void updateLevelSelect(Context ctx) {
        draw();
        GameContext.screen.drawBackButton();
        text("choose a track", 250.0F * GameState.scale, 80.0F);
        for (int i = 0; i < 8; i++) {
            if (button(0, String.format(Locale.ROOT, "track %d  %d:%02d.%02d", i + 1, GameState.bestMinutes[i], GameState.bestSeconds[i],
                    Math.round(GameState.bestFractions[i] * 100.0F)), 450.0F + 230.0F * i)) {
                GameState.trackIndex = i;
                startGame(1);
                return;
            }
        }
        text(String.format(Locale.ROOT, "%s %d:%02d", GameContext.hud.getLocalizedText(97), GameState.totalMinutes,
                GameState.totalSeconds), 2350.0F * GameState.scale);
        backToTitle();
    }

    private void backToTitle() {
        if (GameState.backTapped || GameState.backKeyPressed) {
            GameState.backTapped = GameState.backKeyPressed = false;
            GameState.screenState = 0;
            GameState.phaseState = 1;
        }
    }

    /** The title backdrop. */
    void draw() {
        GameContext.track.drawBackground();
    }

    void prepare() {
    }

    void reset() {
    }

    void setAnimated(boolean animated) {
    }

    /** Leaves the level map for the title, ending the game; the tap and back key that did it are used up. */
    void returnToMenu(Context ctx, boolean fromGame) {
        GameState.screenState = 0;
        GameState.phaseState = 0;
        GameState.pendingEnd = fromGame;
        GameState.screenTapped = false;
        GameState.backKeyPressed = false;
    }

    /** Ends a game: the title takes over, and the caller marks the game as ended (pendingEnd). */
    void startNewGame(Context ctx, boolean longHaul) {
        GameState.screenState = 0;
        GameState.phaseState = 15;
        GameState.savedGame = false;
    }

    /** Volume in steps of 20 % (the tone levels SoundManager has); true when a tap changed it. */
    boolean drawVolumeSlider(float x, float y) {
        float w = 1000.0F * GameState.scale;
        float h = 120.0F * GameState.scale;
        GameContext.renderer.addTile(BUTTON_TILE, x, y, w, h, false, false);
        GameContext.renderer.addTile(BUTTON_TILE, x, y, w * GameState.volumeLevel / 100.0F, h, false, false);
        GameContext.hud.drawText("volume " + GameState.volumeLevel, x + 20.0F * GameState.scale, y + 25.0F * GameState.scale,
                TEXT * GameState.scale, TEXT * GameState.scale);
        if (!tapped(x, y, w, h)) {
            return false;
        }
        int level = Math.round((GameState.tapX - x) / w * 5.0F) * 20;
        if (level == GameState.volumeLevel) {
            return false;
        }
        setVolume(level);
        return true;
    }

    /** Sound on or off: off sets the volume to 0, on brings back the level it had. */
    void drawSoundToggle(float x, float y) {
        float w = 1000.0F * GameState.scale;
        float h = 120.0F * GameState.scale;
        GameContext.renderer.addTile(BUTTON_TILE, x, y, w, h, false, GameState.volumeLevel == 0);
        GameContext.hud.drawText(GameState.volumeLevel == 0 ? "sound off" : "sound on", x + 20.0F * GameState.scale,
                y + 25.0F * GameState.scale, TEXT * GameState.scale, TEXT * GameState.scale);
        if (tapped(x, y, w, h)) {
            if (GameState.volumeLevel != 0) {
                unmutedLevel = GameState.volumeLevel;
                setVolume(0);
            } else {
                setVolume(unmutedLevel);
            }
        }
    }

    private void setVolume(int level) {
        GameState.volumeLevel = GameState.statSo = level;
        GameContext.sounds.resetVolume();
    }

    /** A pulsing panel with a label, 1000 by 170 units centred at design height y. */
    private boolean button(int pulse, String label, float y) {
        float w = 1000.0F * GameState.scale;
        float h = 170.0F * GameState.scale;
        float x = GameState.screenWidth / 2 - w / 2;
        GameContext.screen.drawPulsingTile(pulse, BUTTON_TILE, x, y * GameState.scale, w, h);
        text(label, y * GameState.scale + (h - TEXT * GameState.scale) / 2);
        return tapped(x, y * GameState.scale, w, h);
    }

    private boolean tapped(float x, float y, float w, float h) {
        if (!GameContext.hud.isTapIn(x, y, w, h)) {
            return false;
        }
        GameState.screenTapped = false;
        GameContext.sounds.playClick();
        return true;
    }

    private void text(String s, float y) {
        text(s, y, TEXT);
    }

    private void text(String s, float y, float size) {
        float px = size * GameState.scale;
        GameContext.hud.drawText(s, GameState.screenWidth / 2 - s.length() * px / 2, y, px, px);
    }
}
