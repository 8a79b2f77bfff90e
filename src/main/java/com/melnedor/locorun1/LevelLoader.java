package com.melnedor.locorun1;

import android.content.Context;

import java.util.Arrays;

class LevelLoader {
    // Row type 0 (never copied, a zero id is skipped)
    private int[] blankRow = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Row type 1
    private int[] stripeRow = new int[]{0,1,0, 0,1,0, 0,1,0, 0,1,0, 0,1,0, 0,1,0};

    // Row type 2
    private int[] wallRow = new int[]{6,1,0, 2,0,0, 1,0,0, 1,6,0, 0,3,0, 0,1,0};

    // Row type 3
    private int[] floorRow = new int[]{0,1,6, 0,0,3, 0,0,1, 0,6,1, 0,2,0, 0,1,0};

    // Row type 4
    private int[] doorRow = new int[]{1,1,0, 2,0,0, 1,6,0, 0,3,0, 100,5,6, 1,0,3};

    // Row type 5
    private int[] pillarRow = new int[]{6,1,0, 0,3,0, 0,1,6, 0,0,3, 0,6,1, 0,0,3};

    // Row type 6
    private int[] ladderRow = new int[]{6,2,0, 2,6,0, 0,3,6, 0,0,3, 0,2,0, 0,1,0};

    // Not referenced by the row table
    private int[] platformRow = new int[]{6,2,0, 2,6,0, 0,3,6, 0,0,3, 0,2,0, 0,1,0};

    // Row type 7
    private int[] levelLayout = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 0, 11, 1, 0, 12, 1, 0, 13, 1, 0, 7, 1, 0, 6, 1, 7, 2, 0, 0, 4, 101, 0, 0,
            3, 0, 100, 5, 0, 2, 6, 0, 6, 3, 0, 0, 3, 0, 7, 1, 6, 0, 6, 3, 0, 2, 0, 100, 5, 0, 2, 6, 0, 0, 3, 0, 10, 1,
            6, 0, 0, 3, 0, 6, 1, 0, 2, 0, 0, 1, 6, 0, 0, 3, 0, 100, 5, 0, 2, 0, 100, 5, 0, 2, 0, 0, 1, 6, 8, 0, 3, 0, 0,
            1, 6, 0, 0, 3, 0, 6, 1, 0, 2, 0, 0, 1, 6, 0, 0, 3, 0, 6, 1, 0, 2, 0, 6, 1, 0, 2, 0, 0, 1, 6, 8, 0, 3, 0, 0,
            1, 6, 0, 2, 0, 7, 1, 6, 0, 2, 0, 10, 1, 6, 0, 0, 3, 9, 6, 1, 0, 2, 0, 6, 1, 0, 0, 3, 0, 6, 1, 0, 0, 3, 0,
            10, 1, 6, 0, 0, 3, 0, 6, 1, 0, 0, 3, 0, 6, 1, 0, 0, 3, 9, 6, 1, 0, 2, 0, 7, 1, 0, 0, 1, 6, 0, 2, 0, 7, 1, 0,
            6, 1, 7, 2, 0, 0, 1, 0, 8, 1, 6, 0, 2, 0, 0, 1, 0, 0, 1, 6, 8, 1, 6, 8, 0, 3, 0, 7, 1, 0, 0, 1, 0, 7, 1, 0,
            11, 1, 0, 12, 1, 0, 13, 1, 0, 0, 1, 0};

    // Row type 8
    private int[] mixedRow = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 3, 1, 6, 2, 0, 2, 6, 0, 1, 1, 6, 1, 3, 1, 1, 1, 1, 1, 2, 6, 6, 3,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    // Row type 9
    private int[] trimRow = new int[]{1,6,0, 2,6,0, 2,0,0, 1,0,0, 1,0,0, 2,6,0, 0,3,0, 0,1,0, 0,1,0, 0,1,0};

    /**
     * Position in this table is the row type id used by the sequences, so reordering or inserting
     * entries changes which row every id loads.
     */
    private int[][] rowTable = new int[][] {blankRow, stripeRow, wallRow, floorRow,
            doorRow, pillarRow, ladderRow, levelLayout, mixedRow, trimRow};

    // A level row sequence
    private int[] sequenceA = new int[]{7};

    // A level row sequence
    private int[] sequenceB = new int[]{8};

    // A level row sequence
    private int[] sequenceC = new int[]{9};

    LevelLoader(Context c) {
    }

    private void loadLevel(int level)
    {
        int[] levelSequence = null;

        // Set the Level Row Sequence
        if (GameState.useAltSequence) {
            // The final sequence is chosen only when the alternate sequence is also set.
            if (!GameState.useFinalSequence) {
                levelSequence = sequenceB;
            } else {
                levelSequence = sequenceC;
            }
        } else {
            levelSequence = sequenceA;
        }

        // Clear the Level Map
        Arrays.fill(GameContext.track.tiles[0], 0);
        Arrays.fill(GameContext.track.tiles[1], 0);
        Arrays.fill(GameContext.track.tiles[2], 0);

        int tileCount = 0;

        // Outer Loop: for each row id in the sequence
        int p = 0, p1 = 0;
        // Used here only as the loop bound; it is replaced by the tile count once copying ends.
        GameContext.track.rowCount = levelSequence.length;
        for (int x = 0; x < GameContext.track.rowCount; x++)
        {
            // Get a row ID
            int rowId = levelSequence[p++];
            // A zero id copies nothing and does not advance the write position.
            if (rowId != 0)
            {
                // fetch the correct level row
                int[] srcArray = rowTable[rowId];

                // Inner Loop: for each tile (three values) in the row
                // Each tile takes three values, so a row whose length is not a multiple of three
                // drops its trailing values. For example, mixedRow holds 45 values, giving 15
                // tiles.
                int rowTiles = srcArray.length / 3;
                tileCount += rowTiles;
                int s = 0;
                for (int q = 0; q < rowTiles; q++)
                {
                    // p1 carries over between rows, so rows are packed back to back. The tile
                    // arrays must hold the total tile count, or this throws
                    // ArrayIndexOutOfBoundsException.
                    GameContext.track.tiles[0][p1] = srcArray[s++];
                    GameContext.track.tiles[1][p1] = srcArray[s++];
                    GameContext.track.tiles[2][p1++] = srcArray[s++];
                }
            }
        }

        // Total number of tiles copied
        GameContext.track.rowCount = tileCount;
    }

    void start()
    {
        loadLevel(0);
    }
}
