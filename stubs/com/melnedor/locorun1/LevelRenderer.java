// Stand-in for the game's OpenGL renderer (a renderer is not rebuilt): it draws nothing. It keeps
// the one sprite size table the game's layout and hit areas are built from, answers the size
// queries from it, and records each frame's draw calls so a run can show what a frame drew.
package com.melnedor.locorun1;

import java.util.ArrayList;
import java.util.List;

class LevelRenderer {

    /** One recorded draw call: sprite id, rectangle in screen px, flips, angle and pivot, atlas. */
    static final class Draw {
        final int id;
        final float x, y, w, h, angle, pivotX, pivotY;
        final boolean flipX, flipY, packed;
        final int texture;

        Draw(int id, float x, float y, float w, float h, float angle, float pivotX, float pivotY,
             boolean flipX, boolean flipY, boolean packed, int texture) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.angle = angle;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.flipX = flipX;
            this.flipY = flipY;
            this.packed = packed;
            this.texture = texture;
        }

        @Override
        public String toString() {
            return (packed ? "p" : "") + id + "@" + Math.round(x) + "," + Math.round(y) + " "
                    + Math.round(w) + "x" + Math.round(h) + (angle != 0 ? " r" + Math.round(angle) : "");
        }
    }

    /** The level texture the world draws with (0..4); the map's texture (5) leaves it. */
    static int levelIndex;
    static int theme;

    /** Design-unit sizes, width | height << 16; ids not listed use DEFAULT_SIZE. */
    private static final int DEFAULT_SIZE = 100 | 100 << 16;
    private static final int[][] SIZES = {
            // title backdrop and its band (LevelMap.drawBackground)
            {1, 184, 40}, {2, 560, 220},
            // lane tiles and the lane banner (LevelMap rects; 24 is centred on lanes 275/1325)
            {24, 198, 710}, {292, 282, 320}, {293, 800, 1400}, {296, 282, 1400},
            // trains, one per world (440 x 2640 in play)
            {282, 180, 1080}, {283, 180, 1080}, {284, 180, 1080}, {285, 180, 1080},
            {286, 180, 1080}, {287, 180, 1080}, {288, 180, 1080}, {289, 180, 1080},
            // dialogs and buttons
            {320, 600, 540}, {14, 400, 80}, {50, 300, 100}, {51, 300, 100}, {253, 460, 100},
            {196, 350, 100}, {277, 350, 100}, {71, 180, 180}, {72, 180, 180}, {195, 275, 215},
            {191, 80, 100}, {319, 80, 80},
            // help banner body and its end cap
            {203, 300, 120}, {202, 70, 120},
            // bitmap text: glyph sheet 78 (122 is spawned as a world sprite), digit sheet 157
            {78, 64, 80}, {122, 64, 80}, {157, 64, 80}, {158, 64, 80}, {159, 64, 80},
            {160, 64, 80}, {161, 64, 80}, {162, 64, 80}, {163, 64, 80}, {164, 64, 80},
            {165, 64, 80}, {166, 64, 80},
            // title and message images
            {11, 300, 100}, {48, 600, 300}, {52, 500, 120}, {62, 600, 150}, {193, 400, 120},
            {271, 600, 400}, {169, 700, 150}, {170, 700, 150}, {171, 700, 150}, {172, 700, 150},
            {173, 700, 150}, {174, 700, 150}, {175, 700, 150}, {176, 700, 150}, {177, 700, 150},
            {178, 700, 150},
            // per-language signs, as tall as the "!" drawn beside them
            {74, 200, 60}, {222, 200, 60}, {75, 200, 45}, {223, 200, 45}, {76, 260, 26},
            {224, 260, 26}, {245, 150, 60}, {246, 150, 45}, {247, 200, 28},
            // per-language title headers of the packed atlas (avatarIds; 77 and 78 keep their main sizes)
            {79, 300, 80}, {80, 300, 80}, {81, 300, 80}, {82, 300, 80}, {83, 300, 80},
            {84, 300, 80}, {85, 300, 80}, {86, 300, 80}, {87, 300, 80}, {88, 300, 80},
            {89, 300, 80}, {90, 300, 80}, {91, 300, 80}, {92, 300, 80}, {93, 300, 80},
    };

    private final int[] sizes = new int[400];
    private List<Draw> current = new ArrayList<>();
    private List<Draw> lastFrame = new ArrayList<>();
    private int texture;
    private boolean nextPacked;

    LevelRenderer() {
        java.util.Arrays.fill(sizes, DEFAULT_SIZE);
        for (int[] s : SIZES) {
            sizes[s[0]] = s[1] | s[2] << 16;
        }
    }

    void loadLevelTexture(int n) {
        texture = n;
        if (n >= 0 && n <= 4) {
            levelIndex = n;
            theme = n;
        }
    }

    /** Unscaled size, width in the low 16 bits, height above. */
    int packAtlasSize(int id) {
        return id >= 0 && id < sizes.length ? sizes[id] : DEFAULT_SIZE;
    }

    int getTextureSize(int id) {
        return packAtlasSize(id);
    }

    int getSize(int id) {
        return packAtlasSize(id);
    }

    /** Writes the sprite's size times GameState.scale into every size pair the callers read. */
    void setTileCoordScaled(int id) {
        int size = packAtlasSize(id);
        float w = (size & 0xFFFF) * GameState.scale;
        float h = (size >>> 16) * GameState.scale;
        GameState.spriteWidth = GameState.scaleW = GameState.tileWidth = w;
        GameState.spriteHeight = GameState.scaleH = GameState.tileHeight = h;
    }

    /** As setTileCoordScaled, from the packed (per-language) atlas; the next draw uses it. */
    void setTileCoordPacked(int id) {
        setTileCoordScaled(id);
        nextPacked = true;
    }

    void measure(int id) {
        setTileCoordScaled(id);
    }

    void loadSpriteSize(int id) {
        setTileCoordScaled(id);
    }

    void addTile(int id, float x, float y, float w, float h, boolean flipX, boolean flipY) {
        record(id, x, y, w, h, 0, 0, 0, flipX, flipY);
    }

    void addSpriteQuad(int id, float x, float y, float w, float h, boolean flipX, boolean flipY) {
        record(id, x, y, w, h, 0, 0, 0, flipX, flipY);
    }

    void draw(int id, float x, float y, float w, float h, boolean flipX, boolean flipY) {
        record(id, x, y, w, h, 0, 0, 0, flipX, flipY);
    }

    void drawSprite(int id, float x, float y, float w, float h, boolean flipX, boolean flipY) {
        record(id, x, y, w, h, 0, 0, 0, flipX, flipY);
    }

    void addRotatedTile(int id, float x, float y, float w, float h, float angle, float pivotX, float pivotY,
                        boolean flipX, boolean flipY) {
        record(id, x, y, w, h, angle, pivotX, pivotY, flipX, flipY);
    }

    void drawRotated(int id, float x, float y, float w, float h, float angle, float pivotX, float pivotY,
                     boolean flipX, boolean flipY) {
        record(id, x, y, w, h, angle, pivotX, pivotY, flipX, flipY);
    }

    private synchronized void record(int id, float x, float y, float w, float h, float angle, float pivotX,
                                     float pivotY, boolean flipX, boolean flipY) {
        current.add(new Draw(id, x, y, w, h, angle, pivotX, pivotY, flipX, flipY, nextPacked, texture));
        nextPacked = false;
    }

    /** Ends the frame: its draw calls become the last complete frame. */
    synchronized void endFrame() {
        lastFrame = current;
        current = new ArrayList<>();
    }

    synchronized List<Draw> lastFrame() {
        return new ArrayList<>(lastFrame);
    }
}
