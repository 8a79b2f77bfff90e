/*
 * Stores a three-lane track as a grid of packed ints, with the tile type in the low byte and flags
 * in the next byte, and turns a scroll position in world units (1400 per row) into drawing and
 * runner placement. Each frame, loadStage walks the rows on screen and picks a sprite and
 * rectangle for each cell through the shared scratch rect _curRect. It sends these to the renderer
 * and queues tree rows for updateStageView to draw afterwards. resolveTile maps the runner's world
 * x and lane to an x coordinate, following tile types 2 to 5 through _slopeOffsets and setting
 * fields on GameContext.runner. markHitTiles rewrites type 2 and 3 cells and saves the old values
 * so prepareStage can restore them, while resetStage moves scrollX according to the runner's
 * state. The class also persists int arrays in SharedPreferences and shares a JPEG screenshot of
 * the GL frame.
 */
package com.melnedor.locorun1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;

import androidx.core.content.FileProvider;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Indexed as [lane][row], with lane 0..2 and row 0..76. A cell keeps its tile type in bits 0-7 and
 * its flags in bits 8-15, and every method here reads that layout.
 */
class LevelMap {
    /**
     * Scroll position in world units. Dividing it by 1400 gives the first row on screen. Only
     * _moveScrollRightIfVisible clamps it at 0; the other setters write it unchecked.
     */
    float scrollX;
    /**
     * Read here only by resetScrollToStart.
     */
    int rowCount;
    /**
     * Screen tops of rows queued by _queueTreeRow, paired with _pendingTrees1..3.
     */
    private float _pendingRow1;
    private float _pendingRow2;
    private float _pendingRow3;
    /**
     * Sprite id being set up for the current cell. In loadStage, -1 means the shared draw after
     * the switch is skipped.
     */
    private int _curObject;
    /**
     * A nonzero value marks a filled slot and is passed to _drawPairAt as its type, where only 1
     * draws anything.
     */
    private int _pendingTrees1 = 0;
    private int _pendingTrees2 = 0;
    private int _pendingTrees3 = 0;
    /**
     * Array.newInstance yields int[3][77], so any row index of 77 or more throws
     * ArrayIndexOutOfBoundsException in every accessor here.
     */
    int _cells[][] = (int[][]) Array.newInstance(int.class, 3, 77);
    // Per column: bonus count in bits 8-15, coin threshold in bits 0-7
    int columnState[] = new int[77];
    /**
     * These three names are bound to the same array object as _cells, so a write through any one
     * of them shows in all four.
     */
    int tiles[][] = _cells, rowCodes[][] = _cells, laneTiles[][] = _cells;
    /**
     * Scratch rectangle in screen pixels, shared by the helpers and by loadStage. Helpers leave
     * their last values in it, and callers rely on that.
     */
    private RectF _curRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
    /**
     * Phase of the type 10 strip animation. loadStage keeps it in 0..159.
     */
    private int _animationTicker = 0;
    /**
     * One-element value returned by _getXFromColumn for tile types 1 and 14 to 17.
     */
    private int[] _animationObstacleAdj = {142};
    // Pairs of x/y offsets along a slope, one pair per 20 world units of a tile
    private int[] _slopeOffsets = {0, 524, 0, 523, 0, 521, 0, 520, 0, 519, 0, 518, 0, 517, 0, 513, 0, 510, 0, 505, 0,
            502, 0, 498, 0, 494, 0, 491, 0, 486, 0, 482, 0, 476, 0, 472, 0, 466, 0, 458, 0, 450, 0, 445, 0, 435, 0,
            428, 0, 420, 0, 411, 0, 401, 0, 388, 0, 379, 0, 369, 0, 356, 0, 345, 0, 338, 0, 321, 0, 309, 0, 298, 0,
            286, 0, 271, 0, 257, 0, 242, 0, 224, 0, 212, 0, 198, 0, 184, 0, 174, 0, 161, 0, 152, 0, 143, 0, 132, 0,
            122, 0, 110, 0, 105, 0, 101, 0, 91, 0, 86, 0, 75, 0, 61, 0, 56, 0, 52, 0, 44, 0, 40, 0, 33, 0, 28, 0, 22,
            0, 20, 0, 17, 0, 13, 0, 11, 0, 9, 0, 7, 0, 5};
    /**
     * Sideways offset added to the lane centre for types 14 and 15. It is recomputed at most once
     * every three frames.
     */
    private int jitter = 0;
    /**
     * Value of GameState.frameCounter when jitter was last recomputed.
     */
    private int mLastRandomTick = 0;
    /**
     * Cells saved by markHitTiles before it rewrites them. The index is the row offset from the
     * first visible row, so only slots 0..3 are written.
     */
    private int _significantColumns[] = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Next write position in _recentSignificantColumns. It wraps 0..3.
     */
    private int mSignificantColumnIndex = 0;
    /**
     * Row value to purge from the recent ring on the next _removeMarkedValueInRecentValueArray
     * call. 0 means nothing is pending.
     */
    private int mMarkedColumns = 0;
    /**
     * Ring of the last four values passed to pushRecentValue. A 0 slot counts as empty, yet
     * containsMarkedValue(0) still matches it.
     */
    private int _recentSignificantColumns[] = {0, 0, 0, 0};
    /**
     * Pixel sizes derived once from density in the constructor, so the per-frame code avoids
     * repeated multiplies.
     */
    private int _spritePixHeight;
    private int _spritePixWidth;
    private int _wideTilePixWidth;
    private int _shortSpritePixWidth;
    private int _shortSpritePixHeight;
    private int _overlayPixWidth;
    private int _overlayPixHeight;

    /**
     * Rounds each size to the nearest pixel by adding 0.5 before truncating. For example, at
     * density 2 the sprite height is 2800 and the width is 564. It also publishes
     * GameState.scaledTileInt, which loadStage divides by, so this must run before the first
     * loadStage.
     */
    LevelMap(Context context) {
        GameState.scaledTileInt = (int) (GameState.density * 1400.0F);
        GameState.scaledTile = GameState.density * 1400.0F;
        float density = GameState.density;
        _spritePixHeight = (int) (1400.0F * density + 0.5);
        _spritePixWidth = (int) (density * 282.0F + 0.5);
        _wideTilePixWidth = (int) (800.0F * density + 0.5);
        _shortSpritePixWidth = (int) (282.0F * density + 0.5);
        _shortSpritePixHeight = (int) (320.0F * density + 0.5);
        _overlayPixWidth = (int) (370.0F * density + 0.5);
        _overlayPixHeight = (int) (density * 110.0F + 0.5);
    }

    /**
     * Reads size ints stored under the key prefix plus the index, and fills array[0..size-1]. A
     * key that was never saved reads as -1. The array must hold at least size entries. This pairs
     * with saveIntArray, which uses the same file and keys.
     */
    static void loadIntArray(Context appContext, int[] array, int size) {
        SharedPreferences prefs = appContext.getSharedPreferences("NUH", Context.MODE_PRIVATE);

        for (int i = 0; i < size; i++) {
            array[i] = prefs.getInt("NUH" + i, -1);
        }
    }

    /**
     * Zeroes every ring slot equal to mMarkedColumns and then clears the marker. The write index
     * is left alone, so freed slots are refilled only when pushRecentValue comes round to them. A
     * marker of 0 makes this a no-op.
     */
    private void _removeMarkedValueInRecentValueArray() {
        if (mMarkedColumns != 0) {
            if (_recentSignificantColumns[0] == mMarkedColumns) {
                _recentSignificantColumns[0] = 0;
            }
            if (_recentSignificantColumns[1] == mMarkedColumns) {
                _recentSignificantColumns[1] = 0;
            }
            if (_recentSignificantColumns[2] == mMarkedColumns) {
                _recentSignificantColumns[2] = 0;
            }
            if (_recentSignificantColumns[3] == mMarkedColumns) {
                _recentSignificantColumns[3] = 0;
            }
            mMarkedColumns = 0;
        }
    }

    /**
     * Writes array[0..size-1] under keys that loadIntArray reads back. apply() commits the edit in
     * memory right away and writes to disk in the background.
     */
    static void saveIntArray(Context appContext, int[] array, int size) {
        SharedPreferences.Editor prefs = appContext.getSharedPreferences("NUH", Context.MODE_PRIVATE).edit();

        for (int i = 0; i < size; i++) {
            prefs.putInt("NUH" + i, array[i]);
        }

        prefs.apply();
    }

    /**
     * The frame is the position within the current row divided by 94, giving 0..14. For example, x
     * 3000 has 200 into its row, which gives frame 2. Bit 0x100 is set on top for the
     * counter-clockwise case, after the plain frame has been stored.
     */
    private void _setRunner(float playerX, boolean rotateCounterClockWise) {
        int pix = ((int) playerX) % 1400;
        int rotation = GameContext.runner.rotationCode = pix / 94;
        if (rotateCounterClockWise) {
            GameContext.runner.rotationCode = rotation | 0x100;
        }
    }

    /**
     * Sets only the horizontal span. The caller sets top and bottom. Lane 1 sits at 757, or at 157
     * for types 18 and 20. Any lane outside 0..2 keeps the previous left value, and the width is
     * always 686 scaled.
     */
    private void _setRect(int laneNumber, int tileType) {
        if (laneNumber != 0) {
            if (laneNumber != 1) {
                if (laneNumber == 2) {
                    _curRect.left = GameState.density * 1182.0F;
                }
            } else if (tileType != 18 && tileType != 20) {
                _curRect.left = GameState.density * 757.0F;
            } else {
                _curRect.left = GameState.density * 157.0F;
            }
        } else {
            _curRect.left = GameState.density * -268.0F;
        }
        _curRect.right = _curRect.left + GameState.density * 686.0F;
    }

    /**
     * Horizontal span for the 400-wide scenery of types 11 to 13. The lane lookup is the same as
     * in _setRect, without the tile-type exception.
     */
    private void _setWideSceneryCoordinates(int lane) {
        if (lane != 0) {
            if (lane != 1) {
                if (lane == 2) {
                    _curRect.left = GameState.density * 1055.0F;
                }
            } else {
                _curRect.left = GameState.density * 600.0F;
            }
        } else {
            _curRect.left = GameState.density * 145.0F;
        }
        _curRect.right = _curRect.left + GameState.density * 400.0F;
    }

    /**
     * Reads the current GL framebuffer, so it must run on the thread that owns the GL context.
     * Returns null if any step throws.
     */
    private File takeScreenShot() {
        try {
            int pixelCount = GameState.screenWidth * GameState.screenHeight;
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pixelCount * 4);
            // RGBA bytes read as native little-endian ints come out as 0xAABBGGRR. Bitmap reads
            // ints as 0xAARRGGBB, so red and blue end up swapped here and are swapped back after
            // the 565 conversion below.
            byteBuffer.order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, GameState.screenWidth, GameState.screenHeight, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, byteBuffer);
            int[] pixels = new int[pixelCount];
            byteBuffer.asIntBuffer().get(pixels);
            Bitmap bitmap = Bitmap.createBitmap(GameState.screenWidth, GameState.screenHeight, Bitmap.Config.RGB_565);
            int width = GameState.screenWidth;
            // GL rows start at the bottom, so copy them upside down
            bitmap.setPixels(pixels, pixelCount - width, -width, 0, 0, width, GameState.screenHeight);

            short[] buff = new short[pixelCount];
            ShortBuffer buffer = ShortBuffer.wrap(buff);
            // Copies the converted 16-bit pixels out so the red and blue fields can be exchanged
            // in place.
            bitmap.copyPixelsToBuffer(buffer);
            for (int i = 0; i < pixelCount; ++i) {
                // BGR-565 to RGB-565
                short v = buff[i];
                // The low 5 bits move to the top, the 6 green bits stay put, and the top 5 move to
                // the bottom. Masking with 0xf800 first removes the sign extension of the short
                // before the shift.
                buff[i] = (short) (((v & 0x1f) << 11) | (v & 0x07e0) | ((v & 0xf800) >> 11));
            }

            ((Buffer) buffer).rewind();
            // The rewind is needed because copyPixelsToBuffer advanced the buffer's position;
            // without it, nothing would be read back.
            bitmap.copyPixelsFromBuffer(buffer);
            new File(getCacheDirPath(), "").mkdirs();
            // The name is fixed, so each share overwrites the previous file. Quality 50 keeps the
            // JPEG small.
            File myPath = new File(getCacheDirPath(), "LocoRunScrShot2.jpg");
            try (FileOutputStream fos = new FileOutputStream(myPath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.flush();
            }
            return myPath;
        } catch (Throwable e) {
            // No screenshot on any failure
            return null;
        }
    }

    /**
     * Adds amount and then clamps at 0. Every caller here passes a negative amount, so the scroll
     * only moves back toward 0.
     */
    private void _moveScrollRightIfVisible(float amount) {
        if ((scrollX += amount) < 0.0F) {
            scrollX = 0.0F;
        }
    }

    /**
     * Draws tile 22 and then the full-height 296 sprite at fixed columns for a queued tree row.
     * Types other than 1 draw nothing. _curRect and _curObject are left holding the 296 values.
     */
    private void _drawPairAt(int obsType, float columnTop) {
        if (obsType == 1) {
            _curObject = 22;
            float density = GameState.density;
            _curRect.top = columnTop + 280.0F * density;
            _curRect.bottom = 840.0F * density + _curRect.top;
            _curRect.left = density * 505.0F;
            _curRect.right = density * 590.0F + _curRect.left;
            GameContext.renderer.addTile(22, _curRect.left, _curRect.top, _curRect.right - _curRect.left,
                    _curRect.bottom - _curRect.top, false, false);
            _curObject = 296;
            _curRect.top = columnTop;
            _curRect.bottom = _spritePixHeight + columnTop;
            _curRect.left = 660.0F * GameState.density;
            _curRect.right = _spritePixWidth + _curRect.left;
            GameContext.renderer.addTile(296, _curRect.left, _curRect.top, _curRect.right - _curRect.left,
                    _curRect.bottom - _curRect.top, false, false);
        }
    }

    /**
     * Chooses the obstacle sprite for types 18 to 21 from the level index. Levels 1, 2 and 3 each
     * have their own sprite, and any other index uses 54.
     */
    private int _getObstacleSpritId() {
        int levelIndex = LevelRenderer.levelIndex;
        if (levelIndex != 1) {
            if (levelIndex != 2) {
                if (levelIndex != 3) {
                    return 54;
                }
                return 226;
            }
            return 14;
        }
        return 310;
    }

    private String getCacheDirPath() {
        return MainActivity.getAppContext().getCacheDir().getPath();
    }

    // Returns the slope offsets packed as y << 16 | x for the given tile type
    private int _getXFromColumn(int tileType, float playerXInWorld) {
        GameContext.runner.tileType = tileType;
        int step = ((int) playerXInWorld) % 1400 / 20;
        switch (tileType) {
            case 1:
                break;
            case 2:
            case 5:
                return _slopeOffsets[step * 2 + 1] << 16 | _slopeOffsets[step * 2];
            case 3:
            case 4:
                return (800 - _slopeOffsets[step * 2 + 1]) << 16 | (800 - _slopeOffsets[step * 2]);
            case 6:
                return -1;
            case 14:
            case 15:
            case 16:
            case 17:
                return _animationObstacleAdj[0];
            default:
                return 0;
        }
        return _animationObstacleAdj[0];
    }

    /**
     * World x of each lane centre. Any value other than 0 or 1 maps to 1325.
     */
    private float _getLaneCentre(int laneNumber) {
        if (laneNumber != 0) {
            if (laneNumber != 1) {
                return 1325.0F;
            } else {
                return 800.0F;
            }
        } else {
            return 275.0F;
        }
    }

    /**
     * Empties the recent ring and the pending marker. _significantColumns is left as it is,
     * because markHitTiles overwrites a slot before prepareStage reads it.
     */
    private void _clearAllSignificantRows() {
        mMarkedColumns = 0;
        mSignificantColumnIndex = 0;
        _recentSignificantColumns[3] = 0;
        _recentSignificantColumns[2] = 0;
        _recentSignificantColumns[1] = 0;
        _recentSignificantColumns[0] = 0;
    }

    /**
     * Counts the rows on screen the same way markHitTiles does: 1 when the next row's top is past
     * screenHeight - 20, and up to 4 otherwise. For example, at density 1 with scroll 0 and a
     * screen height of 5000, tops of 2800 and 4200 fit but 5600 does not, so it counts 3 rows.
     */
    void prepareStage() {
        float scroll = scrollX;
        int firstVisibleRow = (int) (scroll / 1400.0F);
        float tileHeight = GameState.density * 1400.0F;
        float visibleLimit = GameState.screenHeight - 20;
        float nextRowTop = (1400.0F - scroll % 1400.0F) * GameState.density + tileHeight;
        int nbRowsToLoad;
        if (nextRowTop < visibleLimit) {
            float rowAfter = nextRowTop + tileHeight;
            nbRowsToLoad = rowAfter < visibleLimit ? (rowAfter + tileHeight < visibleLimit ? 4 : 3) : 2;
        } else {
            nbRowsToLoad = 1;
        }
        int offset = 0;
        for (int row = firstVisibleRow; row < firstVisibleRow + nbRowsToLoad; row++) {
            for (int x = 0; x < 3; x++) {
                int cell = _cells[x][row];
                int tileType = cell & 0xFF;

                if (tileType == 2 || tileType == 3) {
                    // Restores the cell saved by markHitTiles. The slot is keyed by row offset from
                    // the first visible row, not by lane, so this only matches while scrollX still
                    // gives the same first row as when markHitTiles ran.
                    cell = _significantColumns[offset];
                }
                _cells[x][row] = cell;
            }
            offset++;
        }
    }

    /**
     * Writes into the ring at the current index and advances it. The & 3 wraps index 3 back to 0,
     * so the fifth value overwrites the first.
     */
    void pushRecentValue(int changeValue) {
        _recentSignificantColumns[mSignificantColumnIndex] = changeValue;
        mSignificantColumnIndex = (mSignificantColumnIndex + 1) & 3;
    }

    /**
     * Stores the packed value with no check. x is the lane and y the row.
     */
    void setTile(int x, int y, int value) {
        _cells[x][y] = value;
    }

    void resetScrollToStart() {
        // Puts the scroll two rows before rowCount, less the screen height in world units. For
        // example, with 10 rows, a screen height of 1920 and density 2, the scroll is 11200 - 960
        // = 10240. The result is not clamped, so a short track gives a negative scroll.
        scrollX = (rowCount - 2) * 1400 - GameState.screenHeight / GameState.density;
    }

    void prepareTutorial() {
        // Fixed start offset. Unlike resetScrollToStart, it ignores rowCount and the screen size.
        scrollX = 7938.0F;
    }

    void startRun() {
        scrollX = 2338.0F;
    }

    /**
     * Returns true if any type 2 or 3 cell in the visible rows was rewritten. whichSide is 0 for
     * one side and nonzero for the other, and it both chooses the flag and shifts the spawn point:
     * lane 1 with side 1 spawns at 800 - 160 + 320 = 960.
     */
    boolean markHitTiles(int whichSide) {
        // Entities are spawned only while a direction key is held, but the cells are rewritten
        // either way.
        boolean playMarkingSound = GameState.leftHeld || GameState.rightHeld;
        float scroll = scrollX;
        int row = (int) (scroll / 1400.0F);
        float tileHeight = GameState.density * 1400.0F;
        float visibleLimit = GameState.screenHeight - 20;
        // Same row count as prepareStage, so both walk the same rows and the offsets into
        // _significantColumns line up.
        float nextRowTop = (1400.0F - scroll % 1400.0F) * GameState.density + tileHeight;
        int numberRowsToCheck;
        if (nextRowTop < visibleLimit) {
            float rowAfter = nextRowTop + tileHeight;
            numberRowsToCheck = rowAfter < visibleLimit ? (rowAfter + tileHeight < visibleLimit ? 4 : 3) : 2;
        } else {
            numberRowsToCheck = 1;
        }
        boolean changed = false;
        int offset = 0;
        for (int currentRow = row; currentRow < row + numberRowsToCheck; currentRow++) {
            for (int x = 0; x < 3; x++) {
                int cell = _cells[x][currentRow];
                int tileType = cell & 0xFF;

                if (tileType == 2) {
                    // The slot is overwritten per row offset, so a later lane in the same row
                    // replaces the value saved for an earlier one.
                    _significantColumns[offset] = cell;
                    // Marked when repaired from the right side, plain otherwise
                    int newCell = tileType;
                    if (whichSide != 0) {
                        // ORing in 0x100 keeps the cell's other flag bits. The plain branch keeps
                        // only the type byte, which drops all flags.
                        newCell = cell | 0x100;
                    }
                    // A cell that already holds the target value counts as unchanged, so repeating
                    // the call with the same side returns false.
                    if (cell != newCell) {
                        if (playMarkingSound) {
                            GameContext.entities.spawnAt(currentRow,
                                    _getLaneCentre(x) - 160.0F + whichSide * 320, 1360.0F);
                        }
                        changed = true;
                    }
                    cell = newCell;
                } else if (tileType == 3) {
                    _significantColumns[offset] = cell;
                    // Marked when repaired from the left side, plain otherwise
                    int newCell = tileType;
                    if (whichSide == 0) {
                        newCell = cell | 0x100;
                    }
                    if (cell != newCell) {
                        if (playMarkingSound) {
                            GameContext.entities.spawnAt(currentRow,
                                    _getLaneCentre(x) - 160.0F + whichSide * 320, 1360.0F);
                        }
                        changed = true;
                    }
                    cell = newCell;
                }
                _cells[x][currentRow] = cell;
            }
            offset++;
        }
        return changed;
    }



    /**
     * Only records the value. _removeMarkedValueInRecentValueArray does the removal from the ring.
     */
    void setColumnToMarkOnScreen(int markValue) {
        mMarkedColumns = markValue;
    }

    void clearSelection() {
        GameState.selectionIndex = -1;
    }

    /**
     * On success it logs a SharedHiScore event with Success true through FlurryAgent, then saves
     * game and HUD state before handing a content URI and the top score to the share screen. On
     * failure it logs false and shows the HUD error instead.
     */
    void shareScreenshot() {
        File myPath = takeScreenShot();

        if (myPath != null) {
            GameState.eventParams.clear();
            GameState.eventParams.put("Success", "true");
            FlurryAgent.logEvent("SharedHiScore", GameState.eventParams);
            GameContext.games.save(MainActivity.getAppContext());
            GameContext.hud.saveAll(MainActivity.getAppContext());

            // FileProvider.getUriForFile needs a provider declared with this authority whose paths
            // cover the cache directory, or it throws IllegalArgumentException.
            Uri imageUri = FileProvider.getUriForFile(
                    MainActivity.getAppContext(), "com.melnedor.locorun1.provider", myPath);

            GameContext.screen.share(GameState.highScores[0], imageUri);
        } else {
            GameState.eventParams.clear();
            GameState.eventParams.put("Success", "false");
            FlurryAgent.logEvent("SharedHiScore", GameState.eventParams);
            GameContext.hud.showError();
        }
    }

    /**
     * First asks rowGenerator for the row behind the current one, which is -1 at scroll 0. Then
     * only the first matching runner state applies, in this order: finished, on ground, stunned,
     * suspended, airborne. Each branch lowers the scroll of GameContext.track only while velocityY
     * is positive.
     */
    void resetStage() {
        GameContext.rowGenerator.generateRow(getCurrentColumn() - 1, false);

        if (GameState.levelFinished) {
            // Snaps the view to the runner, using the same formula as resetView.
            scrollX = GameContext.runner.worldX - GameContext.runner.cameraOffset - GameContext.runner.speedCap;
        } else if (GameContext.runner.onGround) {
            if (GameContext.runner.velocityY > 0.0F) {
                GameContext.track._moveScrollRightIfVisible(-7.0F);
            }
        } else if (GameContext.runner.stunned) {
            float velocityY = GameContext.runner.velocityY;
            if (velocityY > 0.0F) {
                GameContext.track._moveScrollRightIfVisible(-(velocityY / 2.0F));
            }
        } else if (GameContext.runner.suspended) {
            // While the runner sits closer to the scroll than cameraOffset plus speedCap, the
            // scroll follows at twice velocityY. After that it ends the suspension and sets
            // levelFinished, so the next call takes the snap branch above.
            if ((GameContext.runner.worldX - GameContext.track.scrollX) < (GameContext.runner.cameraOffset + GameContext.runner.speedCap)) {
                GameContext.track._moveScrollRightIfVisible(-(GameContext.runner.velocityY * 2.0F));
            } else {
                GameContext.runner.suspended = false;
                GameState.levelFinished = true;
            }
        } else if (GameContext.runner.airborne) {
            if (!GameContext.runner.hitGround) {
                float velocityY = GameContext.runner.velocityY;
                if (velocityY > 0.0F) {
                    // The follow factor drops as progress nears the end. For example, velocityY 20
                    // at 96.5 percent moves the scroll by -15, and at 98 percent or more by -10.
                    float pctOfPlay = GameContext.runner.progressPercent;
                    if (pctOfPlay < 95.0F) {
                        GameContext.track._moveScrollRightIfVisible(-(velocityY * 0.95F));
                    } else if (pctOfPlay < 96.0F) {
                        GameContext.track._moveScrollRightIfVisible(-(velocityY * 0.9F));
                    } else if (pctOfPlay < 97.0F) {
                        GameContext.track._moveScrollRightIfVisible(-(velocityY * 0.75F));
                    } else if (pctOfPlay < 98.0F) {
                        GameContext.track._moveScrollRightIfVisible(-(velocityY * 0.6F));
                    } else {
                        GameContext.track._moveScrollRightIfVisible(-(velocityY * 0.5F));
                    }
                }
            } else {
                float velocityY = GameContext.runner.velocityY;
                if (velocityY > 0.0F) {
                    GameContext.track._moveScrollRightIfVisible(-(velocityY * 0.97F));
                }
            }
        }
    }

    void hideStage() {

    }

    /**
     * Sizes the two background tiles in three width bands. Below 560 pixels, both scale down to
     * fit. From 560 to 799 they are drawn at natural size and centred. At 800 and above, they
     * scale by (width - 240) / 560. For example, a width of 1080 gives ratio 1.5 and a main tile
     * of 840 by 330. The small band sits 60 scaled units below the main tile.
     */
    void drawBackground() {
        int screenWidth = GameState.screenWidth;
        float texLeft, texTop, texWidth, texHeight; // Background
        float scTexLeft, scTexTop, scTexWidth, scTexHeight; // Small band background

        if (screenWidth < 560) {
            float ratio = screenWidth / 560.0F;
            texHeight = 220.0F * ratio;
            texTop = (GameState.screenHeight - texHeight) / 2.0F;
            scTexWidth = 184.0F * ratio;
            scTexLeft = (GameState.screenWidth - scTexWidth) / 2.0F;
            texWidth = 560.0F * ratio;
            texLeft = 0.0F;
            scTexHeight = 40.0F * ratio;
            scTexTop = texTop + texHeight + ratio * 60.0F;
        } else if (screenWidth < 800) {
            texTop = (GameState.screenHeight - 220.0F) / 2.0F;
            scTexLeft = (GameState.screenWidth - 184.0F) / 2.0F;
            texLeft = (screenWidth - 560.0F) / 2.0F;
            scTexTop = texTop + 220.0F + 60.0F;
            scTexWidth = 184.0F;
            scTexHeight = 40.0F;
            texWidth = 560.0F;
            texHeight = 220.0F;
        } else {
            float ratio = (screenWidth - 800 + 560) / 560.0F;
            texWidth = 560.0F * ratio;
            texHeight = 220.0F * ratio;
            texTop = (GameState.screenHeight - texHeight) / 2.0F;
            scTexWidth = 184.0F * ratio;
            scTexLeft = (GameState.screenWidth - scTexWidth) / 2.0F;
            texLeft = (screenWidth - texWidth) / 2.0F;
            scTexHeight = 40.0F * ratio;
            scTexTop = texTop + texHeight + ratio * 60.0F;
        }

        GameContext.renderer.addTile(2, texLeft, texTop, texWidth, texHeight, false, false);
        GameContext.renderer.addTile(1, scTexLeft, scTexTop, scTexWidth, scTexHeight, false, false);
    }

    /**
     * Drains the three tree slots in order and empties each one, so a row queued by loadStage is
     * drawn at most once.
     */
    void updateStageView() {
        if (_pendingTrees1 != 0) {
            _drawPairAt(_pendingTrees1, _pendingRow1);
            _pendingTrees1 = 0;
        }
        if (_pendingTrees2 != 0) {
            _drawPairAt(_pendingTrees2, _pendingRow2);
            _pendingTrees2 = 0;
        }
        if (_pendingTrees3 != 0) {
            _drawPairAt(_pendingTrees3, _pendingRow3);
            _pendingTrees3 = 0;
        }
    }

    // Draws the strip of tile 25 across the row and leaves tile 24 in the current rect
    private void _setUpBanner(int columnTop, int currentRow, float bannerLeft) {
        _curRect.top = columnTop + 345 * GameState.density;
        _curRect.bottom = _curRect.top + 710 * GameState.density;
        _curObject = 25;
        for (int tile = 0; tile < 5; tile++) {
            float left = tile * 160 * 2 * GameState.density;
            _curRect.left = left;
            _curRect.right = GameState.density * 320.0F + left;
            GameContext.renderer.addTile(_curObject, left, _curRect.top, _curRect.right - left,
                    _curRect.bottom - _curRect.top, false, false);
        }
        _curObject = 24;
        int bannerWidth = GameContext.renderer.getTextureSize(24) & 0xffff;
        _curRect.left = bannerLeft * GameState.density;
        _curRect.right = _curRect.left + bannerWidth * GameState.density;
        if (currentRow != GameState.lastBannerRow) {
            GameState.lastBannerRow = currentRow;
            GameContext.hud.onBannerRowVisible();
        }
    }

    // Registers a row whose trees are drawn later by updateStageView()
    private void _queueTreeRow(int columnTop) {
        if (_pendingTrees1 == 0) {
            _pendingTrees1 = 1;
            _pendingRow1 = columnTop;
        } else if (_pendingTrees2 == 0) {
            _pendingTrees2 = 1;
            _pendingRow2 = columnTop;
        } else {
            _pendingTrees3 = 1;
            _pendingRow3 = columnTop;
        }
    }

    void loadStage() {
        // Tree slots are cleared before this frame's rows queue new ones. updateStageView must
        // therefore run after loadStage in the same frame, or nothing queued here is drawn.
        _pendingTrees3 = 0;
        _pendingTrees2 = 0;
        _pendingTrees1 = 0;
        // Level 2 runs the animation at half speed. The ticker wraps to 0 at 160, so the type 10
        // strip slides at most 318 units before restarting.
        if (LevelRenderer.levelIndex != 2) {
            _animationTicker += 2;
        } else {
            _animationTicker++;
        }
        if (_animationTicker >= 160) {
            _animationTicker = 0;
        }
        int currentRow = getCurrentColumn();
        int scaledTile = GameState.scaledTileInt;
        // Two rows are added to cover the partly visible rows at the top and bottom.
        int rowsPerScreen = GameState.screenHeight / scaledTile + 2;
        // Screen top of the first row, which is negative by how far scrollX has moved into it. For
        // example, scroll 2100 at density 2 gives (int) -1400.5 = -1400.
        int columnTop = (int) (0.0 - (scrollX % 1400.0F * GameState.density + 0.5));
        float texLeft2 = 0.0F;
        float texTop2 = 0.0F;
        // Declared outside both loops, so a banner armed in lane 0 of one row stays armed until a
        // type 1 cell in lane 2 uses it, even in a later row.
        boolean pendingBanner = false;
        int obsID = 0;

        for (int row = 0; row < rowsPerScreen; row++) {
            for (int lane = 0; lane < 3; lane++) {
                int cell = _cells[lane][currentRow];
                int cellFlags = cell & 0xff00;
                int tileType = cell & 0xff;
                // Reset for each cell, so a case that sets nothing draws nothing.
                _curObject = -1;
                boolean flipX = false;
                boolean flipY = false;
                boolean drawOverlay = false;
                boolean overlayFlipped = false;

                switch (tileType) {
                    case 0:
                    case 100:
                    case 101:
                        // Empty cells and lane links draw nothing
                        break;
                    case 1:
                        _curObject = 296;
                        _curRect.top = columnTop;
                        _curRect.bottom = _spritePixHeight + _curRect.top;
                        if (lane == 0) {
                            _curRect.left = GameState.density * 135.0F;
                            _curRect.right = _curRect.left + _spritePixWidth;
                        } else if (lane == 1) {
                            _curRect.left = GameState.density * 660.0F;
                            _curRect.right = _curRect.left + _spritePixWidth;
                        } else if (lane == 2) {
                            _curRect.left = 1185.0F * GameState.density;
                            _curRect.right = _spritePixWidth + _curRect.left;
                            // Lane 2 draws its own sprite here so that the banner from
                            // pendingBanner can take over _curObject and be drawn by the shared
                            // draw below.
                            GameContext.renderer.addTile(296, _curRect.left, _curRect.top,
                                    _curRect.right - _curRect.left, _curRect.bottom - _curRect.top, false, false);
                            _curObject = -1;
                            if (pendingBanner) {
                                _setUpBanner(columnTop, currentRow, 1226.0F);
                                pendingBanner = false;
                            }
                        }
                        break;
                    case 2:
                        _curObject = 293;
                        _curRect.top = columnTop;
                        _curRect.bottom = _spritePixHeight + _curRect.top;
                        // Only lanes 0 and 1 draw the wide sprite plus an overlay, 294 or 295
                        // depending on whether any flag bit is set. Lane 2 draws nothing.
                        if (lane == 0 || lane == 1) {
                            _curRect.left = (lane == 0 ? 134.0F : 659.0F) * GameState.density;
                            _curRect.right = _wideTilePixWidth + _curRect.left;
                            texLeft2 = _curRect.left - GameState.density * 38.0F;
                            texTop2 = _curRect.top + (_spritePixHeight - _overlayPixHeight);
                            drawOverlay = true;
                            obsID = cellFlags != 0 ? 295 : 294;
                        } else if (lane == 2) {
                            _curObject = -1;
                        }
                        break;
                    case 3:
                        _curObject = 293;
                        _curRect.top = columnTop;
                        _curRect.bottom = _spritePixHeight + _curRect.top;
                        if (lane == 0) {
                            _curObject = -1;
                        } else if (lane == 1 || lane == 2) {
                            _curRect.left = (lane == 1 ? 142.0F : 667.0F) * GameState.density;
                            _curRect.right = _wideTilePixWidth + _curRect.left;
                            texLeft2 = _curRect.left + GameState.density * 468.0F;
                            texTop2 = _curRect.top + (_spritePixHeight - _overlayPixHeight);
                            obsID = cellFlags != 0 ? 295 : 294;
                            drawOverlay = true;
                            overlayFlipped = true;
                        }
                        flipX = true;
                        break;
                    case 4:
                        _curObject = 293;
                        // Starts 2 pixels higher and is 2 pixels taller, so it overlaps the row
                        // above.
                        _curRect.top = columnTop - 2;
                        _curRect.bottom = _curRect.top + _spritePixHeight + 2.0F;
                        if (lane == 0) {
                            _curRect.left = GameState.density * 134.0F;
                            _curRect.right = _curRect.left + _wideTilePixWidth;
                        } else if (lane == 1) {
                            _curRect.left = GameState.density * 659.0F;
                            _curRect.right = _curRect.left + _wideTilePixWidth;
                        } else if (lane == 2) {
                            _curRect.left = GameState.density * 1184.0F;
                            _curRect.right = _curRect.left + _wideTilePixWidth;
                        }
                        flipY = true;
                        break;
                    case 5:
                        _curObject = 293;
                        _curRect.top = columnTop - 2;
                        _curRect.bottom = _curRect.top + _spritePixHeight + 2.0F;
                        if (lane == 0) {
                            // The negative left places the lane 0 piece partly off the left edge.
                            _curRect.left = GameState.density * -383.0F;
                            _curRect.right = _curRect.left + _wideTilePixWidth;
                        } else if (lane == 1) {
                            _curRect.left = GameState.density * 142.0F;
                            _curRect.right = _curRect.left + _wideTilePixWidth;
                        } else if (lane == 2) {
                            _curRect.left = GameState.density * 667.0F;
                            _curRect.right = _curRect.left + _wideTilePixWidth;
                        }
                        flipX = true;
                        flipY = true;
                        break;
                    case 6:
                        _curObject = 292;
                        // The short sprite sits on the bottom of the row. If the row is in the
                        // recent ring, the full-height 296 sprite is drawn instead, with the same
                        // left edge and the short width.
                        _curRect.top = _spritePixHeight - _shortSpritePixHeight + columnTop;
                        _curRect.bottom = _curRect.top + _shortSpritePixHeight;
                        if (lane == 0) {
                            _curRect.left = GameState.density * 135.0F;
                            _curRect.right = _curRect.left + _shortSpritePixWidth;
                        } else if (lane == 1) {
                            _curRect.left = GameState.density * 660.0F;
                            _curRect.right = _curRect.left + _shortSpritePixWidth;
                        } else if (lane == 2) {
                            _curRect.left = GameState.density * 1185.0F;
                            _curRect.right = _curRect.left + _shortSpritePixWidth;
                        }
                        if (containsMarkedValue(currentRow)) {
                            _curObject = 296;
                            _curRect.top = columnTop;
                            _curRect.bottom = _curRect.top + _spritePixHeight;
                        }
                        break;
                    case 7:
                        // The trees are drawn later by updateStageView. Only the band of five tile
                        // 25 pieces is drawn here, and _curObject is then cleared so the shared
                        // draw skips it.
                        _queueTreeRow(columnTop);
                        _curRect.top = columnTop + 412.0F * GameState.density;
                        _curRect.bottom = _curRect.top + GameState.density * 576.0F;
                        _curObject = 25;
                        for (int tile = 0; tile < 5; tile++) {
                            float left = tile * 160 * 2 * GameState.density;
                            _curRect.left = left;
                            _curRect.right = GameState.density * 320.0F + left;
                            GameContext.renderer.addTile(_curObject, left, _curRect.top, _curRect.right - left,
                                    _curRect.bottom - _curRect.top, false, false);
                        }
                        _curObject = -1;
                        break;
                    case 16:
                        // Records this row as the bonus row before drawing the same banner as type
                        // 8.
                        RunnerController.bonusStep = currentRow;
                        _setUpBanner(columnTop, currentRow, 176.0F);
                        break;
                    case 8:
                        _setUpBanner(columnTop, currentRow, 176.0F);
                        break;
                    case 17:
                        RunnerController.bonusStep = currentRow;
                        // Only lane 0 arms the banner. A type 9 or 17 cell in a later lane of the
                        // same row disarms it again.
                        pendingBanner = lane == 0;
                        _curObject = -1;
                        break;
                    case 9:
                        pendingBanner = lane == 0;
                        _curObject = -1;
                        break;
                    case 10:
                        _queueTreeRow(columnTop);
                        _curRect.top = columnTop + 400.0F * GameState.density;
                        _curRect.bottom = _curRect.top + GameState.density * 600.0F;
                        _curObject = 27;
                        // Animated strip moving with the ticker
                        for (int tile = 0; tile < 6; tile++) {
                            float shift = (tile * 160 - _animationTicker) * 2;
                            float left = shift * GameState.density;
                            _curRect.left = left;
                            _curRect.right = GameState.density * 320.0F + left;
                            GameContext.renderer.addTile(_curObject, left, _curRect.top, _curRect.right - left,
                                    _curRect.bottom - _curRect.top, false, false);
                        }
                        _curObject = -1;
                        break;
                    case 11:
                        // Draws 244 at 680 tall and one 243 at 360, then leaves a second 243 rect
                        // below them for the shared draw. That adds up to 1400 scaled units, plus
                        // the half-pixel rounding of each piece.
                        _curObject = 244;
                        _curRect.top = columnTop;
                        _curRect.bottom = _curRect.top + (GameState.density * 680.0F + 0.5F);
                        _setWideSceneryCoordinates(lane);
                        GameContext.renderer.addTile(_curObject, _curRect.left, _curRect.top,
                                _curRect.right - _curRect.left, _curRect.bottom - _curRect.top, false, false);
                        _curObject = 243;
                        _curRect.top = _curRect.bottom;
                        _curRect.bottom = GameState.density * 360.0F + _curRect.top + 0.5F;
                        GameContext.renderer.addTile(243, _curRect.left, _curRect.top,
                                _curRect.right - _curRect.left, _curRect.bottom - _curRect.top, false, false);
                        _curRect.top = _curRect.bottom;
                        _curRect.bottom = _curRect.top + GameState.density * 360.0F + 0.5F;
                        break;
                    case 12:
                        // Draws three 360-tall 243 pieces and leaves a fourth for the shared draw.
                        _curObject = 243;
                        _curRect.top = columnTop;
                        _curRect.bottom = _curRect.top + GameState.density * 360.0F + 0.5F;
                        _setWideSceneryCoordinates(lane);
                        GameContext.renderer.addTile(_curObject, _curRect.left, _curRect.top,
                                _curRect.right - _curRect.left, _curRect.bottom - _curRect.top, false, false);
                        _curRect.top = _curRect.bottom;
                        _curRect.bottom = GameState.density * 360.0F + _curRect.top + 0.5F;
                        GameContext.renderer.addTile(_curObject, _curRect.left, _curRect.top,
                                _curRect.right - _curRect.left, _curRect.bottom - _curRect.top, false, false);
                        _curRect.top = _curRect.bottom;
                        _curRect.bottom = GameState.density * 360.0F + _curRect.top + 0.5F;
                        GameContext.renderer.addTile(_curObject, _curRect.left, _curRect.top,
                                _curRect.right - _curRect.left, _curRect.bottom - _curRect.top, false, false);
                        _curRect.top = _curRect.bottom;
                        _curRect.bottom = _curRect.top + GameState.density * 360.0F + 0.5F;
                        break;
                    case 13:
                        _curObject = 243;
                        _curRect.top = columnTop;
                        _curRect.bottom = _curRect.top + GameState.density * 360.0F + 0.5F;
                        _setWideSceneryCoordinates(lane);
                        GameContext.renderer.addTile(_curObject, _curRect.left, _curRect.top,
                                _curRect.right - _curRect.left, _curRect.bottom - _curRect.top, false, false);
                        _curRect.top = _curRect.bottom;
                        _curRect.bottom = GameState.density * 360.0F + _curRect.top + 0.5F;
                        GameContext.renderer.addTile(_curObject, _curRect.left, _curRect.top,
                                _curRect.right - _curRect.left, _curRect.bottom - _curRect.top, false, false);
                        _curObject = 244;
                        // The 244 piece starts 2 pixels up to overlap the piece above, and is
                        // flipped vertically by the shared draw.
                        _curRect.top = _curRect.bottom - 2.0F;
                        _curRect.bottom = _curRect.top + GameState.density * 680.0F + 0.5F;
                        flipY = true;
                        break;
                    case 14:
                        _curObject = 28;
                        _curRect.top = columnTop;
                        _curRect.bottom = _curRect.top + _spritePixHeight;
                        if (lane == 0) {
                            _curRect.left = -37.0F * GameState.density;
                            _curRect.right = _curRect.left + GameState.density * 624.0F;
                        } else if (lane == 1) {
                            _curRect.left = 488.0F * GameState.density;
                            _curRect.right = _curRect.left + GameState.density * 624.0F;
                        } else if (lane == 2) {
                            _curRect.left = GameState.density * 1013.0F;
                            _curRect.right = _curRect.left + GameState.density * 624.0F;
                        }
                        break;
                    case 15:
                        _curObject = 29;
                        _curRect.top = columnTop;
                        _curRect.bottom = _curRect.top + _spritePixHeight;
                        if (lane == 0) {
                            _curRect.left = -65.0F * GameState.density;
                            _curRect.right = _curRect.left + GameState.density * 680.0F;
                        } else if (lane == 1) {
                            _curRect.left = 460.0F * GameState.density;
                            _curRect.right = _curRect.left + GameState.density * 680.0F;
                        } else if (lane == 2) {
                            _curRect.left = 985.0F * GameState.density;
                            _curRect.right = _curRect.left + GameState.density * 680.0F;
                        }
                        break;
                    case 18:
                    case 19:
                        _curObject = _getObstacleSpritId();
                        // Lower half of the row. _setRect then picks the lane span, and any flag
                        // bit mirrors the sprite.
                        _curRect.top = columnTop + GameState.density * 700.0F;
                        _curRect.bottom = _curRect.top + GameState.density * 700.0F;
                        _setRect(lane, tileType);
                        flipX = cellFlags != 0;
                        break;
                    case 20:
                    case 21:
                        _curObject = _getObstacleSpritId();
                        // Starts 180 scaled units above the row top, so it reaches into the row
                        // above.
                        _curRect.top = columnTop - 180.0F * GameState.density;
                        _curRect.bottom = _curRect.top + GameState.density * 700.0F;
                        _setRect(lane, tileType);
                        flipX = cellFlags != 0;
                        break;
                    default:
                        break;
                }
                if (_curObject != -1) {
                    GameContext.renderer.addTile(_curObject, _curRect.left, _curRect.top,
                            _curRect.right - _curRect.left, _curRect.bottom - _curRect.top, flipX,
                            flipY);
                    // The overlay is drawn only after its base sprite, using the position saved by
                    // type 2 or 3.
                    if (drawOverlay) {
                        _curObject = obsID;
                        _curRect.top = texTop2;
                        _curRect.bottom = _overlayPixHeight + texTop2;
                        _curRect.left = texLeft2;
                        _curRect.right = _overlayPixWidth + texLeft2;
                        GameContext.renderer.addTile(obsID, texLeft2, texTop2, _curRect.right - texLeft2,
                                _curRect.bottom - texTop2, overlayFlipped, false);
                    }
                }
            }
            // Moves down one row on screen and one row in the grid.
            columnTop += scaledTile;
            currentRow++;
        }
    }

    float getMaxScroll() {
        // Same formula as resetScrollToStart, but using the row count of trackGenerator.
        return (GameContext.trackGenerator.getRowCount() - 2) * 1400 - GameState.screenHeight / GameState.density;
    }

    /**
     * Returns the runner's world x for lane, using the cell at tileLane in row playerXInWorld /
     * 1400. It also updates blockedRight, tileIndex, bonusCount and rotationCode on the runner.
     * Cases that match no lane combination return 0.
     */
    int resolveTile(float playerXInWorld, int lane, int tileLane) {
        int columnNumber = (int) (playerXInWorld / 1400.0F);
        int cell = _cells[tileLane][columnNumber];
        int objectType = cell & 0xff;
        RunnerController runner = GameContext.runner;
        runner.blockedRight = (cell & 0xff00) >> 8;
        runner.tileIndex = columnNumber;
        RunnerController.bonusCount = 0;

        // 100 and 101 link to the tile in the lane to the right or left
        if (objectType == 100) {
            // A link cell reads the next lane over and also moves laneIndex. Cells that are not
            // links leave laneIndex as it is.
            int linked = _cells[runner.laneIndex = tileLane + 1][columnNumber];
            objectType = linked & 0xff;
            runner.blockedRight = (linked & 0xff00) >> 8;
        } else if (objectType == 101) {
            int linked = _cells[runner.laneIndex = tileLane - 1][columnNumber];
            objectType = linked & 0xff;
            runner.blockedRight = (linked & 0xff00) >> 8;
        }

        // Cleared before the switch, so only the slope branches that call _setRunner leave a
        // rotation frame.
        runner.rotationCode = -1;
        switch (objectType) {
            case 0:
            case 1:
            case 6:
                _getXFromColumn(objectType, playerXInWorld);
                if (lane == 0) {
                    return 275;
                }
                if (lane == 1) {
                    return 800;
                }
                if (lane == 2) {
                    return 1325;
                }
                break;
            case 2: {
                // Lane changes on this tile start from nextLane 0 or 1. Off the lane, the x
                // follows the packed offset. For example, at x 1450 from lane 0 it gives 521 + 275
                // = 796. nextLane 2 falls through to 0.
                int offsets = _getXFromColumn(2, playerXInWorld);
                RunnerController slopeRunner = GameContext.runner;
                slopeRunner.changingLane = false;
                int fromLane = slopeRunner.nextLane;
                if (fromLane == 0) {
                    if (lane == 0) {
                        return 275;
                    }
                    slopeRunner.changingLane = true;
                    _setRunner(playerXInWorld, false);
                    return (offsets >> 16) + 275;
                }
                if (fromLane == 1) {
                    if (lane == 1) {
                        return 800;
                    }
                    slopeRunner.changingLane = true;
                    _setRunner(playerXInWorld, false);
                    return (offsets >> 16) + 800;
                }
                break;
            }
            case 3: {
                // Mirror case using the 800 - offset values: x 1450 from lane 1 gives 279, and
                // from lane 2 gives 279 + 518 = 797.
                int offsets = _getXFromColumn(3, playerXInWorld);
                RunnerController slopeRunner = GameContext.runner;
                slopeRunner.changingLane = false;
                int fromLane = slopeRunner.nextLane;
                if (fromLane == 1) {
                    if (lane == 1) {
                        return 800;
                    }
                    slopeRunner.changingLane = true;
                    _setRunner(playerXInWorld, true);
                    return offsets >> 16;
                }
                if (fromLane == 2) {
                    if (lane == 2) {
                        return 1325;
                    }
                    slopeRunner.changingLane = true;
                    _setRunner(playerXInWorld, true);
                    return (offsets >> 16) + 800 - 282;
                }
                break;
            }
            case 4: {
                int offsets = _getXFromColumn(4, playerXInWorld);
                // Types 4 and 5 test laneIndex and tileLane instead of lane and nextLane.
                // Combinations not listed fall back to 1325 for type 4 and 275 for type 5.
                int currentLane = GameContext.runner.laneIndex;
                if (currentLane == 0 && tileLane == 0) {
                    return 275;
                }
                if (currentLane == 0 && tileLane == 1) {
                    _setRunner(playerXInWorld, true);
                    return offsets >> 16;
                }
                if (currentLane == 1 && tileLane == 1) {
                    return 800;
                }
                if (currentLane == 1 && tileLane == 2) {
                    _setRunner(playerXInWorld, true);
                    return (offsets >> 16) + 800 - 282;
                }
                return 1325;
            }
            case 5: {
                int offsets = _getXFromColumn(5, playerXInWorld);
                int currentLane = GameContext.runner.laneIndex;
                if (currentLane == 1 && tileLane == 0) {
                    _setRunner(playerXInWorld, false);
                    return (offsets >> 16) + 275;
                }
                if (currentLane == 1 && tileLane == 1) {
                    return 800;
                }
                if (currentLane == 2 && tileLane == 1) {
                    _setRunner(playerXInWorld, false);
                    return (offsets >> 16) + 800;
                }
                if (currentLane == 2 && tileLane == 2) {
                    return 1325;
                }
                return 275;
            }
            case 14:
            case 15: {
                int tick = GameState.frameCounter;
                // If frameCounter drops below mLastRandomTick, the old jitter is kept until the
                // counter passes it again.
                if (tick > mLastRandomTick + 2) {
                    // New random sideways jitter every few ticks
                    mLastRandomTick = tick;
                    // The masked random value is 0..127. Shifting by 64 gives -64..63, and scaling
                    // by 0.7 gives -44..44 after truncation. For example, a raw value of 100
                    // becomes 25, and 50 at density 2.
                    jitter = (int) (((GameState.random.nextInt() & 0x7f) - 64) * 0.7F);
                    jitter = (int) (jitter * GameState.density);
                }
                _getXFromColumn(objectType, playerXInWorld);
                int columnData = GameContext.track.columnState[columnNumber];
                // The bonus count sits in bits 8 and up of columnState. The row is recorded as the
                // bonus step.
                RunnerController.bonusCount = columnData >> 8;
                RunnerController.bonusStep = columnNumber;
                // The low byte of columnState is a coin threshold. At or below it, the jitter is
                // cleared and stays 0 until the next draw.
                if (RunnerController.scaledSpeed <= (columnData & 0xff)) {
                    jitter = 0;
                }
                if (lane == 0) {
                    return jitter + 275;
                }
                if (lane == 1) {
                    return jitter + 800;
                }
                if (lane == 2) {
                    return jitter + 1325;
                }
                return 0;
            }
            case 16:
            case 17:
                _getXFromColumn(objectType, playerXInWorld);
                // Same bonus bookkeeping as types 14 and 15, but with no jitter.
                RunnerController.bonusCount = GameContext.track.columnState[columnNumber] >> 8;
                RunnerController.bonusStep = columnNumber;
                if (lane == 0) {
                    return 275;
                }
                if (lane == 1) {
                    return 800;
                }
                if (lane == 2) {
                    return 1325;
                }
                return 0;
            default:
                return 0;
        }
        return 0;
    }

    /**
     * Returns the packed cell, flags included.
     */
    int getTile(int x, int y) {
        return _cells[x][y];
    }


    /**
     * Row at the top of the view, with the fraction truncated. Scroll 2900 gives row 2.
     */
    int getCurrentColumn() {
        return (int) (scrollX / 1400.0F);
    }

    int columnOf(float yCoordinate) {
        return (int) (yCoordinate / 1400.0F);
    }

    /**
     * worldX is cast to int before the integer division, so 2799.9 gives row 1.
     */
    int getPlayerColumn() {
        return (int) GameContext.runner.worldX / 1400;
    }




    int currentCheckpoint() {
        // Subtracting 840 first makes the result change 840 units into a row. Cast truncation
        // toward zero maps every worldX below 2240 to 0. For example, worldX 2000 gives 1160 /
        // 1400 = 0.
        return (int) (GameContext.runner.worldX - 840.0) / 1400;
    }

    float getStartY() {
        // Screen y of a fixed world position, relative to the current scroll.
        return (10010.0F - GameContext.track.scrollX) * GameState.density;
    }

    float getTurnY() {
        return (4410.0F - GameContext.track.scrollX) * GameState.density;
    }

    /**
     * True only on a type 6 cell in the runner's lane, once less than 400 units of that row
     * remain, that is, past 1000 units in. For example, worldX 2450 is 1050 into row 1, so 350
     * remain: it records checkpoint 1 and returns true.
     */
    boolean isOnLandingTile() {
        RunnerController runner = GameContext.runner;
        int columnNumber = (int) runner.worldX / 1400;
        if ((getTile(runner.laneIndex, columnNumber) & 0xff) == 6) {
            if (1400 - (int) (GameContext.runner.worldX % 1400.0F) >= 400) {
                return false;
            }
            RunnerController.lastCheckpoint = columnNumber;
            return true;
        }
        return false;
    }

    /**
     * The first removal clears any earlier marker. The player's row is then marked and removed
     * from the recent ring, which leaves the marker at 0. Row 0 is never removed, because a marker
     * of 0 means nothing is pending.
     */
    void onPlayerDied() {
        GameState.levelFinished = true;
        GameContext.entities.reset();
        _removeMarkedValueInRecentValueArray();
        setColumnToMarkOnScreen(getPlayerColumn());
        _removeMarkedValueInRecentValueArray();
    }

    /**
     * With pooling on, only rowGenerator is reset. Otherwise trackGenerator is cleared before
     * rowGenerator is reset and refilled. The scroll is set last, so resetScrollToStart uses
     * rowCount as it stands after the generators have run.
     */
    void reset() {
        Arrays.fill(columnState, 0);

        if (GameState.usePooling) {
            GameContext.rowGenerator.reset();
        } else {
            GameContext.trackGenerator.clear();
            GameContext.rowGenerator.reset();
            GameContext.rowGenerator.refill();
        }
        _clearAllSignificantRows();
        resetScrollToStart();
    }

    void resetView() {
        // Places the runner cameraOffset plus speedCap units ahead of the top of the view. The
        // result is not clamped.
        scrollX = GameContext.runner.worldX - GameContext.runner.cameraOffset - GameContext.runner.speedCap;
    }

    void updatePlayerRow() {
        // Adding 400 moves the switch to the next index 400 units before each row boundary. For
        // example, worldX 1000 gives index 1.
        GameContext.runner.tileIndex = (int) ((GameContext.runner.worldX + 400.0F) / 1400.0F);
    }

    /**
     * Membership test on the four ring slots. Passing 0 also matches any empty slot.
     */
    boolean containsMarkedValue(int value) {
        return (_recentSignificantColumns[0] == value || _recentSignificantColumns[1] == value
                || _recentSignificantColumns[2] == value || _recentSignificantColumns[3] == value);
    }
}
