/*
 * Runs the overlay screens layered on the menu and the game: the continue offer, the rewarded
 * video flow, the rate prompt, the level map, the game info pages and the tutorial, plus the
 * store, instruction, privacy and share launchers. Entry methods such as showContinueOffer,
 * startRewardedVideo, showLevelMap, showGameInfo and startTutorial save their return targets in
 * fields, then set GameState.screenState and phaseState. The matching update method draws each
 * frame and puts those saved targets back when the screen closes. The offer, video and map screens
 * hand control to each other through rewardTarget, rewardFallback and rewardAmount, and report
 * back through the static adResult and pendingOutcome. Drawing repeats one pattern:
 * setTileCoordScaled picks a tile, the code scales the shared GameState.spriteWidth and
 * spriteHeight, and passes them to addTile, so each scale factor applies to whatever those fields
 * hold after the last tile call.
 */
package com.melnedor.locorun1;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Locale;

/**
 * Runs the overlay screens: continue offer, rewarded video, rate prompt, level map, game info and
 * tutorial. update() dispatches on GameState.screenState, and most states advance
 * GameState.phaseState once per frame. Only the open and share helpers block the calling thread.
 */
class GameScreen {

    /**
     * Left edge of the dialog most recently drawn by any of the drawDialog variants. Each variant
     * overwrites it, so it describes only the last dialog drawn on this frame.
     */
    static float dialogLeft;
    /**
     * Height of the dialog most recently drawn, written by every drawDialog variant in the same
     * call that draws the tile.
     */
    static float dialogHeight;
    /**
     * Static so that updateContinueOffer can read the video outcome in its phase 2, after
     * updateRewardedVideo returns control to screenState 8.
     */
    static int adResult;
    /**
     * Result of the continue offer. showContinueOffer resets it to 0. It becomes 1 when the player
     * continues, by a granted video or by buying, and 2 when the offer is declined, times out or
     * the video gives nothing while buying is no longer possible.
     */
    static int pendingOutcome = 0;
    /**
     * Upper-cased language code taken from the configuration locale by detectLanguage, for example
     * "EN" or "ZH"; the language switch there reads it.
     */
    static String languageName;
    /**
     * Language and country of Locale.getDefault joined by an underscore, for example "zh_CN";
     * detectLanguage uses it to tell the two Chinese entries apart.
     */
    static String localeTag;
    /**
     * These are per-language tables, each 20 entries long and indexed by GameState.language
     * in the order detectLanguage returns: 0 is ZH_S, 3 EN, 17 ZH_T and 18 RO. Entry 19 repeats
     * English. Adding a language means extending every table at the same position.
     */
    static String[] languageCodes = {"ZH_S", "CS", "DE", "EN", "ES", "FR", "EL", "IT", "JA", "KO", "PL", "PT", "RU", "TH", "IN", "VI", "AR", "ZH_T", "RO", "EN"};
    /**
     * Each entry of localeLayoutB is the matching entry here plus one, for example 18 and 19 at
     * index 0 and 45 and 46 at index 18; keep that pairing when a language is added. Entry 19
     * equals entry 3 in this table, localeLayoutB, localeOffsets and localeImageIds, but differs
     * from it in localeScales, localeShifts and localeTextScales.
     */
    static int[] localeLayoutA = {18, 22, 28, 24, 49, 26, 30, 35, 37, 39, 41, 43, 47, 51, 32, 53, 16, 20, 45, 24};
    static int[] localeLayoutB = {19, 23, 29, 25, 50, 27, 31, 36, 38, 40, 42, 44, 48, 52, 33, 54, 17, 21, 46, 25};
    static int[] localeOffsets = {0, -8, -8, 0, 0, 0, 0, -8, -7, -7, -2, -2, 0, -18, 5, 5, -7, 0, 9, 0};
    static float[] localeScales = {2.5f, 3.5f, 3.5f, 3.5f, 3.5f, 3.5f, 3.5f, 3.5f, 3.5f, 3.4f, 3.5f, 3.5f, 3.4f, 3.45f, 3.15f, 3.2f, 3.55f, 2.5f, 3.35f, 3.0f};
    static int[] localeShifts = {44, 0, 5, 34, 0, 0, 0, 4, 18, 0, 0, 0, 0, 2, 43, 41, 7, 44, 45, 0};
    static float[] localeTextScales = {2.26f, 2.6f, 2.44f, 3.4f, 2.55f, 2.42f, 2.6f, 2.6f, 2.45f, 2.27f, 2.61f, 2.6f, 2.7f, 2.6f, 2.97f, 2.8f, 2.7f, 2.26f, 2.7f, 2.0f};
    static int[] localeImageIds = {56, 58, 59, 60, 61, 62, 63, 65, 66, 67, 68, 69, 71, 72, 64, 73, 55, 57, 70, 60};

    /**
     * Mirror flag for the slot marker sprite, taken by drawSlots from bit 16 of the sprite id and
     * passed by drawSlotMarker to addTile.
     */
    private boolean spriteFlipped;
    /**
     * Pattern index of the slot last reported by checkSlotReached, or -1 for none. Only higher
     * indexes are accepted, so each slot fires at most once until beginRun or resetSelectedIndex
     * sets it back to -1.
     */
    private int selectedIndex;
    /**
     * Highest pattern index reached. drawSlots begins two entries after it, so markers already
     * passed are not drawn; -1 means all are drawn.
     */
    private int selectedSlot;
    /**
     * Game info page: 0 picks a page, 1 and 2 are message pages, 3 is the animated demo. Any other
     * value draws nothing.
     */
    private int screenMode;
    /**
     * screenState restored when the game info screen or the tutorial closes.
     */
    private int returnState;
    /**
     * Demo counter on info page 3. It steps by 2 each frame and wraps to 0 at 398, so one loop
     * lasts 199 frames.
     */
    private int animFrame;
    /**
     * Completed demo loops; on every fourth loop (loopCount & 3 == 0) the late taps add an extra
     * sound flag.
     */
    private int loopCount;
    private boolean showExtras;
    /**
     * How far the demo train has moved up on page 3. It grows by 14 units per frame from animFrame
     * 96 and resets to 0 when the loop wraps.
     */
    private float scrollOffset;
    /**
     * Tutorial stage: 0 and 1 are the first demo, 2 the second, 3 closes the tutorial.
     */
    private int tutorialStage;
    private boolean tutorialFromMenu;
    /**
     * Frame of the hint-hand animation, 0 to 63, or -1 while the hand is hidden. setTouchTarget
     * restarts it at 0.
     */
    private int shakeFrames;
    /**
     * Screen position of the hint hand, set by setTouchTarget and used as its draw and rotation
     * point.
     */
    private float touchX;
    private float touchY;
    /**
     * Screen x that divides the left and right steering zones in the tutorial. The hint hand's
     * simulated tap compares touchX against it.
     */
    private float splitX;
    /**
     * Hand angle held from hint frame 33 onward, so the hand stays still for the rest of the
     * 64-frame animation.
     */
    private int cachedAngle;
    /**
     * Country code of the first configured locale, stored by isEuropeanCountry on each call.
     */
    String countryCode;
    /**
     * screenState the video flow returns to; startRewardedVideo sets it and every exit of
     * updateRewardedVideo applies it.
     */
    private int videoReturnScreen;
    private int videoReturnSubState;
    /**
     * Frame counter for the video wait. Phase 1 gives up after 420 frames, and phase 2 forces
     * videoFinished after 240.
     */
    private int frameTimer;
    /**
     * Wall-clock time in milliseconds, refreshed each frame in phase 1 and on entering phase 2.
     * The elapsed play time logged for videoResult 2 is measured from it.
     */
    private long timestamp;
    /**
     * screenState the continue offer hands over to when it ends, whatever the outcome;
     * rewardFallback is the phaseState that goes with it.
     */
    private int rewardTarget;
    private int rewardFallback;
    /**
     * Value passed through the offer into the video flow. updateOverlay picks the background from
     * it (0 and 1 menu, 3 and 4 game), and the offer shows an extra message when it is 3.
     */
    private int rewardAmount;
    /**
     * Frames left in the continue offer. The number shown is countdown / 30, so 270 shows 9 on the
     * first frame and 8 from the second frame on.
     */
    private int countdown;
    /**
     * Last number shown by the countdown. A tick plays whenever countdown / 30 differs from it.
     */
    private int lastTier;
    /**
     * Bonus still to be paid during the first-win celebration, taken from ads.getWinBonus and
     * counted down 5 per frame.
     */
    private int bonusCounter;
    /**
     * Celebration length in frames for the first-win prompt. Fireworks launch only while it is
     * above 120, and the question page follows once it drops below 0.
     */
    private int rateTimer;
    /**
     * True once the share button has been used or is not wanted; while true the share button is
     * neither drawn nor tested for taps.
     */
    private boolean finished;
    /**
     * Whether the level map draws a back button and, in map mode 0, lets it return to the menu.
     */
    private boolean showBackButton;
    /**
     * Level map mode set by showLevelMap: 0 is the ordinary map, 1 returns to the menu on a tap, 2
     * leads into the continue offer.
     */
    private int adMode;
    /**
     * Level number of the first entry on the map page: 1, 11, 21, 31, 41 or 51, or a later start
     * of the form 10k + 1 from level 61 on.
     */
    private int levelOffset;
    /**
     * Track scroll saved by showLevelMap. drawMainScreen overwrites the scroll, and restoreScroll
     * puts this value back.
     */
    private float savedScroll;
    /**
     * Tile of the slot marker for this frame with the mirror bit removed; drawSlots sets it and
     * drawSlotMarker draws it.
     */
    private int currentSprite;

    /**
     * Its order matches languageCodes position by position, so a language index selects the
     * matching page. openInstructions replaces any index outside 0 to 18 with 3.
     */
    private String[] instructionUrls = {
        "http://studio.example/loco-run/instructions-zh",      // index 0: Chinese
        "http://studio.example/loco-run/instructions-cs",      // index 1: Czech
        "http://studio.example/loco-run/instructions-de",      // index 2: German
        "http://studio.example/loco-run/instructions-en",      // index 3: English (default)
        "http://studio.example/loco-run/instructions-es",      // index 4: Spanish
        "http://studio.example/loco-run/instructions-fr",      // index 5: French
        "http://studio.example/loco-run/instructions-el",      // index 6: Greek
        "http://studio.example/loco-run/instructions-it",      // index 7: Italian
        "http://studio.example/loco-run/instructions-ja",      // index 8: Japanese
        "http://studio.example/loco-run/instructions-ko",      // index 9: Korean
        "http://studio.example/loco-run/instructions-pl",      // index 10: Polish
        "http://studio.example/loco-run/instructions-pt",      // index 11: Portuguese
        "http://studio.example/loco-run/instructions-ru",      // index 12: Russian
        "http://studio.example/loco-run/instructions-th",      // index 13: Thai
        "http://studio.example/loco-run/instructions-id",      // index 14: Indonesian
        "http://studio.example/loco-run/instructions-vn",      // index 15: Vietnamese
        "http://studio.example/loco-run/instructions-ar",      // index 16: Arabic
        "http://studio.example/loco-run/instructions-zh-tw",   // index 17: Chinese Traditional
        "http://studio.example/loco-run/instructions-ro",      // index 18: Romanian
        "http://studio.example/loco-run/instructions-en"       // index 19: English
    };

    /**
     * Horizontal track scroll for the map, default -120. drawMainScreen scales it by the size
     * factor on every class except 4 and copies it to the track.
     */
    private float scrollLeft = -120.0f;
    /**
     * These layout constants are assigned once in the constructor. Of them, only marginXB is read
     * again, by drawMainScreen.
     */
    private final float baseWidthB;
    private final float baseHeightB;
    private final float columnXB;
    private final float marginXB;
    private final float cellWidthB;
    /**
     * Used as the vertical start of the map rows, since it feeds the y argument of drawLevelNumber
     * and the y of the badge and slot markers; each later level sits one rowSpacingB lower.
     */
    private float rowStartXB;
    /**
     * Vertical step between consecutive level numbers on the map, 184 design units scaled by the
     * size factor.
     */
    private float rowSpacingB;

    /**
     * Slot table of (row, percent) pairs ending with -1. Row 4 holds two slots at 14 and 83
     * percent, and row 9 holds three at 25, 50 and 75. Rows must not decrease along the table,
     * because beginRun and checkSlotReached stop scanning at the first row greater than the
     * current one.
     */
    private int[] patternA = {
        0, 35, 1, 85, 2, 70, 3, 33, 4, 14, 4, 83,
        5, 72, 6, 50, 7, 40, 8, 15, 9, 25, 9, 50, 9, 75, -1
    };
    /**
     * Same pair format as patternA: rows 0, 0 and 1 at 14, 50 and 10 percent.
     */
    private int[] patternB = {0, 14, 0, 50, 1, 10, -1};
    /**
     * Eight slot tables, one per block of ten levels, chosen by getPattern. All eight entries are
     * patternA.
     */
    private int[][] patterns = {patternA, patternA, patternA, patternA, patternA, patternA, patternA, patternA};
    /**
     * Read through getAvatarId with GameState.language, so it needs the same 20 entries
     * as the per-language tables above.
     */
    private int[] avatarIds = {
        78, 80, 81, 82, 82, 83, 84, 86, 87, 88,
        89, 82, 91, 92, 85, 93, 77, 79, 90, 82
    };
    /**
     * Ten flags read and written by index through getFlag and setFlag and cleared by resetFlags;
     * an index outside 0 to 9 throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] unlockedFlags = {false, false, false, false, false, false, false, false, false, false};
    /**
     * Ten labels returned by index through getCodeLabel; entry 6 is empty.
     */
    private String[] codeLabels = {"IN", "LH", "TC", "AM", "MP", "CL", "", "TS", "UW", "MPS"};

    /**
     * The context argument is not used. rowStartXB starts at 337.5 + 120 = 457.5, which equals
     * marginXB 107.5 plus 230 plus 120; size class 4 keeps this value because drawMainScreen does
     * not recompute it there.
     */
    GameScreen(Context context) {
        baseWidthB = 275.0F;
        baseHeightB = 215.0F;
        columnXB = 137.5F;
        marginXB = 107.5F;
        cellWidthB = 181.5F;
        rowStartXB = 337.5F - -120.0F;
        rowSpacingB = 184.0F;
    }

    /**
     * Draws the level map page: the best distance, the share button, an optional bottom button,
     * eleven level numbers in a zigzag, the slot markers, the train badge and, once sharing is
     * requested, the share image over everything.
     */
    private void drawMainScreen() {
        // sizeFactor shrinks the layout on small size classes (0 and 1 to 0.843, 2 to 0.895, 3 to
        // 0.932) and grows it on class 5 (1.125). Class 4 and unknown classes keep 1.0.
        int sizeClass = GameState.screenSizeClass;
        float sizeFactor = 1.0F;
        switch (sizeClass) {
            case 0:
            case 1:
                sizeFactor = 0.843F;
                break;
            case 2:
                sizeFactor = 0.895F;
                break;
            case 3:
                sizeFactor = 0.932F;
                break;
            case 4:
            default:
                break;
            case 5:
                sizeFactor = 1.125F;
        }

        // Each branch moves the first row by its own offset and adds back the negative scrollLeft.
        // For class 3: scrollLeft = -111.84 and rowStartXB = 107.5 + 205.04 + 111.84 = 424.38,
        // with rowSpacingB 171.488. Class 4 and unknown classes skip this block and keep the
        // values already stored.
        if (sizeClass < 4) {
            if (sizeClass == 3) {
                this.scrollLeft = -120.0F * sizeFactor;
                this.rowStartXB = this.marginXB + 220.0F * sizeFactor - this.scrollLeft;
                this.rowSpacingB = 184.0F * sizeFactor;
            } else if (sizeClass == 2) {
                this.scrollLeft = -120.0F * sizeFactor;
                this.rowStartXB = this.marginXB + 218.0F * sizeFactor - this.scrollLeft;
                this.rowSpacingB = 184.0F * sizeFactor;
            } else {
                this.scrollLeft = -120.0F * sizeFactor;
                this.rowStartXB = this.marginXB + 190.0F * sizeFactor - this.scrollLeft;
                this.rowSpacingB = 184.0F * sizeFactor;
            }
        } else if (sizeClass == 5) {
            this.scrollLeft = -120.0F * sizeFactor;
            this.rowStartXB = this.marginXB + 247.0F * sizeFactor - this.scrollLeft;
            this.rowSpacingB = 184.0F * sizeFactor;
        }

        // The track scroll is moved to the map layout; restoreScroll later puts back the value
        // showLevelMap saved.
        GameContext.track.scrollX = this.scrollLeft;
        boolean highlighted = this.drawHighScore(sizeFactor, true);
        GameContext.renderer.setTileCoordScaled(217);
        // Share button at 1.9 times its tile, at x 1320 design units, with its top 1.6 button
        // heights above the bottom edge (its own height plus 0.6 of it).
        float shareWidth = GameState.spriteWidth * 1.9F;
        GameState.spriteWidth = shareWidth;
        float shareHeight = GameState.spriteHeight * 1.9F;
        GameState.spriteHeight = shareHeight;
        float shareX = GameState.scale * 1320.0F;
        float shareY = GameState.screenHeight - shareHeight - shareHeight * 0.6F;
        // finished becomes true after one tap, so the button is neither drawn nor tappable again
        // until showLevelMap clears the flag.
        if (!this.finished) {
            // While a new best blinks, the share button blinks with it
            if (!highlighted || (GameState.frameCounter & 4) == 4) {
                GameContext.renderer.addTile(217, shareX, shareY, shareWidth, shareHeight, false, false);
                float textSize = GameState.scale * 42.0F;
                if (highlighted) {
                    // The caption is centred as if 11 characters wide, the length of "share
                    // this!", and the second word starts 5.2 text sizes to the right.
                    float textX = shareX + shareWidth / 2.0F - 11.0F * textSize / 2.0F;
                    float textY = shareY + shareHeight + 6.0F;
                    float textHeight = textSize * 1.3F;
                    GameContext.hud.drawText("share", textX, textY, textSize, textHeight);
                    GameContext.hud.drawText("this!", 5.2F * textSize + textX, textY, textSize, textHeight);
                }
            }

            // The hit area is twice the button in each direction and centred on it, starting half
            // a width to the left and half a height above.
            if (GameContext.hud.isTapIn(shareX - shareWidth / 2.0F, shareY - shareHeight / 2.0F, shareWidth * 2.0F, shareHeight * 2.0F)) {
                // A tap sets shareRequested, which makes the end of this method draw the full
                // share image. The second drawHighScore call, with blinking off, draws the number
                // on this frame whatever the blink phase.
                this.finished = true;
                GameContext.sounds.playClick();
                GameState.screenTapped = false;
                GameState.promptAllowed = false;
                GameState.shareRequested = true;
                this.drawHighScore(sizeFactor, false);
            }
        }

        // adMode 2 draws no bottom button. Mode 1 uses tile 196, and mode 0 uses tile 277.
        int mode = this.adMode;
        if (mode != 2) {
            int buttonTile;
            if (mode == 1) {
                buttonTile = 196;
            } else {
                buttonTile = 277;
            }
            GameContext.renderer.setTileCoordScaled(buttonTile);
            // While the share button is still shown, the bottom button moves 140 design units left
            // so the two do not overlap in the centre.
            float shift = !this.finished ? GameState.scale * 140.0F : 0.0F;
            float buttonWidth = GameState.spriteWidth *= 1.9F;
            float buttonHeight = GameState.spriteHeight * 1.9F;
            GameState.spriteHeight = buttonHeight;
            float buttonX = GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F - shift;
            float buttonY = GameState.screenHeight - buttonHeight - 0.6F * buttonHeight * sizeFactor;
            GameContext.renderer.addTile(buttonTile, buttonX, buttonY, buttonWidth, buttonHeight, false, false);
        }

        // Each of the five rows draws a pair: the left number at x 181.5, then the right one at x
        // 1418.5, one rowSpacingB lower. Row 4 adds an eleventh at the left, two spacings below
        // its pair. With levelOffset 21 the numbers run 21 to 30 in pairs, then 31.
        for (int row = 0; row < 5; row++) {
            int pairIndex = row * 2;
            float scale = GameState.scale;
            float rowF = row;
            this.drawLevelNumber(this.levelOffset + pairIndex, scale * 181.5F, (this.rowStartXB + this.rowSpacingB * 2.0F * rowF) * scale + scale * 107.5F);
            scale = GameState.scale;
            float spacing = this.rowSpacingB;
            this.drawLevelNumber(this.levelOffset + (pairIndex + 1), 1418.5F * scale, (this.rowStartXB + spacing + rowF * (spacing * 2.0F)) * scale + scale * 107.5F);
            if (row == 4) {
                scale = GameState.scale;
                float lastRow = 5;
                this.drawLevelNumber(this.levelOffset + 10, 181.5F * scale, (this.rowStartXB + this.rowSpacingB * 2.0F * lastRow) * scale + scale * 107.5F);
                // Pages starting below 51 draw string 11 under the last number, 165 units below it
                // scaled by sizeFactor.
                if (this.levelOffset < 51) {
                    float textSize = GameState.scale * 42.0F;
                    int lang = GameState.language;
                    // Languages 4 and 7 centre that text at 890 design units instead of 910.
                    int textX = lang != 4 && lang != 7 ? 910 : 890;
                    String text = UiRenderer.getString(11);
                    float textScale = GameState.scale;
                    GameContext.hud.drawTextCentered(text, textX * textScale, (this.rowStartXB + lastRow * (this.rowSpacingB * 2.0F) + 165.0F * sizeFactor) * textScale, textSize, textSize * 1.3F);
                }
                row = 5;
            }
        }

        this.drawSlots();
        // Outside a run this is the fraction of the current level, taken from distance: 237
        // gives 0.37.
        float levelFraction = GameState.distance % 100 / 100.0F;
        // During a run the runner turns currentDistance into the fraction of the current level;
        // outside a run the stored distance is used.
        float trainProgress = GameState.runActive ? GameContext.runner.computeFraction(GameState.currentDistance) : levelFraction;
        // The level argument is the position on this page: levelInWorld 23 on the page starting at
        // 21 gives 3.
        this.drawBadge(GameContext.runner.mode, GameState.levelInWorld + 1 - this.levelOffset, trainProgress, 319.0F, 1301.0F, this.rowStartXB + 107.5F - 30.0F, this.rowSpacingB + 0.0F);
        // Full-screen share image. fit rescales the tile so its width becomes 1350 design units (a
        // 450-unit-wide tile gets fit 3), then the image is centred both ways.
        if (GameState.shareRequested) {
            GameContext.renderer.setTileCoordScaled(271);
            float fit = 1350.0F / (GameState.spriteWidth / GameState.scale);
            GameState.spriteWidth *= fit;
            GameState.spriteHeight *= fit;
            GameContext.renderer.addTile(271, GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F, GameState.screenHeight / 2 - GameState.spriteHeight / 2.0F, GameState.spriteWidth, GameState.spriteHeight, false, false);
        }
    }

    /**
     * Smaller variant of drawDialog (1.7 by 1.6) used on the map. It keeps the same dialogLeft
     * and dialogHeight meaning and resets closeTapped each frame, with a 128-unit close square.
     */
    private float drawDialogTop() {
        float closeSize = GameState.scale * 80.0F * 1.6F;
        GameContext.renderer.setTileCoordScaled(320);
        GameState.spriteWidth *= 1.7F;
        GameState.spriteHeight *= 1.6F;
        float left = dialogLeft = GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F;
        float top = GameState.screenHeight / 2 - GameState.spriteHeight / 2.0F;
        GameContext.renderer.addTile(63, left, top, GameState.spriteWidth, dialogHeight = GameState.spriteHeight, false, false);
        GameState.closeTapped = false;
        if (GameContext.hud.isTapIn(dialogLeft + GameState.spriteWidth - closeSize, top, closeSize, closeSize)) {
            GameState.closeTapped = true;
        }

        return top;
    }

    /**
     * Draws a level number centred on x: a backing tile, 20 pixels wider from 100 on, then digits
     * at 0.8 of a digit tile. digitX is 1.5 digit widths left of x, and digitPosition is the slot
     * of the units digit. 7 lands in slot 1, 42 in slots 0.5 and 1.5, and 123 in slots 0, 1 and 2,
     * so each group is centred on x.
     */
    private void drawLevelNumber(int level, float x, float y) {
        GameContext.renderer.setTileCoordScaled(195);
        if (level >= 100) {
            GameState.spriteWidth += 20.0F;
        }

        GameState.spriteWidth *= 1.0F;
        float tileHeight = GameState.spriteHeight *= 1.0F;
        float tileWidth = GameState.spriteWidth;
        float digitPosition = 2.0F;
        GameContext.renderer.addTile(195, x - tileWidth / 2.0F, y, tileWidth, GameState.spriteHeight, false, false);
        GameContext.renderer.setTileCoordScaled(157);
        GameState.spriteWidth *= 0.8F;
        GameState.spriteHeight *= 0.8F;
        float digitX = (float) (x - GameState.spriteWidth * 1.5);
        // Digits are centred vertically inside the backing tile, using its height saved before the
        // digit scaling.
        float digitY = y + (tileHeight / 2.0F - GameState.spriteHeight / 2.0F);
        if (level < 10) {
            digitPosition = 1.0F;
        } else if (level >= 10 && level <= 99) {
            digitPosition = 1.5F;
        }

        // Digits are drawn right to left
        while (level > 0) {
            float digitWidth = GameState.spriteWidth;
            GameContext.hud.drawNumberWithSeparator(level % 10, digitX + digitPosition * digitWidth, digitY, digitWidth, GameState.spriteHeight, false);
            level /= 10;
            digitPosition -= 1.0F;
        }
    }

    /**
     * Returns true only when allowBlink is set and lastResult is 1. shift moves the number left
     * by one digit width below 1000, by half a width up to 9999, and not at all from 10000.
     */
    private boolean drawHighScore(float sizeFactor, boolean allowBlink) {
        GameContext.renderer.setTileCoordScaled(157);
        GameState.spriteWidth *= 0.95F;
        GameState.spriteHeight *= 0.95F;
        boolean blinking = false;
        if (GameState.lastResult == 1) {
            blinking = true;
        }

        if (!allowBlink) {
            blinking = false;
        }

        float shift = GameState.spriteWidth * 1.0F;
        if (GameState.highScores[0] >= 1000) {
            shift = GameState.spriteWidth * 0.5F;
        }

        if (GameState.highScores[0] >= 10000) {
            shift = GameState.spriteWidth * 0.0F;
        }

        // While blinking, bit 2 of frameCounter hides the number on frames 0 to 3 of every 8 and
        // shows it on frames 4 to 7.
        if (!blinking || (GameState.frameCounter & 4) == 4) {
            float scale = GameState.scale;
            // The number is drawn at x 1260 design units minus shift, and at y 240 scaled by
            // sizeFactor, so it follows the map's size class.
            GameContext.hud.drawNumberWithSeparator(GameState.highScores[0], 1260.0F * scale - shift, scale * 240.0F * sizeFactor, GameState.spriteWidth, GameState.spriteHeight, false);
        }

        return blinking;
    }

    /**
     * Draws tile 282 at 2.6 times its size, centred horizontally on x with its top edge at y,
     * unrotated (angle 0 about x, y).
     */
    private void drawTutorialTrain(float x, float y) {
        GameContext.renderer.setTileCoordScaled(282);
        GameState.spriteWidth *= 2.6F;
        GameState.spriteHeight *= 2.6F;
        GameContext.renderer.addRotatedTile(282, x - GameState.spriteWidth / 2.0F, y, GameState.spriteWidth, GameState.spriteHeight, 0, x, y, false, false);
    }

    private void drawTutorialText() {
        float textSize = GameState.scale * 77.0F;
        float lineSpacing = GameState.scale * 110.0F;
        int lang = GameState.language;
        if (lang != 4 && lang != 11 && lang != 7) {
            if (lang == 5) {
                textSize = GameState.scale * 68.0F;
            }
        } else {
            textSize = GameState.scale * 61.0F;
        }

        float top = GameState.screenHeight * 0.3F;
        String line = UiRenderer.getString(47);
        GameContext.hud.drawText(line, GameState.screenWidth / 2 - line.length() * textSize / 2.0F, GameState.scale * 30.0F + top + 0.0F * lineSpacing, textSize, textSize);
        line = UiRenderer.getString(48);
        GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, GameState.scale * 30.0F + top + 1.0F * lineSpacing, textSize, textSize);
        line = UiRenderer.getString(49);
        GameContext.hud.drawText(line, GameState.screenWidth / 2 - line.length() * textSize / 2.0F, GameState.scale * 30.0F + top + lineSpacing * 2.0F, textSize, textSize);
        line = UiRenderer.getString(50);
        GameContext.hud.drawText(line, GameState.screenWidth / 2 - line.length() * textSize / 2.0F, top + GameState.scale * 30.0F + lineSpacing * 3.0F, textSize, textSize);
    }

    /**
     * Draws the language-specific sprite from avatarIds at 3.9 times size, top centre. A tap
     * anywhere in the full-width band of its height sets backTapped, which updateTutorial treats
     * as the signal to move to the next stage.
     */
    private void drawTitleText() {
        GameContext.renderer.setTileCoordPacked(GameContext.screen.getAvatarId());
        GameState.spriteWidth *= 3.9F;
        GameState.spriteHeight *= 3.9F;
        GameContext.renderer.addSpriteQuad(GameContext.screen.getAvatarId(), GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F, 0.0F, GameState.spriteWidth, GameState.spriteHeight, false, false);
        GameState.backTapped = GameContext.hud.isTapIn(0.0F, 0.0F, GameState.screenWidth, GameState.spriteHeight);
    }

    /**
     * Draws what sits behind an overlay: the running game, or, when gameMode is 0, the menu plus
     * the level map.
     */
    private void drawUnderlay() {
        // Set every frame the underlay is drawn; updateContinueOffer clears it on each of its
        // exits.
        GameState.overlayActive = true;
        if (GameState.gameMode != 0) {
            GameContext.game.draw();
        } else {
            GameContext.menu.draw();
            this.drawMainScreen();
        }
    }

    /**
     * Chooses the background for the video flow from rewardAmount. 0 and 1 draw the menu unless
     * paused, 3 and 4 always draw the game, and 2 or any other value draws nothing. The message
     * pages pass paused as true, so with amounts 0 or 1 this call draws nothing there.
     */
    private void updateOverlay(boolean paused) {
        switch (this.rewardAmount) {
            case 0:
                if (!paused) {
                    GameContext.menu.draw();
                }
                break;
            case 1:
                if (!paused) {
                    GameContext.menu.draw();
                }
                break;
            case 2:
            default:
                break;
            case 3:
                GameContext.game.draw();
                break;
            case 4:
                GameContext.game.draw();
        }
    }

    /**
     * One pattern per block of ten levels, repeating every eight blocks: levelInWorld 57 gives 5 %
     * 8 = 5, and 83 gives 8 % 8 = 0.
     */
    private int[] getPattern() {
        int patternIndex = GameState.levelInWorld / 10 % 8;
        return this.patterns[patternIndex];
    }

    /**
     * The Configuration.getLocales call exists from API 24 on, and detectLanguage calls this only
     * after checking that version. It returns the first locale in the user's list.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getLocaleFromList(Configuration config) {
        return config.getLocales().get(0);
    }

    /**
     * Older Configuration.locale field, read by detectLanguage below API 24.
     */
    private static Locale getLocaleLegacy(Configuration config) {
        return config.locale;
    }

    /**
     * Only on the map (gameMode 0): puts back the scroll saved by showLevelMap, which
     * drawMainScreen overwrote, then resumes the run.
     */
    void restoreScroll() {
        if (GameState.gameMode == 0) {
            GameContext.track.scrollX = this.savedScroll;
            GameContext.menu.reset();
            GameContext.game.loadLevelTexture();
        }
    }

    /**
     * True when any network whose type name is WIFI or MOBILE, compared ignoring case, is
     * connected. Other types do not count, and an empty list gives false. updateRewardedVideo uses
     * it to tell no ad fill from no internet.
     */
    private boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        boolean wifiOnline = false;
        boolean mobileOnline = false;
        for (NetworkInfo network : info) {
            if (network.getTypeName().equalsIgnoreCase("WIFI") && network.isConnected()) {
                wifiOnline = true;
            }
            if (network.getTypeName().equalsIgnoreCase("MOBILE") && network.isConnected()) {
                mobileOnline = true;
            }
        }
        return wifiOnline || mobileOnline;
    }

    /**
     * Moves the hint hand to (x, y) and restarts its 64-frame animation. updateTapAnimation steers
     * the tutorial train once the hand reaches frame 16.
     */
    private void setTouchTarget(float x, float y) {
        this.shakeFrames = 0;
        this.touchX = x;
        this.touchY = y;
    }

    /**
     * Opens the first-win rate prompt in screenState 10, phase 1. The sound flags are replaced,
     * not added to. A 340-frame celebration is armed with the ads win bonus to pay out, and it
     * starts only after 150 frames of delay. Today is stamped as the reminder day, so rateState 14
     * can ask again one day later.
     */
    private void startRatePrompt() {
        GameState.backKeyPressed = false;
        GameState.screenTapped = false;
        SoundManager.pendingFlags = 16384;
        this.rateTimer = 340;
        this.bonusCounter = GameContext.ads.getWinBonus();
        GameState.ratePromptType = 0;
        GameState.ratePromptDelay = 150;
        GameState.rateReminderDay = GameState.currentDay;
        FlurryAgent.logEvent("Rate_FirstWin");
        GameState.screenState = 10;
        GameState.phaseState = 1;
        // Rate mode 1 switches to type 1 with a 20-frame delay, and phase 1 then skips the
        // celebration and goes straight to the question. Every other mode keeps type 0 and adds
        // sound flag 2048.
        if (GameContext.games.getRateMode() == 1) {
            GameState.ratePromptType = 1;
            GameState.ratePromptDelay = 20;
        } else {
            SoundManager.pendingFlags |= 2048;
        }

        GameContext.entities.reset();
    }

    /**
     * Opens the reminder variant: type 2, starting straight at phase 5, the three-button page with
     * strings 69 to 71. The 20-frame delay set here is read only in phase 1, which this path
     * skips.
     */
    private void startRateReminder() {
        GameState.backKeyPressed = false;
        GameState.screenTapped = false;
        SoundManager.pendingFlags = 16384;
        GameState.ratePromptType = 2;
        GameState.ratePromptDelay = 20;
        GameState.rateReminderDay = GameState.currentDay;
        FlurryAgent.logEvent("Rate_RemindWin");
        GameState.screenState = 10;
        GameState.phaseState = 5;
        GameContext.entities.reset();
    }

    /**
     * Replaces the system clipboard's primary clip with text as plain text under the label "Copied
     * Text"; share calls it so the message can be pasted by hand.
     */
    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Any nonzero vibrationOff suppresses vibration. API 26 and later use a one-shot effect at
     * default amplitude, and older versions use the duration-only call.
     */
    private void vibrate(long milliseconds) {
        if (GameState.vibrationOff != 0) {
            return;
        }
        if (MainActivity.instance.getSystemService("vibrator") != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((Vibrator) MainActivity.instance.getSystemService("vibrator")).vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                ((Vibrator) MainActivity.instance.getSystemService("vibrator")).vibrate(milliseconds);
            }
        }
    }

    /**
     * screenMode 0 picks a page. Without extras it picks 3. Otherwise it picks 1 when nothing was
     * purchased and lhGames is a multiple of 5, or else 2 when no points were bought, at least
     * 1000 steps are held and lhGames is a multiple of 10. A multiple of 10 is also a multiple
     * of 5, so with no purchases page 1 wins.
     */
    private void updateInfoScreen(Context context) {
        // Page selection runs on one frame and draws nothing; the chosen page draws from the next
        // frame on.
        switch (this.screenMode) {
            case 0:
                if (!this.showExtras) {
                    this.screenMode = 3;
                } else if (GameState.statSs == 0 && GameState.lhGames % 5 == 0) {
                    this.screenMode = 1;
                } else if (GameContext.games.getRewardLevel() == 0 && GameContext.games.getStepCount() >= 1000 && GameState.lhGames % 10 == 0) {
                    this.screenMode = 2;
                }
                break;
            case 1: {
                // Pages 1 and 2 share the dialog, back button, title (string 40) and blinking
                // button (string 46). They differ in their message lines and per-language text
                // sizes.
                float top = GameContext.screen.drawDialog();
                GameContext.screen.drawBackButton();
                float titleSize = GameState.scale * 70.0F;
                float line1Size = GameState.scale * 60.0F;
                float line2Size = GameState.scale * 60.0F;
                int lang = GameState.language;
                if (lang == 2) {
                    titleSize = GameState.scale * 70.0F;
                    line1Size = GameState.scale * 60.0F;
                    line2Size = GameState.scale * 60.0F;
                } else if (lang == 7) {
                    titleSize = GameState.scale * 70.0F;
                    line1Size = GameState.scale * 45.0F;
                    line2Size = GameState.scale * 60.0F;
                } else if (lang == 11) {
                    titleSize = GameState.scale * 70.0F;
                    line1Size = GameState.scale * 60.0F;
                    line2Size = GameState.scale * 60.0F;
                } else if (lang == 4) {
                    titleSize = GameState.scale * 70.0F;
                    line1Size = GameState.scale * 60.0F;
                    line2Size = GameState.scale * 60.0F;
                } else if (lang == 5) {
                    titleSize = GameState.scale * 70.0F;
                    line1Size = GameState.scale * 60.0F;
                    line2Size = GameState.scale * 60.0F;
                }

                String title = UiRenderer.getString(40);
                GameContext.hud.drawTextCentered(title, GameState.screenWidth / 2 - title.length() * titleSize / 2.0F, top + GameState.scale * 300.0F, titleSize, titleSize);
                String linePrefix = UiRenderer.getString(41);
                String lineSuffix = UiRenderer.getString(42);
                // The first line is prefix, a counter two characters wide, then suffix, and its
                // start x centres all of them together. With a 10-character prefix, an 8-character
                // suffix and 60-unit text, 20 characters give a start 600 units left of centre.
                float lineX = GameState.screenWidth / 2 - (linePrefix.length() + lineSuffix.length() + 2) * line1Size / 2.0F;
                float lineY = GameState.scale * 600.0F + top;
                GameContext.hud.drawTextCentered(linePrefix, lineX, lineY, line1Size, line1Size);
                GameContext.renderer.setTileCoordScaled(78);
                GameState.spriteWidth *= 1.2F;
                GameState.spriteHeight *= 1.2F;
                // The reward-level counter sits right after the prefix and is raised 16 units so
                // it lines up with the text.
                GameContext.hud.drawCountGreen(GameContext.games.getRewardLevel(), lineX + linePrefix.length() * line1Size, lineY - GameState.scale * 16.0F, GameState.spriteWidth, GameState.spriteHeight);
                GameContext.hud.drawTextCentered(lineSuffix, lineX + (linePrefix.length() + 2) * line1Size, top + GameState.scale * 600.0F, line1Size, line1Size);
                String line2 = UiRenderer.getString(43);
                GameContext.hud.drawTextCentered(line2, GameState.screenWidth / 2 - (line2.length() - 2) * line2Size / 2.0F, top + GameState.scale * 800.0F, line2Size, line2Size);
                String buttonText = UiRenderer.getString(46);
                float buttonTextSize = GameState.scale * 55.0F;
                float buttonX = GameState.screenWidth / 2 - (buttonText.length() + 2) * buttonTextSize / 2.0F;
                float buttonY = top + GameState.scale * 1000.0F;
                float buttonWidth = buttonTextSize * (buttonText.length() + 2);
                float buttonHeight = buttonTextSize * 3.0F;
                // (frameCounter & 0x78) equals 120 only when bits 3 to 6 are all set, which is 8
                // of every 128 frames, so the button vanishes briefly once per 128-frame cycle.
                if ((GameState.frameCounter & 0x78) != 120) {
                    GameContext.renderer.addTile(185, buttonX, buttonY, buttonWidth, buttonHeight, false, false);
                    // The text starts one text size in from the left and top. The button is two
                    // sizes wider than the text and three sizes tall, so the text sits centred.
                    float padding = buttonTextSize / 1.0F;
                    GameContext.hud.drawText(buttonText, buttonX + padding, buttonY + padding, buttonTextSize, buttonTextSize);
                }

                // The exit flags are tested first, so on a frame with an exit flag and
                // screenTapped both set the screen closes instead of moving on to page 3.
                if (!GameState.backTapped && !GameState.closeTapped && !GameState.backKeyPressed) {
                    if (GameState.screenTapped) {
                        GameState.backTapped = false;
                        GameState.backKeyPressed = false;
                        GameState.screenTapped = false;
                        GameContext.sounds.playClick();
                        GameState.eventParams.clear();
                        GameState.eventParams.put("Inst", "BoughtAPs HOW 1");
                        FlurryAgent.logEvent("Options_GameInfo", GameState.eventParams);
                        this.screenMode = 3;
                    }
                } else {
                    GameState.closeTapped = false;
                    GameState.backTapped = false;
                    GameState.backKeyPressed = false;
                    GameState.screenTapped = false;
                    GameContext.sounds.playClick();
                    GameState.screenState = this.returnState;
                }
                break;
            }
            // Same layout as page 1, but both message lines are plain strings 44 and 45, with no
            // counter, and each language has its own sizes.
            case 2: {
                float top = GameContext.screen.drawDialog();
                GameContext.screen.drawBackButton();
                float titleSize = GameState.scale * 70.0F;
                float line1Size = GameState.scale * 60.0F;
                float line2Size = GameState.scale * 60.0F;
                int lang = GameState.language;
                if (lang == 2) {
                    titleSize = GameState.scale * 70.0F;
                    line1Size = GameState.scale * 58.0F;
                    line2Size = 58.0F * GameState.scale;
                } else if (lang == 7) {
                    titleSize = GameState.scale * 70.0F;
                    line1Size = GameState.scale * 52.0F;
                    line2Size = GameState.scale * 55.0F;
                } else if (lang == 11) {
                    titleSize = GameState.scale * 70.0F;
                    line1Size = GameState.scale * 50.0F;
                    line2Size = 53.0F * GameState.scale;
                } else if (lang == 4) {
                    titleSize = GameState.scale * 70.0F;
                    line1Size = GameState.scale * 54.0F;
                    line2Size = GameState.scale * 55.0F;
                } else if (lang == 5) {
                    titleSize = GameState.scale * 70.0F;
                    line1Size = GameState.scale * 47.0F;
                    line2Size = 53.0F * GameState.scale;
                }

                String title = UiRenderer.getString(40);
                GameContext.hud.drawTextCentered(title, GameState.screenWidth / 2 - title.length() * titleSize / 2.0F, top + GameState.scale * 300.0F, titleSize, titleSize);
                String line1 = UiRenderer.getString(44);
                GameContext.hud.drawTextCentered(line1, GameState.screenWidth / 2 - (line1.length() - 2) * line1Size / 2.0F, top + GameState.scale * 600.0F, line1Size, line1Size);
                String line2 = UiRenderer.getString(45);
                GameContext.hud.drawTextCentered(line2, GameState.screenWidth / 2 - (line2.length() - 2) * line2Size / 2.0F, top + GameState.scale * 800.0F, line2Size, line2Size);
                String buttonText = UiRenderer.getString(46);
                float buttonTextSize = GameState.scale * 55.0F;
                float buttonX = GameState.screenWidth / 2 - (buttonText.length() + 2) * buttonTextSize / 2.0F;
                float buttonY = top + GameState.scale * 1000.0F;
                float buttonWidth = buttonTextSize * (buttonText.length() + 2);
                float buttonHeight = buttonTextSize * 3.0F;
                if ((GameState.frameCounter & 0x78) != 120) {
                    GameContext.renderer.addTile(185, buttonX, buttonY, buttonWidth, buttonHeight, false, false);
                    float padding = buttonTextSize / 1.0F;
                    GameContext.hud.drawText(buttonText, buttonX + padding, buttonY + padding, buttonTextSize, buttonTextSize);
                }

                if (!GameState.backTapped && !GameState.closeTapped && !GameState.backKeyPressed) {
                    if (GameState.screenTapped) {
                        GameState.backTapped = false;
                        GameState.backKeyPressed = false;
                        GameState.screenTapped = false;
                        GameContext.sounds.playClick();
                        GameState.eventParams.clear();
                        GameState.eventParams.put("Inst", "BoughtAPs HOW 2");
                        FlurryAgent.logEvent("Options_GameInfo", GameState.eventParams);
                        this.screenMode = 3;
                    }
                } else {
                    GameState.closeTapped = false;
                    GameState.backTapped = false;
                    GameState.backKeyPressed = false;
                    GameState.screenTapped = false;
                    GameContext.sounds.playClick();
                    GameState.screenState = this.returnState;
                }
                break;
            }
            case 3: {
                // Demo page, in the tall dialog: logo, title with a reward counter, a label with a
                // pulsing arrow, three text lines, then a looping animation of a hand tapping and
                // the train moving up.
                float top = GameContext.screen.drawTallDialog();
                GameContext.screen.drawBackButton();
                GameContext.renderer.setTileCoordScaled(11);
                // fit rescales tile 11 to 150 design units high; for example, a 300-unit tile gets
                // fit 0.5.
                float fit = 150.0F / (GameState.spriteHeight / GameState.scale);
                GameState.spriteWidth *= fit;
                GameState.spriteHeight *= fit;
                GameContext.renderer.addTile(11, GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F, top + GameState.scale * 250.0F, GameState.spriteWidth, GameState.spriteHeight, false, false);
                float titleSize = GameState.scale * 55.0F;
                String title = UiRenderer.getString(38);
                // The title is centred on its length plus 4 characters, which leaves room for the
                // counter drawn one character after its end.
                float titleX = GameState.screenWidth / 2 - (title.length() + 4) * titleSize / 2.0F;
                float titleY = top + GameState.scale * 550.0F;
                GameContext.hud.drawText(title, titleX, titleY, titleSize, titleSize);
                float iconX = titleX + titleSize * (title.length() + 1);
                GameContext.renderer.setTileCoordScaled(78);
                GameState.spriteWidth *= 1.3F;
                GameState.spriteHeight *= 1.3F;
                GameContext.hud.drawCountGreen(GameContext.games.getRewardLevel(), iconX, titleY - GameState.scale * 16.0F, GameState.spriteWidth, GameState.spriteHeight);
                float labelSize = GameState.scale * 50.0F;
                int lang = GameState.language;
                // Languages 4 and 5 use 44-unit labels, 7 uses 42 and 2 uses 47; all others keep
                // 50.
                if (lang != 4 && lang != 5) {
                    if (lang == 7) {
                        labelSize = GameState.scale * 42.0F;
                    } else if (lang == 2) {
                        labelSize = GameState.scale * 47.0F;
                    }
                } else {
                    labelSize = GameState.scale * 44.0F;
                }

                String label = UiRenderer.getString(37);
                // Centring treats the label as length + 2 characters, and the arrow starts at
                // length − 1 characters, so it overlaps the label's last character slot.
                float labelX = GameState.screenWidth / 2 - (label.length() - 2 + 4) * labelSize / 2.0F;
                float labelY = GameState.scale * 740.0F + top;
                GameContext.hud.drawTextCentered(label, labelX, labelY, labelSize, labelSize);
                float arrowX = labelX + (label.length() - 1) * labelSize;
                float arrowY = labelY + labelSize / 2.0F;
                GameContext.renderer.setTileCoordScaled(218);
                // The pulse factor is 1 plus the pingPong value divided by 24. It applies only on
                // frames with bits 4 and 5 set, 16 of every 64.
                float pulse = GameContext.hud.pingPong(GameState.frameCounter & 0xf, 0, 7) * 0.041666668F + 1.0F;
                float arrowWidth = GameState.spriteWidth * 1.3F;
                float arrowHeight = GameState.spriteHeight * 1.3F;
                float arrowCenterX = arrowX + arrowWidth / 2.0F;
                if ((GameState.frameCounter & 0x30) == 48) {
                    arrowWidth *= pulse;
                    arrowHeight *= pulse;
                }

                GameContext.renderer.addTile(218, arrowCenterX - arrowWidth / 2.0F, arrowY - arrowHeight / 2.0F, arrowWidth, arrowHeight, false, false);
                float textSize = GameState.scale * 55.0F;
                String line1 = UiRenderer.getString(34);
                GameContext.hud.drawTextCentered(line1, GameState.scale * 150.0F, top + GameState.scale * 1050.0F, textSize, textSize);
                String line2 = UiRenderer.getString(35);
                float line2Size = GameState.language == 2 ? GameState.scale * 50.0F : textSize;
                GameContext.hud.drawTextCentered(line2, GameState.scale * 150.0F, top + GameState.scale * 1250.0F, line2Size, line2Size);
                float line3Size = GameState.scale * 55.0F;
                String line3 = UiRenderer.getString(36);
                int lineLang = GameState.language;
                if (lineLang == 5) {
                    line3Size = GameState.scale * 42.0F;
                } else if (lineLang == 11) {
                    line3Size = GameState.scale * 52.0F;
                }

                GameContext.hud.drawTextCentered(line3, GameState.scale * 150.0F, top + GameState.scale * 1450.0F, line3Size, line3Size);
                // runner.mode selects train tile 282 + mode; modes above 7 fall back to tile 282.
                int trainTile = GameContext.runner.mode;
                if (trainTile > 7) {
                    trainTile = 0;
                }

                float centerX = GameState.screenWidth / 2;
                trainTile += 282;
                GameContext.renderer.setTileCoordScaled(trainTile);
                GameState.spriteWidth *= 1.6F;
                GameState.spriteHeight *= 1.6F;
                // The train is unrotated, and its y drops back by scrollOffset, so it moves up
                // while the second half of the demo plays.
                GameContext.renderer.addRotatedTile(trainTile, centerX - GameState.spriteWidth / 2.0F, GameState.scale * 1700.0F + top - this.scrollOffset, GameState.spriteWidth, GameState.spriteHeight, 0, centerX, top, false, false);
                float handX = GameState.screenWidth / 2 + 160.0F * GameState.scale;
                float handY = top + GameState.scale * 1800.0F;
                GameContext.renderer.setTileCoordScaled(77);
                GameState.spriteWidth *= 2.9F;
                GameState.spriteHeight *= 2.9F;
                // The demo loop has two halves. Below animFrame 96, which is the first 48 frames,
                // the hand taps. From 96 on, the train moves up 14 units per frame and the logo is
                // drawn again above the dialog area.
                int frame = this.animFrame;
                if (frame < 96) {
                    // angle = 64 − 4 × pingPong(frame & 31, 0, 16). When it reaches 0 the tap
                    // lands, and its sound is queued and played at once.
                    int angle = 64 - GameContext.hud.pingPong(frame & 0x1f, 0, 16) * 4;
                    GameContext.renderer.addRotatedTile(77, handX - GameState.spriteWidth / 2.0F, handY - GameState.spriteHeight / 2.0F, GameState.spriteWidth, GameState.spriteHeight, angle, handX + GameState.scale * 100.0F, handY, false, false);
                    if (angle == 0) {
                        SoundManager.pendingFlags = 524288;
                        // After animFrame 64, every fourth loop adds flag 0x800 to the tap sound.
                        if (this.animFrame > 64 && (this.loopCount & 3) == 0) {
                            SoundManager.pendingFlags = 0x80000 | 0x800;
                        }

                        GameContext.sounds.playPendingSounds();
                    }
                } else {
                    this.scrollOffset += 14.0F;
                    GameContext.renderer.setTileCoordScaled(11);
                    float logoFit = 170.0F / (GameState.spriteHeight / GameState.scale);
                    GameState.spriteWidth *= logoFit;
                    GameState.spriteHeight *= logoFit;
                    float logoX = GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F;
                    float scale = GameState.scale;
                    GameContext.renderer.addTile(11, logoX, 260.0F * scale - scale * 150.0F / 2.0F - GameState.spriteHeight, GameState.spriteWidth, GameState.spriteHeight, false, false);
                }

                // animFrame steps by 2 and wraps at 398. The wrap also resets the train scroll and
                // counts a loop.
                if ((this.animFrame += 2) >= 398) {
                    this.animFrame = 0;
                    this.scrollOffset = 0.0F;
                    this.loopCount++;
                }

                int currentFrame = this.animFrame;
                // tapCount = (animFrame + 10) / 32 is 0 before frame 22, then 1 from 22, 2 from 54
                // and 3 from 86. It is drawn only below 112, so the counter shows 1 to 3 while the
                // hand taps.
                int tapCount = (currentFrame + 10) / 32;
                if (currentFrame < 112.0 && tapCount != 0) {
                    GameContext.renderer.setTileCoordScaled(145);
                    GameState.spriteWidth *= 1.3F;
                    GameState.spriteHeight *= 1.3F;
                    GameContext.hud.drawCountWithLabel(tapCount, GameState.screenWidth / 2 - GameState.scale * 270.0F, handY - GameState.spriteHeight / 2.0F, GameState.spriteWidth, GameState.spriteHeight);
                }

                // Only the back arrow, the close corner or the back key leaves the demo; a tap
                // elsewhere does nothing on this page.
                if (GameState.backTapped || GameState.closeTapped || GameState.backKeyPressed) {
                    GameState.closeTapped = false;
                    GameState.backTapped = false;
                    GameState.backKeyPressed = false;
                    GameState.screenTapped = false;
                    GameContext.sounds.playClick();
                    GameState.eventParams.clear();
                    GameState.eventParams.put("Inst", "BoughtAPs EXIT");
                    FlurryAgent.logEvent("Options_GameInfo", GameState.eventParams);
                    GameState.screenState = this.returnState;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Animates the hint hand while shakeFrames is not -1. It rocks for the first 33 frames, then
     * holds cachedAngle, and hides after 64 frames. At frame 16 it steers the train to the side of
     * splitX it stands on, as a real tap there would.
     */
    private void updateTapAnimation() {
        if (this.shakeFrames != -1) {
            GameContext.renderer.setTileCoordScaled(77);
            GameState.spriteWidth *= 2.9F;
            GameState.spriteHeight *= 2.9F;
            int angle = 64 - GameContext.hud.pingPong(this.shakeFrames & 0x1f, 0, 16) * 4;
            // From frame 33 on, the angle from the last rocking frame is reused.
            if (this.shakeFrames > 32) {
                angle = this.cachedAngle;
            } else {
                this.cachedAngle = angle;
            }

            GameContext.renderer.addRotatedTile(77, this.touchX - GameState.spriteWidth / 2.0F, this.touchY - GameState.spriteHeight / 2.0F, GameState.spriteWidth, GameState.spriteHeight, angle, this.touchX + GameState.scale * 100.0F, this.touchY, false, false);
            // shakeFrames is incremented after drawing, so frames 0 to 63 are drawn before it
            // returns to -1.
            if (++this.shakeFrames == 64) {
                this.shakeFrames = -1;
            }

            if (this.shakeFrames == 16) {
                if (this.touchX > this.splitX) {
                    this.steerTutorial(true);
                } else {
                    this.steerTutorial(false);
                }
            }
        }
    }

    /**
     * Continue offer, screenState 8. Phase 0 arms the countdown and falls into phase 1, which
     * draws the offer every frame. Phase 2 is where the video flow returns (startRewardedVideo(8,
     * 2, ...)). Every exit sets pendingOutcome, jumps to rewardTarget and rewardFallback, and
     * calls restoreScroll.
     */
    private void updateContinueOffer(Context context) {
        // sizeFactor moves only the two buttons: classes 0 and 1 use 0.87, class 2 0.92 and class
        // 3 0.95, and all others keep 1.
        float sizeFactor = 1.0F;
        switch (GameState.screenSizeClass) {
            case 0:
            case 1:
                sizeFactor = 0.87F;
                break;
            case 2:
                sizeFactor = 0.92F;
                break;
            case 3:
                sizeFactor = 0.95F;
        }

        switch (GameState.phaseState) {
            case 0:
                // lastTier starts at the first number shown, 270 / 30 = 9, so no tick plays on the
                // first frame. The tick plays on the second frame, when 269 / 30 gives 8.
                this.countdown = 270;
                this.lastTier = 270 / 30;
                GameState.phaseState = 1;
                // fall through
            case 1:
                break;
            // The video has returned. A granted reward (adResult 1) counts a video continue and
            // leaves as a continue.
            case 2:
                this.drawUnderlay();
                if (adResult == 1) {
                    pendingOutcome = 1;
                    GameState.videoContinues++;
                    GameState.screenState = this.rewardTarget;
                    GameState.phaseState = this.rewardFallback;
                    this.restoreScroll();
                    return;
                }

                // The video gave no reward, but buying is still possible. Phase 0 restarts the
                // offer, countdown included, on the next frame, and this frame draws only the
                // frame parts.
                if (this.canBuyContinue()) {
                    GameState.phaseState = 0;
                    if (GameState.gameMode == 1) {
                        GameContext.screen.drawDialog();
                    }
                    this.drawBackButton();
                    GameContext.hud.drawScoreHeader();
                    return;
                }

                // The video gave no reward and buying is not possible, so the offer ends as
                // declined.
                pendingOutcome = 2;
                GameState.screenState = this.rewardTarget;
                GameState.phaseState = this.rewardFallback;
                this.restoreScroll();
                return;
            default:
                return;
        }

        this.drawUnderlay();
        float top;
        // In game mode the standard dialog is used; on the map the smaller drawDialogTop is used,
        // lifted 120 units.
        if (GameState.gameMode != 0) {
            top = GameContext.screen.drawDialog();
        } else {
            top = this.drawDialogTop() - GameState.scale * 120.0F;
        }

        this.drawBackButton();
        GameContext.hud.drawScoreHeader();
        GameContext.renderer.setTileCoordScaled(52);
        GameState.spriteWidth *= 1.75F;
        GameState.spriteHeight *= 1.75F;
        GameContext.renderer.addTile(52, GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F, GameState.scale * 150.0F + top, GameState.spriteWidth, GameState.spriteHeight, false, false);
        float scale = GameState.scale;
        float numberY = 390.0F * scale + top;
        // rewardAmount 3 adds string 10 and pushes the number down to 560 units. Messages of 22 or
        // more characters shrink from 68 to 60 units.
        if (this.rewardAmount == 3) {
            String message = UiRenderer.getString(10);
            float messageSize = message.length() >= 22 ? GameState.scale * 60.0F : scale * 68.0F;
            GameContext.hud.drawText(message, GameState.screenWidth / 2 - message.length() * messageSize / 2.0F, top + GameState.scale * 410.0F, messageSize, messageSize);
            numberY = top + GameState.scale * 560.0F;
        }

        GameContext.renderer.setTileCoordScaled(78);
        GameState.spriteWidth *= 3.5F;
        GameState.spriteHeight *= 3.5F;
        // The seconds left are drawn with drawNumber78 in game mode and with
        // drawNumberWithSeparator on the map.
        if (GameState.gameMode != 0) {
            GameContext.hud.drawNumber78(this.countdown / 30, GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F, numberY, GameState.spriteWidth, GameState.spriteHeight);
        } else {
            GameContext.hud.drawNumberWithSeparator(this.countdown / 30, GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F, numberY, GameState.spriteWidth, GameState.spriteHeight, false);
        }

        // A tick plays each time the shown number changes, about once every 30 frames.
        if (this.countdown / 30 != this.lastTier) {
            GameContext.sounds.playTick();
            this.lastTier = this.countdown / 30;
        }

        float buttonShift;
        // On the map both buttons sit 70 design units higher.
        if (GameState.gameMode == 0) {
            buttonShift = 70.0F;
        } else {
            buttonShift = 0.0F;
        }

        if (this.canWatchVideo()) {
            GameContext.renderer.setTileCoordScaled(51);
            float buttonWidth = GameState.spriteWidth * 2.2F;
            GameState.spriteWidth = buttonWidth;
            float buttonHeight = GameState.spriteHeight * 2.2F;
            GameState.spriteHeight = buttonHeight;
            float buttonX = GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F;
            // y = (1516 − buttonShift) × scale × sizeFactor. On the map with size class 0 that is
            // 1446 × 0.87 = 1258.02 design units.
            float buttonY = (1516.0F - buttonShift) * GameState.scale * sizeFactor;
            GameContext.renderer.addTile(51, buttonX, buttonY, buttonWidth, buttonHeight, false, false);
            GameContext.renderer.setTileCoordScaled(319);
            GameState.spriteWidth *= 2.2F;
            GameState.spriteHeight *= 2.2F;
            float halfWidth = GameState.spriteWidth / 2.0F;
            float halfHeight = GameState.spriteHeight / 2.0F;
            float iconX = buttonWidth / 2.0F + buttonX - halfWidth;
            float iconY = buttonY - halfHeight + buttonHeight / 2.0F;
            // The icon rocks between the pingPong limits −16 and 16 on a 64-frame cycle offset by
            // 10 frames.
            int angle = GameContext.hud.pingPong((GameState.frameCounter + 10) & 0x3f, -16, 16);
            GameContext.renderer.addRotatedTile(319, iconX, iconY, GameState.spriteWidth, GameState.spriteHeight, angle, iconX + halfWidth, iconY + halfHeight, false, false);
            if (GameContext.hud.isTapIn(buttonX, buttonY, buttonWidth, buttonHeight)) {
                GameState.overlayActive = false;
                GameState.screenTapped = false;
                GameContext.sounds.playClick();
                FlurryAgent.logEvent(GameContext.game.videoEventName);
                // Hands over to the video flow with a return to screenState 8, phase 2. adResult
                // tells phase 2 whether the reward was granted.
                this.startRewardedVideo(8, 2, this.rewardAmount);
                return;
            }
        }

        if (this.canBuyContinue()) {
            GameContext.renderer.setTileCoordScaled(50);
            float buttonWidth = GameState.spriteWidth * 2.2F;
            GameState.spriteWidth = buttonWidth;
            float buttonHeight = GameState.spriteHeight * 2.2F;
            GameState.spriteHeight = buttonHeight;
            float buttonX = GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F;
            float buttonY = (1779.0F - buttonShift) * GameState.scale * sizeFactor;
            GameContext.renderer.addTile(50, buttonX, buttonY, buttonWidth, buttonHeight, false, false);
            // frameCounter >> 2 & 7 steps every four frames. Value 7 folds into 0, so frames 41 to
            // 47 cycle and frame 41 stays twice as long (8 of every 32 frames).
            int coinTile = GameState.frameCounter >> 2 & 7;
            if (coinTile == 7) {
                coinTile = 0;
            }

            coinTile += 41;
            GameContext.renderer.setTileCoordScaled(coinTile);
            GameState.spriteWidth *= 1.5F;
            GameState.spriteHeight *= 1.5F;
            // The coin sits 495 design units right of the button's left edge, centred vertically
            // on the button.
            GameContext.renderer.addTile(41, GameState.scale * 495.0F + buttonX - GameState.spriteWidth / 2.0F, buttonHeight / 2.0F + (buttonY - GameState.spriteHeight / 2.0F), GameState.spriteWidth, GameState.spriteHeight, false, false);
            if (GameContext.hud.isTapIn(buttonX, buttonY, buttonWidth, buttonHeight)) {
                GameState.overlayActive = false;
                GameState.screenTapped = false;
                GameState.rightHeld = false;
                GameState.leftHeld = false;
                GameContext.sounds.playClick();
                pendingOutcome = 1;
                GameState.boughtContinues++;
                // boughtContinues is now at least 1, so canBuyContinue stays false and the buy
                // button does not return.
                this.deductContinueCost();
                GameState.continueBought = true;
                GameState.eventParams.clear();
                GameState.eventParams.put("Coins", "" + GameContext.games.getStepCount());
                FlurryAgent.logEvent(GameContext.game.buyEventName, GameState.eventParams);
                GameState.screenState = this.rewardTarget;
                GameState.phaseState = this.rewardFallback;
                this.restoreScroll();
                return;
            }
        }

        // The countdown drops once per frame, after both button tests, so a tap on the last frame
        // still counts. Reaching 0 acts like the close corner.
        int remaining = this.countdown - 1;
        this.countdown = remaining;
        if (remaining == 0) {
            GameState.closeTapped = true;
        }

        if (GameState.backTapped || GameState.backKeyPressed || GameState.closeTapped) {
            // The click sound plays only for a real tap, not for a timeout.
            if (remaining != 0) {
                GameContext.sounds.playClick();
            }

            GameState.overlayActive = false;
            GameState.backKeyPressed = false;
            GameState.screenTapped = false;
            pendingOutcome = 2;
            GameState.screenState = this.rewardTarget;
            GameState.phaseState = this.rewardFallback;
            this.restoreScroll();
        }
    }

    /**
     * Subtracts the ads continue cost from the step count. Its only caller runs it after
     * canBuyContinue confirmed the count covers the cost, so the result is not below zero.
     */
    private void deductContinueCost() {
        GamesController player = GameContext.games;
        player.setStepCount(player.getStepCount() - GameContext.ads.getContinueCost());
    }

    /**
     * Rate prompt, screenState 10. Phase 1 is the first-win celebration or a short lead-in. Phase
     * 2 asks a yes-or-no question: yes goes to phase 4 and no to phase 3. Phases 4 and 5 offer
     * never, later and rate. Phase 6 waits for the store to hand back control.
     */
    private void updateRatePrompt(Context context) {
        switch (GameState.phaseState) {
            case 1: {
                // overlayDrawing and gameFrozen are set only in phase 1 and are cleared on every
                // path out of it.
                GameState.overlayDrawing = true;
                GameState.gameFrozen = true;
                GameContext.game.draw();
                float top = GameContext.screen.drawDialog();
                GameContext.hud.drawScoreHeader();
                float textSize = GameState.scale * 60.0F;
                int lang = GameState.language;
                if (lang == 2) {
                    textSize = GameState.scale * 67.0F;
                } else if (lang == 7) {
                    textSize = 78.0F * GameState.scale;
                } else if (lang == 11) {
                    textSize = GameState.scale * 70.0F;
                } else if (lang == 4) {
                    textSize = GameState.scale * 67.0F;
                } else if (lang == 5) {
                    textSize = GameState.scale * 65.0F;
                }

                // Only type 0, the first-win prompt, draws the two congratulation lines, strings
                // 52 and 53.
                if (GameState.ratePromptType == 0) {
                    String line1 = UiRenderer.getString(52);
                    GameContext.hud.drawText(line1, GameState.screenWidth / 2 - line1.length() * textSize / 2.0F, top + GameState.scale * 500.0F, textSize, textSize);
                    String line2 = UiRenderer.getString(53);
                    GameContext.hud.drawText(line2, GameState.screenWidth / 2 - line2.length() * textSize / 2.0F, top + GameState.scale * 650.0F, textSize, textSize);
                }

                GameContext.entities.drawLowerLayers();
                // Nothing but drawing happens until the delay reaches 0: 150 frames for type 0 and
                // 20 for the other types.
                int delay = GameState.ratePromptDelay;
                if (delay != 0) {
                    GameState.ratePromptDelay = delay - 1;
                    break;
                }

                // Types 1 and 2 skip the celebration and go straight to the question.
                if (GameState.ratePromptType != 0) {
                    GameState.stateStartTime = System.currentTimeMillis();
                    GameState.overlayDrawing = false;
                    GameState.gameFrozen = false;
                    GameState.phaseState = 2;
                    break;
                }

                // Celebration fireworks on alternating frames
                if (this.rateTimer > 120) {
                    int frame = GameState.frameCounter;
                    if ((frame & 1) == 1) {
                        // Odd frames alternate sides. With bit 1 set, a firework launches from x
                        // 200 at horizontal speed −10 to −3; otherwise one launches from x 1400 at
                        // −40 to −9. Upward speed is 25 to 32 in both cases.
                        if ((frame & 2) == 2) {
                            float velocityX = (GameState.random.nextInt() & 7) - 10;
                            float velocityY = (GameState.random.nextInt() & 7) + 25;
                            GameContext.entities.spawnFirework(200.0F, GameContext.track.scrollX + (GameState.screenHeight - 50) / GameState.scale, velocityX, velocityY);
                        } else {
                            float velocityX = (GameState.random.nextInt() & 0x1f) - 40;
                            float velocityY = (GameState.random.nextInt() & 7) + 25;
                            GameContext.entities.spawnFirework(1400.0F, GameContext.track.scrollX + (GameState.screenHeight - 50) / GameState.scale, velocityX, velocityY);
                        }
                    }
                }

                // The bonus is paid 5 steps per frame, so a bonus of 50 takes 10 frames.
                if (this.bonusCounter > 0) {
                    GamesController player = GameContext.games;
                    player.setStepCount(player.getStepCount() + 5);
                    this.bonusCounter -= 5;
                }

                // Called on every celebration frame after the delay.
                GameContext.games.markFirstWin(1);
                // The celebration lasts 341 frames after the delay, with rateTimer going from 340
                // down to −1. Fireworks launch during the first 220 frames, while it is still
                // above 120.
                if (--this.rateTimer < 0) {
                    GameState.stateStartTime = System.currentTimeMillis();
                    GameState.overlayDrawing = false;
                    GameState.gameFrozen = false;
                    GameState.phaseState = 2;
                }
                break;
            }
            // Question page. The buttons are 11 text sizes wide and 3 tall, centred 350 units
            // either side of the screen centre: yes on the left (tile 186), no on the right (tile
            // 185).
            case 2: {
                GameState.overlayDrawing = true;
                GameContext.game.draw();
                GameState.overlayDrawing = false;
                float top = GameContext.screen.drawDialog();
                GameContext.hud.drawScoreHeader();
                float textSize = GameState.scale * 67.0F;
                int lang = GameState.language;
                if (lang == 2) {
                    textSize = GameState.scale * 70.0F;
                } else if (lang == 7) {
                    textSize = 77.0F * GameState.scale;
                } else if (lang == 11) {
                    textSize = GameState.scale * 70.0F;
                } else if (lang == 4) {
                    textSize = GameState.scale * 67.0F;
                } else if (lang == 5) {
                    textSize = GameState.scale * 67.0F;
                }

                String line1 = UiRenderer.getString(55);
                GameContext.hud.drawTextCentered(line1, GameState.screenWidth / 2 - (line1.length() - 1) * textSize / 2.0F, top + GameState.scale * 650.0F, textSize, textSize);
                String line2 = UiRenderer.getString(56);
                GameContext.hud.drawTextCentered(line2, GameState.screenWidth / 2 - (line2.length() - 1) * textSize / 2.0F, top + GameState.scale * 800.0F, textSize, textSize);
                float buttonTextSize = GameState.scale * 55.0F;
                float centerX = GameState.screenWidth / 2;
                float scale = GameState.scale;
                float buttonWidth = 11.0F * buttonTextSize;
                float halfWidth = buttonWidth / 2.0F;
                float yesX = centerX - scale * 350.0F - halfWidth;
                float yesY = scale * 1100.0F + top;
                float buttonHeight = 3.0F * buttonTextSize;
                GameContext.renderer.addTile(186, yesX, yesY, buttonWidth, buttonHeight, false, false);
                float noX = GameState.screenWidth / 2 + 350.0F * GameState.scale - halfWidth;
                float noY = top + GameState.scale * 1100.0F;
                GameContext.renderer.addTile(185, noX, noY, buttonWidth, buttonHeight, false, false);
                float noTextSize = GameState.scale * 55.0F;
                int noLang = GameState.language;
                if (noLang == 2) {
                    noTextSize = GameState.scale * 41.0F;
                } else if (noLang == 7) {
                    noTextSize = GameState.scale * 47.0F;
                } else if (noLang == 11) {
                    noTextSize = GameState.scale * 43.0F;
                } else if (noLang == 4) {
                    noTextSize = GameState.scale * 47.0F;
                } else if (noLang == 5) {
                    noTextSize = GameState.scale * 45.0F;
                }

                String yesText = UiRenderer.getString(57);
                float textOffsetX = buttonTextSize / 2.0F;
                float textOffsetY = buttonTextSize / 1.0F;
                GameContext.hud.drawTextCentered(yesText, yesX + textOffsetX, yesY + textOffsetY, buttonTextSize, buttonTextSize);
                String noText = UiRenderer.getString(58);
                GameContext.hud.drawTextCentered(noText, noX + textOffsetX, noY + textOffsetY, noTextSize, noTextSize);
                if (GameContext.hud.isTapIn(yesX, yesY, buttonWidth, buttonHeight)) {
                    GameState.screenTapped = false;
                    GameContext.sounds.playClick();
                    FlurryAgent.logEvent("Rate_OhYes");
                    GameState.phaseState = 4;
                    break;
                }

                // Not really: the rate flag is cleared and the farewell page, phase 3, follows.
                if (GameContext.hud.isTapIn(noX, noY, buttonWidth, buttonHeight)) {
                    GameState.screenTapped = false;
                    GameContext.sounds.playClick();
                    FlurryAgent.logEvent("Rate_NotReally");
                    GameContext.games.setRateFlag(0);
                    GameState.phaseState = 3;
                }
                break;
            }
            // Farewell page. Its single button sets rateState 3 and rateCounter 0, so
            // checkRatePrompt asks again once rateCounter reaches 25.
            case 3: {
                GameState.overlayDrawing = true;
                GameContext.game.draw();
                GameState.overlayDrawing = false;
                float top = GameContext.screen.drawDialog();
                GameContext.hud.drawScoreHeader();
                float textSize = GameState.scale * 60.0F;
                int lang = GameState.language;
                if (lang == 2) {
                    textSize = GameState.scale * 50.0F;
                } else if (lang == 7) {
                    textSize = GameState.scale * 60.0F;
                } else if (lang == 11) {
                    textSize = GameState.scale * 57.0F;
                } else if (lang == 4) {
                    textSize = GameState.scale * 58.0F;
                } else if (lang == 5) {
                    textSize = GameState.scale * 57.0F;
                }

                String line = UiRenderer.getString(59);
                GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 350.0F, textSize, textSize);
                line = UiRenderer.getString(60);
                GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 500.0F, textSize, textSize);
                line = UiRenderer.getString(61);
                GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 650.0F, textSize, textSize);
                line = UiRenderer.getString(62);
                GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 860.0F, textSize, textSize);
                String buttonText = UiRenderer.getString(63);
                float buttonTextSize = GameState.scale * 55.0F;
                int buttonLang = GameState.language;
                if (buttonLang == 2) {
                    buttonTextSize = GameState.scale * 57.0F;
                } else if (buttonLang == 7) {
                    buttonTextSize = GameState.scale * 58.0F;
                } else if (buttonLang == 11) {
                    buttonTextSize = GameState.scale * 57.0F;
                } else if (buttonLang == 4) {
                    buttonTextSize = GameState.scale * 58.0F;
                } else if (buttonLang == 5) {
                    buttonTextSize = GameState.scale * 56.0F;
                }

                float buttonX = GameState.screenWidth / 2 - (buttonText.length() + 2) * buttonTextSize / 2.0F;
                float buttonY = top + GameState.scale * 1100.0F;
                float buttonWidth = (buttonText.length() + 2) * buttonTextSize;
                float buttonHeight = 3.0F * buttonTextSize;
                GameContext.renderer.addTile(186, buttonX, buttonY, buttonWidth, buttonHeight, false, false);
                GameContext.hud.drawTextCentered(buttonText, buttonX + buttonTextSize, buttonY + buttonTextSize / 1.0F, buttonTextSize, buttonTextSize);
                if (GameContext.hud.isTapIn(buttonX, buttonY, buttonWidth, buttonHeight)) {
                    GameState.screenTapped = false;
                    GameContext.sounds.playClick();
                    GameState.rateState = 3;
                    GameState.rateCounter = 0;
                    GameContext.game.closeRatePrompt(context);
                }
                break;
            }
            // Three-button page. Type 2, the reminder, shows strings 69 to 71; the others show
            // strings 64 to 68.
            case 4:
            case 5: {
                GameState.overlayDrawing = true;
                GameContext.game.draw();
                GameState.overlayDrawing = false;
                float top = GameContext.screen.drawDialog();
                GameContext.hud.drawScoreHeader();
                if (GameState.ratePromptType != 2) {
                    float textSize = GameState.scale * 60.0F;
                    int lang = GameState.language;
                    if (lang == 2) {
                        textSize = GameState.scale * 60.0F;
                    } else if (lang == 7) {
                        textSize = GameState.scale * 60.0F;
                    } else if (lang == 11) {
                        textSize = GameState.scale * 65.0F;
                    } else if (lang == 4) {
                        textSize = GameState.scale * 67.0F;
                    } else if (lang == 5) {
                        textSize = GameState.scale * 65.0F;
                    }

                    String line = UiRenderer.getString(64);
                    GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 300.0F, textSize, textSize);
                    line = UiRenderer.getString(65);
                    GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 450.0F, textSize, textSize);
                    line = UiRenderer.getString(66);
                    GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 600.0F, textSize, textSize);
                    line = UiRenderer.getString(67);
                    GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 750.0F, textSize, textSize);
                    line = UiRenderer.getString(68);
                    GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 900.0F, textSize, textSize);
                } else {
                    float textSize = GameState.scale * 57.0F;
                    int lang = GameState.language;
                    if (lang == 2) {
                        textSize = GameState.scale * 48.0F;
                    } else if (lang == 7) {
                        textSize = GameState.scale * 54.0F;
                    } else if (lang == 11) {
                        textSize = GameState.scale * 50.0F;
                    } else if (lang == 4) {
                        textSize = GameState.scale * 57.0F;
                    } else if (lang == 5) {
                        textSize = GameState.scale * 49.0F;
                    }

                    String line = UiRenderer.getString(69);
                    GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 350.0F, textSize, textSize);
                    line = UiRenderer.getString(70);
                    GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 500.0F, textSize, textSize);
                    line = UiRenderer.getString(71);
                    GameContext.hud.drawTextCentered(line, GameState.screenWidth / 2 - (line.length() - 1) * textSize / 2.0F, top + GameState.scale * 800.0F, textSize, textSize);
                }

                // Buttons are 7 text sizes wide and 4 tall: never on the left, later in the centre
                // and rate on the right, with 50-unit gaps.
                float buttonTextSize = GameState.scale * 55.0F;
                float buttonWidth = 7.0F * buttonTextSize;
                float centerX = GameState.screenWidth / 2;
                float halfWidth = buttonWidth / 2.0F;
                float scale = GameState.scale;
                float neverX = centerX - halfWidth - buttonWidth - scale * 50.0F;
                float neverY = scale * 1100.0F + top;
                float buttonHeight = 4.0F * buttonTextSize;
                GameContext.renderer.addTile(185, neverX, neverY, buttonWidth, buttonHeight, false, false);
                float laterX = GameState.screenWidth / 2 - halfWidth;
                float laterY = GameState.scale * 1100.0F + top;
                GameContext.renderer.addTile(185, laterX, laterY, buttonWidth, buttonHeight, false, false);
                float rateX = GameState.screenWidth / 2 + halfWidth + 50.0F * GameState.scale;
                float rateY = top + GameState.scale * 1100.0F;
                GameContext.renderer.addTile(186, rateX, rateY, buttonWidth, buttonHeight, false, false);
                String neverText = UiRenderer.getString(72);
                GameContext.hud.drawTextCentered(neverText, neverX + buttonTextSize / 2.0F, neverY + buttonTextSize * 1.5F, buttonTextSize, buttonTextSize);
                String laterText = UiRenderer.getString(73);
                float laterOffset;
                // For language 5 the later caption alone shrinks to 44 units and moves 27 units
                // down; the never caption was already drawn at 55.
                if (GameState.language == 5) {
                    float languageScale = GameState.scale;
                    buttonTextSize = 44.0F * languageScale;
                    laterOffset = languageScale * 27.0F;
                } else {
                    laterOffset = 0.0F;
                }

                GameContext.hud.drawTextCentered(laterText, laterX + buttonTextSize / 2.0F, buttonTextSize * 1.5F + laterY + laterOffset, buttonTextSize, buttonTextSize);
                float rateTextSize = GameState.scale * 55.0F;
                String rateText = UiRenderer.getString(74);
                GameContext.hud.drawTextCentered(rateText, rateX + rateTextSize / 2.0F, rateY + 1.5F * rateTextSize, rateTextSize, rateTextSize);
                // Never sets rateState 21, and checkRatePrompt has no case for it, so the prompt
                // never returns.
                if (GameContext.hud.isTapIn(neverX, neverY, buttonWidth, buttonHeight)) {
                    GameState.screenTapped = false;
                    GameContext.sounds.playClick();
                    GameState.rateState = 21;
                    FlurryAgent.logEvent("Rate_NeverAsk");
                    GameContext.game.closeRatePrompt(context);
                    break;
                }

                // Later sets rateState 14. The reminder day stamped when the prompt opened makes
                // checkRatePrompt ask again from the next day.
                if (GameContext.hud.isTapIn(laterX, laterY, buttonWidth, buttonHeight)) {
                    GameState.screenTapped = false;
                    GameContext.sounds.playClick();
                    GameState.rateState = 14;
                    FlurryAgent.logEvent("Rate_RemindMe");
                    GameState.promptAllowed = false;
                    GameContext.game.closeRatePrompt(context);
                    break;
                }

                if (GameContext.hud.isTapIn(rateX, rateY, buttonWidth, buttonHeight)) {
                    GameState.screenTapped = false;
                    GameContext.sounds.playClick();
                    GameState.rateState = 7;
                    GameState.promptAllowed = false;
                    GameState.rated = 1;
                    // Progress and the answer are saved before the store opens, so the rated state
                    // survives if the app is stopped while the store is in front.
                    GameContext.games.save(context);
                    GameContext.games.setRateFlag(GameState.rateState);
                    if (GameState.ratePromptType == 2) {
                        FlurryAgent.logEvent("Rate_Remind_Acc");
                    } else {
                        FlurryAgent.logEvent("Rate_FirstWin_Acc");
                    }

                    // storeReturned is cleared before the store opens, so phase 6 waits for a new
                    // return signal and not a leftover one.
                    GameState.storeReturned = false;
                    this.openStorePage();
                    GameState.phaseState = 6;
                }
                break;
            }
            // Keeps the dialog behind the store page until storeReturned is set, then closes the
            // prompt.
            case 6:
                GameState.overlayDrawing = true;
                GameContext.game.draw();
                GameState.overlayDrawing = false;
                GameContext.screen.drawDialog();
                GameContext.hud.drawScoreHeader();
                if (!GameState.storeReturned) {
                    break;
                }

                GameContext.game.closeRatePrompt(context);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the game's store page on the UI thread, with the web store page as fallback when no
     * app handles the market scheme. Unlike the helpers further down, it returns at once and does
     * not wait for uiTaskDone.
     */
    private void openStorePage() {
        GameState.uiTaskDone = false;
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.melnedor.locorun1"));
                    MainActivity.instance.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.melnedor.locorun1"));
                    MainActivity.instance.startActivity(webIntent);
                }

                GameState.uiTaskDone = true;
            }
        });
    }

    /**
     * Level map, screenState 11. Phase 0 runs once to choose the page and apply adMode. Phases 0
     * and 1 redraw the map every frame. Input handling runs in every phase and depends on adMode.
     */
    private void updateLevelMap(Context context) {
        int subState = GameState.phaseState;
        if (subState == 0 || subState == 1) {
            if (subState == 0) {
                GameState.stateStartTime = System.currentTimeMillis();
                GameContext.renderer.loadLevelTexture(5);
                // Runner modes 0 to 4 show pages starting at 1, 11, 21, 31 and 41. Modes 5 to 7
                // start at 51, or at a later page from level 61 on.
                switch (GameContext.runner.mode) {
                    case 0:
                        this.levelOffset = 1;
                        break;
                    case 1:
                        this.levelOffset = 11;
                        break;
                    case 2:
                        this.levelOffset = 21;
                        break;
                    case 3:
                        this.levelOffset = 31;
                        break;
                    case 4:
                        this.levelOffset = 41;
                        break;
                    case 5:
                    case 6:
                    case 7: {
                        this.levelOffset = 51;
                        int nextLevel = GameState.levelInWorld + 1;
                        // From level 61 on, the page is the highest start of the form 10k + 1 not
                        // above nextLevel, counting down from 991 and stopping at 51. nextLevel 75
                        // gives 71, 61 gives 61, and 2000 gives 991.
                        if (nextLevel >= 61) {
                            int firstLevel = 991;
                            while (firstLevel > 51 && firstLevel > nextLevel) {
                                firstLevel -= 10;
                            }

                            this.levelOffset = firstLevel;
                            // When the newly unlocked level opens a page, the selected slot is
                            // reset through GameContext.screen, and newLevelUnlocked is cleared so
                            // this happens once.
                            if (GameState.newLevelUnlocked) {
                                GameState.newLevelUnlocked = false;
                                if (nextLevel == firstLevel) {
                                    GameContext.screen.resetSelectedSlot();
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Only mode 1 keeps the share button; the other modes mark it finished. Only mode
                // 0 calls enterMap.
                int mode = this.adMode;
                if (mode != 1) {
                    this.finished = true;
                }

                if (mode == 0) {
                    GameContext.enterMap();
                }

                GameState.phaseState = 1;
            }

            // Runs each frame in phases 0 and 1: queued sounds, the optional back button, the
            // menu, the score header and the map; mode 0 adds the map overlay.
            GameContext.sounds.playPendingSounds();
            GameState.mapVisible = true;
            if (this.showBackButton) {
                this.drawBackButton();
            }

            GameContext.menu.draw();
            GameContext.hud.drawScoreHeader();
            this.drawMainScreen();
            if (this.adMode == 0) {
                GameContext.drawMapOverlay();
            }
        }

        int mode = this.adMode;
        // Mode 1 returns to the menu on any tap or the back key.
        if (mode != 0) {
            if (mode != 2) {
                if (GameState.screenTapped || GameState.backKeyPressed) {
                    GameContext.sounds.playClick();
                    GameContext.menu.returnToMenu(context, true);
                }
            } else if (System.currentTimeMillis() > GameState.stateStartTime + 550L || GameState.backKeyPressed || GameState.screenTapped) {
                // Mode 2 moves on after 550 ms from phase 0's start time, or at once on a tap or
                // back key, to the continue offer with the targets stored by startVideoAd.
                GameContext.sounds.playClick();
                GameState.mapVisible = false;
                GameState.screenTapped = false;
                GameState.backKeyPressed = false;
                this.showContinueOffer(this.rewardTarget, this.rewardFallback, this.rewardAmount);
            }
        } else {
            // Mode 0: the back button, when shown, returns to the menu. A tap or the back key
            // leaves the map for screenState 4, phase 2.
            if (this.showBackButton && (GameState.backTapped || GameState.backKeyPressed)) {
                GameContext.sounds.playClick();
                GameContext.menu.returnToMenu(context, true);
            }

            if (GameState.screenTapped || GameState.backKeyPressed) {
                GameContext.sounds.playClick();
                GameState.mapRequested = false;
                GameState.mapVisible = false;
                GameState.screenTapped = false;
                GameState.backKeyPressed = false;
                GameState.screenState = 4;
                GameState.phaseState = 2;
                GameContext.menu.reset();
            }
        }
    }

    /**
     * Rewarded video flow. 0 starts the ad, 1 waits for it to show, 2 waits for the result, and 3
     * to 6 are message pages. Every exit restores the saved screen and subState, with adResult 1
     * when the reward was granted and 2 otherwise.
     */
    private void updateRewardedVideo(Context context) {
        switch (GameState.phaseState) {
            case 0:
                GameContext.ads.showRewardedVideo();
                this.frameTimer = 0;
                GameState.stateStartTime = System.currentTimeMillis();
                GameState.phaseState = 1;
                // fall through
            case 1:
                // While waiting for the video to be shown, the background is drawn and timestamp
                // tracks the latest frame.
                this.updateOverlay(false);
                this.timestamp = System.currentTimeMillis();
                // After 420 frames without a report from the ad code, the flow gives up with the
                // unknown-error page, phase 6.
                if (++this.frameTimer > 420) {
                    GameState.videoFinished = true;
                    FlurryAgent.logEvent("DEBUG5");
                    GameContext.ads.resetCooldownWindow(context);
                    GameState.phaseState = 6;
                } else if (GameContext.ads.isVideoDone()) {
                    // Shown but never started counts as aborted. Not shown at all means no fill
                    // when a network is up, and no internet otherwise. adShown: a video was loaded
                    // to show; rewardedShown: show() started it.
                    if (GameState.adShown) {
                        if (!GameState.rewardedShown) {
                            GameState.eventParams.clear();
                            GameState.eventParams.put("appodealShowRetVal", "" + this.frameTimer);
                            FlurryAgent.logEvent("Mon_VideoAborted2", GameState.eventParams);
                            GameContext.ads.resetCooldownWindow(context);
                            GameState.videoFinished = true;
                            GameState.phaseState = 6;
                            break;
                        }
                        FlurryAgent.logEvent("Mon_TotalVideosPlayed");
                        this.timestamp = System.currentTimeMillis();
                        this.frameTimer = 0;
                        GameState.phaseState = 2;
                    } else if (this.hasNetworkConnection()) {
                        FlurryAgent.logEvent("Mon_NoAdsAvail_AdNtWk");
                        GameState.phaseState = 3;
                    } else {
                        FlurryAgent.logEvent("Mon_NoAdsAvail_Internet");
                        GameState.phaseState = 4;
                    }
                    // Reached by all three branches, after the adShown and rewardedShown branch
                    // has moved to phase 2.
                    GameContext.ads.resetCooldownWindow(context);
                }
                break;
            // Playback wait. frameTimer counts frames from the start of playback, and 240 frames
            // force videoFinished.
            case 2:
                GameContext.menu.draw();
                if (++this.frameTimer > 240) {
                    GameState.videoFinished = true;
                }

                // A click on the video counts as completed with a reward.
                if (GameState.videoClicked) {
                    GameState.videoFailed = false;
                    GameState.videoFinished = true;
                    GameState.videoResult = 1;
                    FlurryAgent.logEvent("Mon_RwGivenDueToClicked");
                }

                // A failure within the first 20 frames is treated as no fill, the no-ads page,
                // rather than as an aborted video.
                if (GameState.videoFailed && this.frameTimer < 20) {
                    GameContext.ads.resetCooldownWindow(context);
                    GameState.eventParams.clear();
                    GameState.eventParams.put("rwTimeOut", "" + this.frameTimer);
                    FlurryAgent.logEvent("Mon_NoAdsAvail_AdNtWk", GameState.eventParams);
                    GameState.phaseState = 3;
                    break;
                }

                // Result 1 grants the reward and returns at once. Result 2 also grants it and logs
                // the elapsed milliseconds. Any other result, a timeout included, shows the no-ads
                // page.
                if (GameState.videoFinished) {
                    if (GameState.videoResult == 1) {
                        GameContext.ads.grantReward();
                        GameContext.ads.resetCooldownWindow(context);
                        adResult = 1;
                        GameState.screenTapped = false;
                        GameState.rightHeld = false;
                        GameState.leftHeld = false;
                        GameState.screenState = this.videoReturnScreen;
                        GameState.phaseState = this.videoReturnSubState;
                        break;
                    }
                    if (GameState.videoResult == 2) {
                        GameState.eventParams.clear();
                        long elapsed = System.currentTimeMillis() - this.timestamp;
                        GameState.eventParams.put("GIVEN REWARD", "" + elapsed);
                        FlurryAgent.logEvent("Mon_VideoAborted2", GameState.eventParams);
                        GameContext.ads.resetCooldownWindow(context);
                        GameContext.ads.grantReward();
                        adResult = 1;
                        GameState.screenTapped = false;
                        GameState.rightHeld = false;
                        GameState.leftHeld = false;
                        GameState.screenState = this.videoReturnScreen;
                        GameState.phaseState = this.videoReturnSubState;
                        break;
                    }
                    GameContext.ads.resetCooldownWindow(context);
                    GameState.eventParams.clear();
                    GameState.eventParams.put("rwTimeOut", "" + this.frameTimer);
                    FlurryAgent.logEvent("Mon_VideoAborted2", GameState.eventParams);
                    GameState.phaseState = 3;
                }
                break;
            // Each message page waits for a tap or the back key, then returns with adResult 2. The
            // text x uses the literal's character count, 16 for "no ads available", so a changed
            // message needs a changed count.
            case 3: {
                this.updateOverlay(true);
                GameContext.screen.drawDialog();
                GameContext.screen.drawBackButton();
                GameContext.hud.drawScoreHeader();
                float textSize = GameState.scale * 65.0F;
                GameContext.hud.drawText("no ads available", GameState.screenWidth / 2 - 16.0F * textSize / 2.0F, GameState.screenHeight / 2 - textSize * 2.0F, textSize, textSize);
                GameContext.hud.drawText("right now", GameState.screenWidth / 2 - 9.0F * textSize / 2.0F, GameState.screenHeight / 2 + textSize / 2.0F, textSize, textSize);
                if (!GameState.screenTapped && !GameState.backKeyPressed) {
                    break;
                }
                adResult = 2;
                GameState.backKeyPressed = false;
                GameState.screenTapped = false;
                GameState.rightHeld = false;
                GameState.leftHeld = false;
                GameState.screenState = this.videoReturnScreen;
                GameState.phaseState = this.videoReturnSubState;
                break;
            }
            case 4: {
                this.updateOverlay(true);
                GameContext.screen.drawDialog();
                GameContext.screen.drawBackButton();
                GameContext.hud.drawScoreHeader();
                float textSize = GameState.scale * 65.0F;
                GameContext.hud.drawText("no internet", GameState.screenWidth / 2 - 11.0F * textSize / 2.0F, GameState.screenHeight / 2 - textSize * 2.0F, textSize, textSize);
                GameContext.hud.drawText("connection", GameState.screenWidth / 2 - 10.0F * textSize / 2.0F, GameState.screenHeight / 2 + textSize / 2.0F, textSize, textSize);
                if (!GameState.screenTapped && !GameState.backKeyPressed) {
                    break;
                }
                adResult = 2;
                GameState.backKeyPressed = false;
                GameState.screenTapped = false;
                GameState.rightHeld = false;
                GameState.leftHeld = false;
                GameState.screenState = this.videoReturnScreen;
                GameState.phaseState = this.videoReturnSubState;
                break;
            }
            case 5: {
                this.updateOverlay(true);
                GameContext.screen.drawDialog();
                GameContext.screen.drawBackButton();
                GameContext.hud.drawScoreHeader();
                float textSize = GameState.scale * 65.0F;
                GameContext.hud.drawText("video aborted", GameState.screenWidth / 2 - 13.0F * textSize / 2.0F, GameState.screenHeight / 2 - textSize / 2.0F, textSize, textSize);
                if (!GameState.screenTapped && !GameState.backKeyPressed) {
                    break;
                }
                adResult = 2;
                GameState.backKeyPressed = false;
                GameState.screenTapped = false;
                GameState.rightHeld = false;
                GameState.leftHeld = false;
                GameState.screenState = this.videoReturnScreen;
                GameState.phaseState = this.videoReturnSubState;
                break;
            }
            case 6: {
                this.updateOverlay(true);
                GameContext.screen.drawDialog();
                GameContext.screen.drawBackButton();
                GameContext.hud.drawScoreHeader();
                float textSize = GameState.scale * 65.0F;
                GameContext.hud.drawText("unknown error", GameState.screenWidth / 2 - 13.0F * textSize / 2.0F, GameState.screenHeight / 2 - textSize * 2.0F, textSize, textSize);
                GameContext.hud.drawText("connection dropped?", GameState.screenWidth / 2 - 19.0F * textSize / 2.0F, GameState.screenHeight / 2 + textSize / 2.0F, textSize, textSize);
                if (!GameState.screenTapped && !GameState.backKeyPressed) {
                    break;
                }
                adResult = 2;
                GameState.backKeyPressed = false;
                GameState.screenTapped = false;
                GameState.rightHeld = false;
                GameState.leftHeld = false;
                GameState.screenState = this.videoReturnScreen;
                GameState.phaseState = this.videoReturnSubState;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Tutorial, screenState 13. Stages 1 and 2 draw the demo, the hint hand and the text and take
     * steering taps. backTapped, set by drawTitleText for a tap on the title band, or the back key
     * moves to the next stage. Stage 3 closes the tutorial.
     */
    private void updateTutorial(Context context) {
        switch (this.tutorialStage) {
            case 0:
                this.tutorialStage++;
                // fall through
            case 1: {
                GameContext.game.tickLevelTimer();
                this.drawTitleText();
                int width = GameState.screenWidth;
                // In stage 1 the steering split is the screen centre; in stage 2 it is 275 design
                // units from the left.
                this.splitX = width / 2;
                this.drawTutorialTrain(width / 2, GameContext.track.getStartY());
                this.updateTapAnimation();
                this.handleTutorialTouch();
                GameContext.renderer.setTileCoordScaled(254);
                float buttonWidth = GameState.spriteWidth * 2.1F;
                float buttonHeight = GameState.spriteHeight * 2.1F;
                float buttonX = GameState.screenWidth - buttonWidth;
                GameContext.renderer.addTile(254, buttonX, 0.0F, buttonWidth, buttonHeight, true, false);
                this.drawTutorialText();
                int frame = GameState.frameCounter;
                // Every 64 frames the hint hand moves to the next demo spot
                if ((frame & 0x3f) == 0) {
                    // Bits 6 and 7 cycle through four spots every 256 frames. startTutorial sets
                    // frameCounter to −1, so the next increment makes it 0 and the first spot, at
                    // 90% and 70%, appears at once.
                    switch (frame & 0xc0) {
                        case 0:
                            this.setTouchTarget(GameState.screenWidth * 0.9F, GameState.screenHeight * 0.7F);
                            break;
                        case 64:
                            this.setTouchTarget(GameState.screenWidth * 0.15F, GameState.screenHeight * 0.5F);
                            break;
                        case 128:
                            this.setTouchTarget(GameState.screenWidth * 0.69F, GameState.screenHeight * 0.9F);
                            break;
                        case 192:
                            this.setTouchTarget(GameState.screenWidth * 0.28F, GameState.screenHeight * 0.8F);
                            break;
                    }
                }

                // Leaving stage 1 also starts the run and resets the menu before the stage is
                // logged.
                if (GameState.backTapped || GameState.backKeyPressed) {
                    GameState.backKeyPressed = false;
                    GameState.screenTapped = false;
                    this.tutorialStage++;
                    GameContext.track.startRun();
                    GameContext.menu.reset();
                    GameState.eventParams.clear();
                    GameState.eventParams.put("Stage", "" + this.tutorialStage);
                    FlurryAgent.logEvent("Tutorial", GameState.eventParams);
                }
                break;
            }
            case 2: {
                GameContext.game.tickLevelTimer();
                this.drawTitleText();
                // Stage 2 moves the train to the turn position and the split to 275 units.
                this.drawTutorialTrain(this.splitX = GameState.scale * 275.0F, GameContext.track.getTurnY());
                this.updateTapAnimation();
                this.handleTutorialTouch();
                GameContext.renderer.setTileCoordScaled(254);
                float buttonWidth = GameState.spriteWidth * 2.1F;
                float buttonHeight = GameState.spriteHeight * 2.1F;
                float buttonX = GameState.screenWidth - buttonWidth;
                GameContext.renderer.addTile(254, buttonX, 0.0F, buttonWidth, buttonHeight, true, false);
                this.drawTutorialText();
                int frame = GameState.frameCounter;
                if ((frame & 0x3f) == 0) {
                    switch (frame & 0xc0) {
                        case 0:
                            this.setTouchTarget(GameState.screenWidth * 0.9F, GameState.screenHeight * 0.7F);
                            break;
                        case 64:
                            this.setTouchTarget(GameState.screenWidth * 0.1F, GameState.screenHeight * 0.5F);
                            break;
                        case 128:
                            this.setTouchTarget(GameState.screenWidth * 0.59F, GameState.screenHeight * 0.9F);
                            break;
                        case 192:
                            this.setTouchTarget(GameState.screenWidth * 0.1F, GameState.screenHeight * 0.8F);
                            break;
                    }
                }

                if (!GameState.backTapped && !GameState.backKeyPressed) {
                    return;
                }

                GameState.backKeyPressed = false;
                GameState.screenTapped = false;
                this.tutorialStage++;
                GameState.eventParams.clear();
                GameState.eventParams.put("Stage", "" + this.tutorialStage);
                FlurryAgent.logEvent("Tutorial", GameState.eventParams);
                break;
            }
            // Coming from the menu, the tutorial leads into the game info demo; otherwise the
            // saved screen is restored.
            case 3:
                GameState.tutorialActive = false;
                if (this.tutorialFromMenu) {
                    GameContext.screen.showGameInfo(this.returnState, false, true);
                } else {
                    GameState.screenState = this.returnState;
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only while boughtContinues is 0 or less and the step count covers the ads cost; with
     * cost 500 and 480 steps it returns false.
     */
    private boolean canBuyContinue() {
        return GameState.boughtContinues < 1 && GameContext.games.getStepCount() >= GameContext.ads.getContinueCost();
    }

    /**
     * True only while no video continue has been granted, since videoContinues rises only when a
     * video reward continues the game.
     */
    private boolean canWatchVideo() {
        return GameState.videoContinues < 1;
    }

    /**
     * Two steering zones span from a quarter of the screen height down to the bottom: height/2 −
     * height/4 is the top and height/2 + height/4 the height. With a height of 1920 that is y 480
     * to 1920. Left of splitX steers with 0, and right of it with 1.
     */
    private void handleTutorialTouch() {
        float split = this.splitX;
        int height = GameState.screenHeight;
        // The left zone is tested first and a hit there clears screenTapped, so one tap steers
        // only once.
        if (GameContext.hud.isTapIn(0.0F, height / 2 - height / 4, split, height / 2 + height / 4)) {
            if (GameContext.track.markHitTiles(0)) {
                SoundManager.pendingFlags |= 0x10;
            }

            GameState.screenTapped = false;
        } else {
            int areaHeight = GameState.screenHeight;
            float areaTop = areaHeight / 2 - areaHeight / 4;
            float areaWidth = GameState.screenWidth - split;
            int areaBottom = GameState.screenHeight;
            if (GameContext.hud.isTapIn(split, areaTop, areaWidth, areaBottom / 2 + areaBottom / 4)) {
                if (GameContext.track.markHitTiles(1)) {
                    SoundManager.pendingFlags |= 0x10;
                }

                GameState.screenTapped = false;
            }
        }
    }

    /**
     * Simulated tap for the hint hand: markHitTiles(1) for right and 0 for left, with sound flag
     * 16 (0x10) on a hit. screenTapped is cleared either way.
     */
    private void steerTutorial(boolean right) {
        if (!right) {
            if (GameContext.track.markHitTiles(0)) {
                SoundManager.pendingFlags |= 16;
            }

            GameState.screenTapped = false;
        } else {
            if (GameContext.track.markHitTiles(1)) {
                SoundManager.pendingFlags |= 16;
            }

            GameState.screenTapped = false;
        }
    }

    /**
     * Places the train badge on the map's zigzag track. Progress from 0 to 1 moves it between
     * leftX and rightX, and y goes down one rowHeight per level plus progress. Level 3 with
     * progress 0.25 gives x = 1301 − 982 × 0.25 = 1055.5 design units and angle 258.
     */
    private void drawBadge(int world, int level, float progress, float leftX, float rightX, float startY, float rowHeight) {
        int angle;
        float x;
        // The track runs left to right on even levels and back on odd ones
        if ((level & 1) == 0) {
            x = (leftX + (rightX - leftX) * progress) * GameState.scale;
            angle = 102;
        } else {
            x = (rightX - (rightX - leftX) * progress) * GameState.scale;
            angle = 258;
        }

        // The badge drops a full rowHeight across each level, matching the one-spacing step
        // between level numbers.
        float y = (startY + level * rowHeight + rowHeight * progress) * GameState.scale;
        int tile = world + 282;
        GameContext.renderer.setTileCoordScaled(tile);
        GameState.spriteWidth *= 0.6F;
        GameState.spriteHeight *= 0.3F;
        float left = x - GameState.spriteWidth / 2.0F;
        float top = y - GameState.spriteHeight / 2.0F;
        // The badge is drawn 150 units lower and rocks by a quarter of pingPong(..., −16, 16).
        GameContext.renderer.addRotatedTile(tile, left, GameState.scale * 150.0F + top, GameState.spriteWidth, GameState.spriteHeight, angle + GameContext.hud.pingPong(GameState.frameCounter * 2 & 0x3f, -16, 16) / 4, x, y, false, false);
    }

    /**
     * The marker x runs from 319 to 1281 across even rows and back on odd rows. Row 4 at 14% gives
     * x = 962 × 0.14 + 319 = 453.68, and y is 4.14 rows below a start 40 units above the number
     * row.
     */
    private void drawSlotMarker(int row, float progress) {
        float startY = this.rowStartXB + 107.5F - 40.0F;
        float rowHeight = this.rowSpacingB + 0.0F;
        float x = (row & 1) == 0 ? (962.0F * progress + 319.0F) * GameState.scale : GameState.scale * (1281.0F - 962.0F * progress);
        float y = (startY + row * rowHeight + rowHeight * progress) * GameState.scale;
        GameContext.renderer.addTile(this.currentSprite, x - GameState.spriteWidth / 2.0F, y - GameState.spriteHeight / 2.0F, GameState.spriteWidth, GameState.spriteHeight, this.spriteFlipped, false);
    }

    /**
     * Draws the slot markers still ahead. With selectedSlot −1 all are drawn; otherwise drawing
     * begins at the next pair, so selectedSlot 6 starts at index 8. The sprite is re-read every
     * frame and changes every four frames.
     */
    private void drawSlots() {
        int sprite = GameContext.entities.getSlotSprite(GameState.frameCounter >> 2);
        this.currentSprite = sprite;
        int index = 0;
        // Bit 16 of the sprite id marks a mirrored sprite
        this.spriteFlipped = (0x10000 & sprite) != 0;
        int tile = this.currentSprite = sprite & 0xffff;
        GameContext.renderer.setTileCoordScaled(tile);
        GameState.spriteWidth *= 0.6F;
        GameState.spriteHeight *= 0.6F;
        int[] pattern = getPattern();
        int slot = this.selectedSlot;
        // If selectedSlot is the last pair, index lands on the −1 terminator and no marker is
        // drawn.
        if (slot != -1) {
            index = slot + 2;
        }

        while (true) {
            int row = pattern[index];
            if (row == -1) {
                return;
            }
            this.drawSlotMarker(row, pattern[index + 1] / 100.0F);
            index += 2;
        }
    }

    /**
     * Scales tile 190 to width by height design units (a 400-unit-wide tile drawn at width 1200 is
     * tripled) and centres it horizontally. y is used as given, without GameState.scale.
     */
    void drawScaledBanner(float y, float width, float height) {
        GameContext.renderer.setTileCoordScaled(190);
        GameState.spriteWidth *= width / (GameState.spriteWidth / GameState.scale);
        GameState.spriteHeight *= height / (GameState.spriteHeight / GameState.scale);
        GameContext.renderer.addTile(190, GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F, y, GameState.spriteWidth, GameState.spriteHeight, false, false);
    }

    /**
     * Only the width is rescaled in design units; height is passed to addTile as given, in pixels.
     */
    void drawWideBanner(float y, float width, float height) {
        GameContext.renderer.setTileCoordScaled(190);
        GameState.spriteWidth *= width / (GameState.spriteWidth / GameState.scale);
        GameContext.renderer.addTile(190, GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F, y, GameState.spriteWidth, height, false, false);
    }

    /**
     * Standard dialog, drawn at 2.5 times tile 320 and centred. It stores the left edge in
     * dialogLeft and the height in dialogHeight, and returns the top. closeTapped is reset on
     * every call, so it is true only on a frame whose touch hits the 200-unit square in the
     * top-right corner.
     */
    float drawDialog() {
        float closeSize = GameState.scale * 80.0F * 2.5F;
        GameContext.renderer.setTileCoordScaled(320);
        GameState.spriteWidth *= 2.5F;
        GameState.spriteHeight *= 2.5F;
        float left = dialogLeft = GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F;
        float top = GameState.screenHeight / 2 - GameState.spriteHeight / 2.0F;
        GameContext.renderer.addTile(320, left, top, GameState.spriteWidth, dialogHeight = GameState.spriteHeight, false, false);
        GameState.closeTapped = false;
        if (GameContext.hud.isTapIn(dialogLeft + GameState.spriteWidth - closeSize, top, closeSize, closeSize)) {
            GameState.closeTapped = true;
        }

        return top;
    }

    /**
     * Same dialog, 2.5 times wide but 1.875 times high (2.5 × 0.75), with its top fixed at 300
     * design units. Its close test covers the whole dialog, so any tap inside sets closeTapped.
     */
    float drawTopDialog() {
        GameContext.renderer.setTileCoordScaled(320);
        GameState.spriteWidth *= 2.5F;
        GameState.spriteHeight *= 2.5F;
        GameState.spriteHeight *= 0.75F;
        float left = dialogLeft = GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F;
        float top = 300.0F * GameState.scale;
        GameContext.renderer.addTile(320, left, top, GameState.spriteWidth, dialogHeight = GameState.spriteHeight, false, false);
        GameState.closeTapped = false;
        if (GameContext.hud.isTapIn(dialogLeft, top, GameState.spriteWidth, GameState.spriteHeight)) {
            GameState.closeTapped = true;
        }

        return top;
    }

    /**
     * Tall dialog: 2.5 times wide, and 2.5 × 1.7 × a size-class factor high, 3.91 tile heights on
     * classes 0 and 1. Its close square is 275 units (110 × 2.5), larger than the standard 200.
     */
    float drawTallDialog() {
        float closeSize = GameState.scale * 110.0F * 2.5F;
        GameContext.renderer.setTileCoordScaled(320);
        GameState.spriteWidth *= 2.5F;
        GameState.spriteHeight *= 2.5F;
        float heightFactor;
        switch (GameState.screenSizeClass) {
            case 0:
            case 1:
                heightFactor = 0.92F;
                break;
            case 2:
                heightFactor = 0.95F;
                break;
            case 3:
                heightFactor = 0.99F;
                break;
            default:
                heightFactor = 1.0F;
        }

        GameState.spriteHeight *= heightFactor * 1.7F;
        float left = dialogLeft = GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F;
        float top = GameState.screenHeight / 2 - GameState.spriteHeight / 2.0F;
        GameContext.renderer.addTile(320, left, top, GameState.spriteWidth, dialogHeight = GameState.spriteHeight, false, false);
        GameState.closeTapped = false;
        if (GameContext.hud.isTapIn(dialogLeft + GameState.spriteWidth - closeSize, top, closeSize, closeSize)) {
            GameState.closeTapped = true;
        }

        return top;
    }

    /**
     * Dialog scaled by size × 2.5 on both sides, with its top at y design units. The close square
     * stays 200 units whatever size is.
     */
    float drawDialogAt(float y, float size) {
        float closeSize = GameState.scale * 80.0F * 2.5F;
        GameContext.renderer.setTileCoordScaled(320);
        float factor = size * 2.5F;
        GameState.spriteWidth *= factor;
        GameState.spriteHeight *= factor;
        float left = dialogLeft = GameState.screenWidth / 2 - GameState.spriteWidth / 2.0F;
        float top = y * GameState.scale;
        GameContext.renderer.addTile(320, left, top, GameState.spriteWidth, dialogHeight = GameState.spriteHeight, false, false);
        GameState.closeTapped = false;
        if (GameContext.hud.isTapIn(dialogLeft + GameState.spriteWidth - closeSize, top, closeSize, closeSize)) {
            GameState.closeTapped = true;
        }

        return top;
    }

    /**
     * Maps the UI language to the index used by every per-language table. Both Chinese codes
     * depend on localeTag: only exactly zh_CN gives 0, and zh_TW or zh_HK give 17. Belarusian and
     * Ukrainian share index 12 with Russian, and any unlisted language gets English, 3.
     */
    int detectLanguage(Context context) {
        Configuration config = context.getResources().getConfiguration();
        String langCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            langCode = getLocaleFromList(config).getLanguage();
        } else {
            langCode = getLocaleLegacy(config).getLanguage();
        }
        languageName = langCode.toUpperCase();
        // The country, and localeTag with it, comes from Locale.getDefault, while the language
        // comes from the configuration, so the two can disagree.
        String country = Locale.getDefault().getCountry();
        localeTag = Locale.getDefault().getLanguage() + "_" + country;
        switch (languageName) {
            case "EN":
                return 3;
            case "ZH":
                if (localeTag.equals("zh_CN")) {
                    return 0;
                } else {
                    return 17;
                }
            case "CS":
                return 1;
            case "DE":
                return 2;
            case "ES":
                return 4;
            case "FR":
                return 5;
            case "EL":
                return 6;
            case "IT":
                return 7;
            case "JA":
                return 8;
            case "KO":
                return 9;
            case "PL":
                return 10;
            case "PT":
                return 11;
            case "RU":
            case "BE":
            case "UK":
                return 12;
            case "TH":
                return 13;
            // IN is the older ISO code that Java's Locale has long reported for Indonesian, in
            // place of id.
            case "IN":
                return 14;
            case "VI":
                return 15;
            case "AR":
                return 16;
            case "RO":
                return 18;
            default:
                return 3;
        }
    }

    /**
     * Valid indexes are 0 to 9; others throw ArrayIndexOutOfBoundsException.
     */
    String getCodeLabel(int index) {
        return this.codeLabels[index];
    }

    int getAvatarId() {
        return this.avatarIds[GameState.language];
    }


    /**
     * Clears all ten flags used by getFlag and setFlag.
     */
    void resetFlags() {
        for (int index = 0; index < 10; ++index) {
            this.unlockedFlags[index] = false;
        }
    }

    /**
     * With selectedIndex −1, checkSlotReached can report the slot at index 0 again.
     */
    void resetSelectedIndex() {
        this.selectedIndex = -1;
    }


    /**
     * Opens game info at page selection (screenMode 0) with the demo counters cleared; returnTo is
     * the screenState restored when the screen closes.
     */
    void showGameInfo(int returnTo, boolean extras, boolean fromGame) {
        this.returnState = returnTo;
        this.showExtras = extras;
        GameContext.menu.reset();
        this.loopCount = 0;
        this.animFrame = 0;
        this.scrollOffset = 0.0F;
        GameState.infoFromGame = fromGame;
        GameContext.menu.prepare();
        GameState.screenState = 12;
        this.screenMode = 0;
    }

    /**
     * With selectedSlot −1, drawSlots draws every marker from index 0.
     */
    void resetSelectedSlot() {
        this.selectedSlot = -1;
    }

    /**
     * Saves where to go when the offer ends, clears pendingOutcome, logs whether a video and a
     * purchase are available with the step count, then opens screenState 8 at phase 0.
     */
    void showContinueOffer(int target, int fallback, int amount) {
        this.rewardTarget = target;
        this.rewardFallback = fallback;
        this.rewardAmount = amount;
        pendingOutcome = 0;
        GameState.eventParams.clear();
        GameState.eventParams.put("VideoAvail", "" + this.canWatchVideo());
        GameState.eventParams.put("BuyAvail", "" + this.canBuyContinue());
        GameState.eventParams.put("Coins", "" + GameContext.games.getStepCount());
        FlurryAgent.logEvent(GameScreen2.offerEvent, GameState.eventParams);
        GameState.screenState = 8;
        GameState.phaseState = 0;
    }

    /**
     * Finds the slot already passed when a run starts. percent is the run fraction plus 3 points
     * of slack. Row 4 at 50 percent matches (4, 14) at index 8, so drawSlots starts at (4, 83).
     * The scan stops at the first met pair on the row, so with row 9 at 60 percent it picks index
     * 20, and checkSlotReached later reports (9, 50) too.
     */
    void beginRun() {
        int percent = (int) (GameContext.runner.computeFraction(GameState.currentDistance) * 100.0F) + 3;
        int row = GameState.levelInWorld % 10;
        int[] pattern = getPattern();
        this.selectedSlot = -1;
        this.selectedIndex = -1;
        int index = 0;
        // The pattern holds (row, percent) pairs ending with -1
        while (true) {
            int slotRow = pattern[index];
            if (slotRow == -1 || slotRow > row) {
                return;
            }
            // Pairs on earlier rows never match; the scan passes them and ends at the first row
            // above the current one, leaving both fields at −1.
            if (slotRow == row && percent >= pattern[index + 1]) {
                break;
            }
            index += 2;
        }

        this.selectedSlot = index;
        this.selectedIndex = index;
    }

    /**
     * Saves the reward targets and opens the map in mode 2, which after 550 ms or a tap opens the
     * continue offer with these same values.
     */
    void startVideoAd(int target, int fallback, int amount) {
        this.rewardTarget = target;
        this.rewardFallback = fallback;
        this.rewardAmount = amount;
        GameContext.screen.showLevelMap(2, false);
    }

    /**
     * Returns true once for each newly reached slot on the current row, judged from
     * progressPercent plus 3. With row 9, selectedIndex 20 and progress 50 (percent 53), the pair
     * (9, 50) at index 22 matches and true is returned. Later calls return false until progress
     * reaches 72, where (9, 75) is met.
     */
    boolean checkSlotReached() {
        int percent = (int) GameContext.runner.progressPercent + 3;
        int row = GameState.levelInWorld % 10;
        int[] pattern = getPattern();
        int index = 0;
        while (true) {
            int slotRow = pattern[index];
            if (slotRow == -1 || slotRow > row) {
                return false;
            }
            // Only the first qualifying pair is taken per call, so two slots passed on one frame
            // are reported on two calls.
            if (slotRow == row && percent >= pattern[index + 1] && index > this.selectedIndex) {
                this.selectedIndex = index;
                if (index > this.selectedSlot) {
                    this.selectedSlot = index;
                }

                return true;
            }
            index += 2;
        }
    }

    boolean getFlag(int index) {
        return this.unlockedFlags[index];
    }

    /**
     * Reads the country of the first configured locale, or of the older field below API 24, stores
     * it in countryCode, and checks it against a fixed list of 32 two-letter codes. Any code not
     * listed returns false.
     */
    boolean isEuropeanCountry(Context context) {
        String country;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        this.countryCode = country;
        switch (country) {
            case "AT": case "BE": case "BG": case "CH": case "CY": case "CZ":
            case "DE": case "DK": case "EE": case "GR": case "ES": case "FI":
            case "FR": case "GB": case "HR": case "HU": case "IE": case "IS":
            case "IT": case "LI": case "LT": case "LU": case "LV": case "MT":
            case "NL": case "NO": case "PL": case "PT": case "RO": case "SE":
            case "SI": case "SK":
                return true;
            default:
                return false;
        }
    }


    /**
     * Saves the track scroll for restoreScroll. Mode 0 clears lastResult, so the best distance
     * does not blink.
     */
    void showLevelMap(int mode, boolean withBackButton) {
        this.adMode = mode;
        this.showBackButton = withBackButton;
        this.savedScroll = GameContext.track.scrollX;
        // Clearing finished shows the share button again, but updateLevelMap sets it back on entry
        // unless mode is 1.
        this.finished = false;
        if (mode == 0) {
            GameState.lastResult = 0;
        }

        GameContext.menu.reset();
        GameState.screenState = 11;
        GameState.phaseState = 0;
    }

    void setFlag(int index, boolean unlocked) {
        this.unlockedFlags[index] = unlocked;
    }

    /**
     * Saves the screenState and subState that are restored when the video flow
     * ends. adResult 0 means no result yet.
     */
    void startRewardedVideo(int returnScreen, int returnSubState, int amount) {
        this.videoReturnScreen = returnScreen;
        this.videoReturnSubState = returnSubState;
        this.rewardAmount = amount;
        // amount is also mirrored in videoRewardType, and every video flag is cleared, so phase 2
        // sees only this video's results.
        GameState.videoRewardType = amount;
        GameState.screenState = 9;
        GameState.phaseState = 0;
        adResult = 0;
        GameState.videoRewardLogged = false;
        GameState.videoClicked = false;
        GameState.videoFinished = GameState.videoFailed = false;
        GameState.videoResult = 0;
    }

    /**
     * Starts the tutorial in screenState 13 at stage 0. The hint hand is hidden (shakeFrames −1)
     * until the first spot is set, and frameCounter is −1, so the next increment gives 0 and the
     * first spot appears on the first tutorial frame. The track is reset and prepared, and menu
     * animation is turned off.
     */
    void startTutorial(int returnTo, boolean fromMenu) {
        this.returnState = returnTo;
        this.tutorialFromMenu = fromMenu;
        GameState.tutorialActive = true;
        GameState.screenTapped = false;
        GameState.frameCounter = -1;
        this.shakeFrames = -1;
        GameContext.menu.reset();
        if (!fromMenu) {
            FlurryAgent.logEvent("Tutorial");
        } else {
            GameState.eventParams.clear();
            GameState.eventParams.put("Sel", "");
            FlurryAgent.logEvent("Tutorial", GameState.eventParams);
        }

        GameContext.track.reset();
        GameContext.menu.setAnimated(false);
        GameContext.track.prepareTutorial();
        this.tutorialStage = 0;
        GameState.screenState = 13;
    }

    void openInstructions(int variantIndex) {
        GameState.uiTaskDone = false;
        // Index 19 is out of range here too and falls back to 3.
        if (variantIndex < 0 || variantIndex >= 19) {
            variantIndex = 3; // fallback to English
        }
        final String url = instructionUrls[variantIndex];
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    MainActivity.instance.startActivity(intent);
                } catch (Exception e) {
                }
                // Set even when the launch failed, because the exception is caught, so the waiting
                // loop still ends early.
                GameState.uiTaskDone = true;
            }
        });

        // Wait up to about 1.6 s for the UI thread to start the activity
        for (int attempt = 0; attempt < 100; attempt++) {
            SystemClock.sleep(16L);
            if (GameState.uiTaskDone) {
                break;
            }
        }

        // After the poll comes a fixed 320 ms, so the call blocks for between about 336 ms and
        // 1.92 s.
        SystemClock.sleep(320L);
    }

    /**
     * Same blocking pattern as openInstructions, for the privacy policy page: up to 1.6 s of
     * polling plus 320 ms.
     */
    void openPrivacyPolicy() {
        GameState.uiTaskDone = false;
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://studio.example/privacy-policies/loco-run-privacy-policy"));
                    MainActivity.instance.startActivity(intent);
                } catch (Exception e) {
                }

                GameState.uiTaskDone = true;
            }
        });

        for (int attempt = 0; attempt < 100; attempt++) {
            SystemClock.sleep(16L);
            if (GameState.uiTaskDone) {
                break;
            }
        }

        SystemClock.sleep(320L);
    }

    /**
     * Builds a send intent with a JPEG stream when imageUri is given, copies the same text to the
     * clipboard, and opens a chooser on the UI thread. The calling thread blocks for up to 1.6 s
     * of polling plus a fixed 480 ms.
     */
    void share(final int distance, final Uri imageUri) {
        GameState.uiTaskDone = false;
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                // %,d groups digits by the default locale, so 12345 becomes 12,345 in an English
                // locale.
                String shareText = String.format("I got Distance %,d in Loco Run! Think you can beat me? Install here: https://play.google.com/store/apps/details?id=com.melnedor.locorun1 / @ExampleStudio / @ExampleGameApp", Integer.valueOf(distance));
                intent.putExtra("android.intent.extra.SUBJECT", "I just got the Highest Distance in Loco Run!");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                if (imageUri != null) {
                    intent.putExtra("android.intent.extra.STREAM", imageUri);
                }

                GameScreen.this.copyToClipboard(MainActivity.getAppContext(), shareText);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Runs on the UI thread, where starting an activity and showing toasts are done;
                // the read-permission flag lets the chosen app open the image.
                MainActivity.instance.startActivity(Intent.createChooser(intent, "Share via"));
                Toast.makeText(MainActivity.getAppContext(), "For Facebook, please Long-Press in the text field to Paste your score info. It's a FB bug!", Toast.LENGTH_LONG).show();
                Toast.makeText(MainActivity.getAppContext(), "For Facebook, please Long-Press in the text field to Paste your score info. It's a FB bug!", Toast.LENGTH_LONG).show();
                GameState.uiTaskDone = true;
            }
        });

        for (int attempt = 0; attempt < 100; attempt++) {
            SystemClock.sleep(16L);
            if (GameState.uiTaskDone) {
                break;
            }
        }

        SystemClock.sleep(480L);
    }

    void update() {
        // States 0 to 7 are handled by the menu and game objects, 8 to 13 here. Any other value
        // draws nothing but still counts a frame.
        switch (GameState.screenState) {
            case 0:
                GameContext.menu.updateMainMenu(MainActivity.getAppContext());
                break;
            case 1:
                GameContext.menu.updateOptionsMenu(MainActivity.getAppContext());
                break;
            case 2:
                GameContext.menu.updateTrainSelect(MainActivity.getAppContext());
                break;
            case 3:
                GameContext.menu.updateLevelSelect(MainActivity.getAppContext());
                break;
            case 4:
                GameContext.game.updateLongHaul(MainActivity.getAppContext());
                break;
            case 5:
                GameContext.game.updateTrackChallenge(MainActivity.getAppContext());
                break;
            case 6:
                GameContext.game.updateGameOver(MainActivity.getAppContext());
                break;
            case 7:
                GameContext.game.updateResults(MainActivity.getAppContext());
                break;
            case 8:
                this.updateContinueOffer(MainActivity.getAppContext());
                break;
            case 9:
                this.updateRewardedVideo(MainActivity.getAppContext());
                break;
            case 10:
                this.updateRatePrompt(MainActivity.getAppContext());
                break;
            case 11:
                this.updateLevelMap(MainActivity.getAppContext());
                break;
            case 12:
                this.updateInfoScreen(MainActivity.getAppContext());
                break;
            case 13:
                this.updateTutorial(MainActivity.getAppContext());
                break;
            default:
                break;
        }

        // The counter advances after the dispatch, so every screen reads the same value during one
        // update, and all blink and animation masks step once per call.
        ++GameState.frameCounter;
    }

    /**
     * One-second vibration, skipped when vibrationOff is nonzero; vibrateShort below is the same
     * for 200 ms.
     */
    void vibrateLong() {
        vibrate(1000L);
    }

    /**
     * True while either a purchase or a video could still extend the run.
     */
    boolean canContinue() {
        return this.canBuyContinue() || this.canWatchVideo();
    }

    void vibrateShort() {
        vibrate(200L);
    }

    /**
     * rateState 0 needs distance above 127. Buyers then need 3 purchase sessions and 20
     * games. Others need 30 games, or 17 games with a best distance of at least 200 (&& binds
     * tighter than ||). rateState 3 asks on each multiple of 25 of rateCounter and bumps the
     * counter so the same value cannot trigger twice. rateState 14 asks again after at least one
     * day. All other states never ask.
     */
    boolean checkRatePrompt() {
        switch (GameState.rateState) {
            case 0:
                if (GameState.distance <= 127) {
                    return false;
                }
                if (GameContext.games.getPurchaseCount() >= 1) {
                    if (GameState.purchaseSessions >= 3 && GameState.lhGames >= 20) {
                        this.startRatePrompt();
                        return true;
                    }
                } else if (GameState.lhGames >= 30 || GameState.highScores[0] >= 200 && GameState.lhGames >= 17) {
                    // Example: a player with no purchases, 17 games and a best of 250 is asked
                    // now; with a best of 150 the prompt waits until 30 games.
                    this.startRatePrompt();
                    return true;
                }
                return false;
            case 3:
                if (GameState.rateCounter >= 25 && GameState.rateCounter % 25 == 0) {
                    ++GameState.rateCounter;
                    this.startRatePrompt();
                    return true;
                }

                return false;
            case 14:
                // currentDay and rateReminderDay are compared as plain day numbers, so the
                // reminder comes back on any later day.
                if (GameState.currentDay - GameState.rateReminderDay >= 1) {
                    this.startRateReminder();
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * Draws tile 254 at 2.1 times its size in the top-left corner. backTapped is overwritten on
     * each call, so it reflects only this frame's touch; drawTitleText also writes it, and the
     * later call on a frame wins.
     */
    void drawBackButton() {
        GameContext.renderer.setTileCoordScaled(254);
        float buttonWidth = GameState.spriteWidth * 2.1F;
        float buttonHeight = 2.1F * GameState.spriteHeight;
        GameContext.renderer.addTile(254, 0.0F, 0.0F, buttonWidth, buttonHeight, false, false);
        GameState.backTapped = GameContext.hud.isTapIn(0.0F, 0.0F, buttonWidth, buttonHeight);
    }


    void showIdleDialog(MainActivity activity, boolean show) { }

    /**
     * Draws a tile that swells briefly about its centre. Swelling needs bits 5 and 6 set and bit 4
     * clear, 16 frames in every 128, with factor 1 + pingPong(frame & 15, 0, 7) / 24.
     */
    void drawPulsingTile(int index, int tile, float x, float y, float width, float height) {
        float centerX = x + width / 2.0F;
        float centerY = y + height / 2.0F;
        int frame = GameState.frameCounter;
        // Tiles 1 to 4 pulse one after another
        if (index >= 1 && index <= 4) {
            // Indexes 1 to 4 lag 16 frames per step, so neighbours pulse in turn: index 1 on
            // frames 96 to 111 of each 128, index 2 on 112 to 127, index 3 on 0 to 15 and index 4
            // on 16 to 31.
            frame -= (index - 1) * 16;
        }

        if ((frame & 0x60) == 96) {
            float pulse = GameContext.hud.pingPong(frame & 0xf, 0, 7) * 0.041666668F;
            float factor = 1.0F;
            float grown = pulse + 1.0F;
            if ((frame & 0x10) != 16) {
                factor = grown;
            }
            width *= factor;
            height *= factor;
        }

        GameContext.renderer.addTile(tile, centerX - width / 2.0F, centerY - height / 2.0F, width, height, false, false);
    }
}
