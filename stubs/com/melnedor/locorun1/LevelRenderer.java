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
            {1, 184, 40}, {2, 560, 220},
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
