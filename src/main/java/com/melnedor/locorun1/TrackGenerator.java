/*
 * Fills the three lanes of GameContext.track.rowCodes with tile codes for the current level, one
 * column per row, from the high column indices down to 0. buildLevel picks a difficulty from the
 * game mode and the level. buildTrack reseeds the single Random from a per-mode seed table and
 * then calls populateGrid. populateGrid copies a fixed lead-in, generates the middle columns from
 * the tile already placed in the column before, and finishes with a fixed closing segment. Every
 * random draw comes from that one Random, so the order of draws decides the layout, and a reseeded
 * level repeats its track.
 */
package com.melnedor.locorun1;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Random;

class TrackGenerator {

    /**
     * Mode 0 difficulty for levels 0..9 of a world, indexed by level; for example, level 7 gives
     * baseWeights[7] = 3.
     */
    private int[] baseWeights = {0, 0, 1, 1, 2, 2, 2, 3, 3, 3};

    /**
     * weights1 to weights5 cover levels 10..19 up to 50..59, indexed by level minus the band
     * start; for example, level 23 gives weights2[3] = 3.
     */
    private int[] weights1 = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5};

    private int[] weights2 = {2, 2, 3, 3, 4, 4, 5, 5, 6, 6};

    private int[] weights3 = {3, 3, 4, 4, 5, 5, 6, 6, 7, 7};

    private int[] weights4 = {4, 4, 5, 5, 6, 6, 7, 7, 8, 8};

    private int[] weights5 = {5, 5, 6, 6, 7, 7, 8, 8, 9, 9};

    // Time Challenge: difficulty (0..9) of each track 0..7.
    private int[] trackDifficulties = {2, 3, 4, 5, 6, 7, 8, 9};

    private int[] randomTrackWeights = {};

    /**
     * Incremented for generated rows with no track and for some accepted special rolls.
     */
    private int emptyRows = 0;

    /**
     * Read through GameContext.trackGenerator at the end of populateGrid to add a 6 marker near
     * the end of the track.
     */
    boolean debugMarker;

    // Percent chance, by difficulty, of a straight after a straight (B: two straights in a row).
    private int[] lowChancesA = {85, 80, 75, 70, 65, 60, 55, 50, 45, 40};
    private int[] lowChancesB = {75, 70, 65, 60, 55, 50, 45, 40, 35, 30};
    // Percent chance, by difficulty, of a switch right after a switch (B: two switches in a row).
    private int[] highChancesA = {10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
    private int[] highChancesB = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45};

    /**
     * Once a switch has been picked, the percent chance by difficulty that it returns 4, which
     * makes the line change lanes, instead of 2, which keeps it in its lane.
     */
    private int[] fallbackChances = {75, 76, 77, 78, 79, 80, 81, 82, 83, 84};

    // Lead-in rows (generated side first), lane B: three straights, station (platform 11-13 in lane A), start.
    private int[] leftSegment = {0, 1, 0, 0, 1, 0, 0, 1, 0, 11, 1, 0, 12, 1, 0, 13, 1, 0, 0, 1, 0};

    // Closing rows (level end first), ending past a station: A, B after lane B (the scenes the tutorial shows: points to
    // lane A in column 6 with a buffer on the straight, the train stops in lane A by a platform in lane B, points in
    // column 1), C lane A, D lane C (platform B).
    private int[] segmentA = {0, 0, 0, 2, 0, 0, 1, 0, 0, 1, 11, 0, 1, 13, 0, 1, 6, 0, 0, 3, 0};
    private int[] segmentB = {0, 0, 0, 2, 0, 0, 1, 0, 0, 1, 11, 0, 1, 13, 0, 1, 6, 0, 0, 3, 0};
    private int[] segmentC = {0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 11, 0, 1, 12, 0, 1, 13, 0, 1, 0, 0};
    private int[] segmentD = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 11, 1, 0, 12, 1, 0, 13, 1, 0, 0, 1};

    /**
     * Closing segments indexed 0..3, chosen in populateGrid by the lane the generated rows end in.
     */
    private int[][] segments = {segmentA, segmentB, segmentC, segmentD};

    /**
     * One seed per mode 0 level, taken modulo 512, filled by seedTables.
     */
    private long[] seeds512 = new long[512];

    /**
     * One seed for each of the eight Time Challenge tracks.
     */
    private long[] seeds8 = new long[8];

    /**
     * Seeds for mode 3 levels, taken modulo 16.
     */
    private long[] seeds16 = new long[16];

    /**
     * The single generator behind every draw; seedTables and seedForLevel reseed it.
     */
    private Random random = new Random();

    TrackGenerator(Context context) {

        // The tables are filled from fixed seeds, so every instance holds the same per-level
        // seeds.
        seedTables();

    } // TrackGenerator

    /**
     * Decides whether a switch is followed by a lane-change pair (100/5 or 4/101) instead of a
     * normal pick; row and rowCount are the generated-row index and count, so the halves refer to
     * the middle part only.
     */
    private boolean shouldRollSpecial(int row, int rowCount, int level) {

        if (row == rowCount - 8) {
            return false;
        } // if

        // The low four bits are 0 or 1 in 2 of 16 cases, so only about one in eight calls goes on
        // to the level checks.
        if ((nextRawInt() & 0x0F) <= 1) {
            if (level <= 1) {
                // For levels 0 and 1, specials appear only in the second half; for example, with
                // rowCount 24 they need row 13 or more.
                if (row > rowCount / 2) {
                    emptyRows++;
                    return true;
                } else {
                    return false;
                } // if
            } else {
                // level > 1
                if (row < rowCount / 2) {
                    // For higher levels a first-half special also needs a coin flip, while rows
                    // from the midpoint on accept every roll that passed the bit test.
                    if (randomBoolean()) {
                        emptyRows++;
                        return true;
                    } else {
                        return false;
                    } // if
                } else {
                    return true;
                } // if
            } // if
        } else {
            return false;
        } // if

    } // shouldRollSpecial

    /**
     * Seeding must come before populateGrid, because every draw in generation depends on the
     * generator state.
     */
    private void buildTrack(int level, int difficulty) {

        int width;

        seedForLevel(level);

        width = populateGrid(level, difficulty);

        // Stores the usable width, which is the lane length minus the two trailing columns left at
        // 0.
        GameContext.track.rowCount = width;

    } // buildTrack

    // Fills the three track lanes from the back towards the front: the lead-in
    // segment first, then the generated rows, then a closing segment.
    private int populateGrid(int level, int difficulty) {

        int chance;
        int column;
        int index;
        int rowCount;
        int constructRows;
        int row;
        int r;

        int tileA;
        int tileB;
        int tileC;

        int nextRowA;
        int nextRowB;
        int nextRowC;

        int prevColumn;

        int currentRowA;
        int currentRowB;
        int currentRowC;
        int prevRowA;
        int prevRowB;
        int prevRowC;

        int[] segment;

        // Clearing first means the two trailing columns, which are never written, stay 0.
        Arrays.fill(GameContext.track.rowCodes[0], 0);
        Arrays.fill(GameContext.track.rowCodes[1], 0);
        Arrays.fill(GameContext.track.rowCodes[2], 0);

        // Start at the third-last column; with lane length L the lead-in fills columns L-3 down to
        // L-9.
        column = GameContext.track.rowCodes[0].length - 2 - 1;

        index = leftSegment.length - 3;
        rowCount = leftSegment.length / 3;

        // Segments hold three codes per row and are copied from their end backwards.
        for (r = 0; r < rowCount; r++) {

            GameContext.track.rowCodes[0][column] = leftSegment[index];
            GameContext.track.rowCodes[1][column] = leftSegment[index + 1];
            GameContext.track.rowCodes[2][column] = leftSegment[index + 2];

            // Steps back one row of three codes, so the last segment row lands in the highest
            // column.
            index = index + 3 - 6;

            column--;

        } // for

        // Middle rows fill whatever the two seven-row segments leave; for example, L = 40 gives 40
        // - 2 - 7 - 7 = 24 rows in columns 30 down to 7.
        constructRows = GameContext.track.rowCodes[0].length - 2 - (leftSegment.length / 3) - (segmentA.length / 3);

        // Points at the last column written, the lead-in's lowest column, which holds a straight
        // in lane B, so generation starts from lane B.
        row = column + 1;

        tileA = 0;
        tileB = 0;
        tileC = 0;

        // Code of the line's lane in the column before the current one, used for the "two in a
        // row" choice; -1 before the first row.
        prevColumn = -1;

        for (r = 0; r < constructRows; r++) {

            // Current is the column written last; the loop decrements row before writing, so each
            // step writes the next lower column.
            currentRowA = GameContext.track.rowCodes[0][row];
            currentRowB = GameContext.track.rowCodes[1][row];
            currentRowC = GameContext.track.rowCodes[2][row];

            // These cells belong to the column about to be written and may already hold a 6 placed
            // by the step before.
            prevRowA = GameContext.track.rowCodes[0][row - 1];
            prevRowB = GameContext.track.rowCodes[1][row - 1];
            prevRowC = GameContext.track.rowCodes[2][row - 1];

            row--;

            tileA = 0;
            tileB = 0;
            tileC = 0;

            nextRowA = 0;
            nextRowB = 0;
            nextRowC = 0;

            // Lanes are tested A, B, C in that order, and the first one holding a code from 1 to 5
            // carries the line.
            if ((currentRowA >= 1) && (currentRowA <= 5)) {
                // A track exists.

                if (currentRowA == 2) {

                    // In lane A the pair 100 in A and 5 in B moves the line to lane B in the next
                    // step.
                    if (shouldRollSpecial(r, constructRows, level)) {
                        GameContext.track.rowCodes[0][row] = 100;
                        GameContext.track.rowCodes[1][row] = 5;

                        tileA = 100;
                        tileB = 5;
                    } else {

                        // The non-short-circuit | gives the same result as || here; both
                        // comparisons are side-effect free.
                        chance = chooseAfterSwitch((prevColumn == 2) | (prevColumn == 3), difficulty, r, constructRows, level);

                        // A 6 in lane A of this column comes from a chance 4 switch and sends the
                        // line on in lane B; otherwise the 6 sat in lane B and the line stays in
                        // A.
                        if (prevRowA != 6) {

                            if (chance == 1) {
                                tileA = 1;
                            } else if (chance == 2) {
                                tileA = 2;
                                nextRowB = 6;
                            } else if (chance == 4) {
                                tileA = 2;
                                nextRowA = 6;
                            } // if

                        } else {
                            // the following row already holds a 6 on track A

                            if (chance == 1) {
                                tileB = 1;
                            } else if (chance == 2) {
                                tileB = 2;
                                nextRowC = 6;
                            } else if (chance == 4) {
                                tileB = 2;
                                nextRowB = 6;
                            } // if

                        } // if

                    } // if

                } else if (currentRowA != 3) {
                    // track A is 1, 4 or 5

                    chance = chooseAfterStraight(prevColumn == 1, difficulty, r, constructRows, level);

                    if (chance == 1) {
                        tileA = 1;
                    } else if (chance == 2) {
                        tileA = 2;
                        nextRowB = 6;
                    } else if (chance == 4) {
                        tileA = 2;
                        nextRowA = 6;
                    } // if

                } // if

                prevColumn = currentRowA;

            } else if ((currentRowB >= 1) && (currentRowB <= 5)) {
                // B track exists.

                if ((currentRowB == 2) || (currentRowB == 3)) {

                    // In lane B a 2 diverts towards lane C and a 3 towards lane A, and the special
                    // pairs follow the same directions.
                    if (shouldRollSpecial(r, constructRows, level)) {

                        if (currentRowB == 2) {
                            GameContext.track.rowCodes[1][row] = 100;
                            GameContext.track.rowCodes[2][row] = 5;

                            tileB = 100;
                            tileC = 5;
                        } else {
                            GameContext.track.rowCodes[0][row] = 4;
                            GameContext.track.rowCodes[1][row] = 101;

                            tileA = 4;
                            tileB = 101;
                        } // if

                    } else {

                        chance = chooseAfterSwitch((prevColumn == 2) | (prevColumn == 3), difficulty, r, constructRows, level);

                        if (prevRowB != 6) {

                            if (chance == 1) {
                                tileB = 1;
                            } else if (chance == 2) {
                                // For chance 2 a coin flip picks the direction, and the 6 goes in
                                // the lane the line does not take.
                                if ((nextRawInt() & 1) == 1) {
                                    tileB = 2;
                                    nextRowC = 6;
                                } else {
                                    tileB = 3;
                                    nextRowA = 6;
                                } // if
                            } else if (chance == 4) {
                                // For chance 4 the 6 stays in lane B, and the direction is chosen
                                // at random as well.
                                tileB = ((nextRawInt() & 1) == 1) ? 2 : 3;
                                nextRowB = 6;
                            } // if

                        } else if (currentRowB == 2) {
                            // the following row already holds a 6 on track B

                            if (chance == 1) {
                                tileC = 1;
                            } else if (chance == 2) {
                                tileC = 3;
                                nextRowB = 6;
                            } else if (chance == 4) {
                                tileC = 3;
                                nextRowC = 6;
                            } // if

                        } else {
                            // the following row already holds a 6 on track B

                            if (chance == 1) {
                                tileA = 1;
                            } else if (chance == 2) {
                                tileA = 2;
                                nextRowB = 6;
                            } else if (chance == 4) {
                                tileA = 2;
                                nextRowA = 6;
                            } // if

                        } // if

                    } // if

                } else {
                    // track B is 1, 4 or 5

                    chance = chooseAfterStraight(prevColumn == 1, difficulty, r, constructRows, level);

                    if (chance == 1) {
                        tileB = 1;
                    } else if (chance == 2) {
                        if ((nextRawInt() & 1) == 1) {
                            tileB = 2;
                            nextRowC = 6;
                        } else {
                            tileB = 3;
                            nextRowA = 6;
                        } // if
                    } else if (chance == 4) {
                        tileB = ((nextRawInt() & 1) == 1) ? 2 : 3;
                        nextRowB = 6;
                    } // if

                } // if

                prevColumn = currentRowB;

            } else if ((currentRowC >= 1) && (currentRowC <= 5)) {
                // C track exists.

                if (currentRowC == 3) {

                    // In lane C the pair 4 in B and 101 in C moves the line up to lane B.
                    if (shouldRollSpecial(r, constructRows, level)) {
                        GameContext.track.rowCodes[1][row] = 4;
                        GameContext.track.rowCodes[2][row] = 101;

                        tileB = 4;
                        tileC = 101;
                    } else {

                        chance = chooseAfterSwitch((prevColumn == 2) | (prevColumn == 3), difficulty, r, constructRows, level);

                        // A 6 in lane C sends the line on in lane B; otherwise it stays in C.
                        if (prevRowC != 6) {

                            if (chance == 1) {
                                tileC = 1;
                            } else if (chance == 2) {
                                tileC = 3;
                                nextRowB = 6;
                            } else if (chance == 4) {
                                tileC = 3;
                                nextRowC = 6;
                            } // if

                        } else {
                            // the following row already holds a 6 on track C

                            if (chance == 1) {
                                tileB = 1;
                            } else if (chance == 2) {
                                tileB = 3;
                                nextRowA = 6;
                            } else if (chance == 4) {
                                tileB = 3;
                                nextRowB = 6;
                            } // if

                        } // if

                    } // if

                } else if (currentRowC != 2) {
                    // track C is 1, 4 or 5

                    chance = chooseAfterStraight(prevColumn == 1, difficulty, r, constructRows, level);

                    if (chance == 1) {
                        tileC = 1;
                    } else if (chance == 2) {
                        tileC = 3;
                        nextRowB = 6;
                    } else if (chance == 4) {
                        tileC = 3;
                        nextRowC = 6;
                    } // if

                } // if

                prevColumn = currentRowC;

            } else {
                // No track exists.

                this.emptyRows++;

            } // if

            // A 6 placed by the previous step is kept, so a new tile never overwrites it.
            if (GameContext.track.rowCodes[0][row] != 6) {
                GameContext.track.rowCodes[0][row] = tileA;
            } // if

            if (GameContext.track.rowCodes[1][row] != 6) {
                GameContext.track.rowCodes[1][row] = tileB;
            } // if

            if (GameContext.track.rowCodes[2][row] != 6) {
                GameContext.track.rowCodes[2][row] = tileC;
            } //if

            // The whole next column is overwritten, zeros included, so leftovers from the lead-in
            // or earlier steps are cleared.
            GameContext.track.rowCodes[0][row - 1] = nextRowA;
            GameContext.track.rowCodes[1][row - 1] = nextRowB;
            GameContext.track.rowCodes[2][row - 1] = nextRowC;

        } // for

        // The closing segment depends on the lane of the last generated row.
        if ((tileA >= 1) && (tileA <= 5)) {
            segment = segments[2];
            if (tileA != 4) {
                GameContext.track.rowCodes[0][row] = 1;
            } // if
        } else if ((tileB >= 1) && (tileB <= 5)) {
            segment = randomBoolean() ? segments[0] : segments[1];
            if ((tileB != 5) && (tileB != 4)) {
                GameContext.track.rowCodes[1][row] = 1;
            } // if
        } else {
            segment = segments[3];
            if (tileC != 5) {
                GameContext.track.rowCodes[2][row] = 1;
            } // if
        } // if

        // The segment starts one column below the last generated row and replaces any 6 written
        // there; with the 24-row example it fills columns 6 down to 0.
        column = row - 1;

        rowCount = segment.length / 3;
        index = segment.length - 3;

        for (r = 0; r < rowCount; r++) {

            GameContext.track.rowCodes[0][column] = segment[index];
            GameContext.track.rowCodes[1][column] = segment[index + 1];
            GameContext.track.rowCodes[2][column] = segment[index + 2];

            index = index + 3 - 6;

            column--;

        } // for

        // Marks the lane holding a 1 three rows back with a 6 and clears the row after it.
        if (GameContext.trackGenerator.debugMarker) {
            // The closing loop leaves column at -1, so the marker goes in column 2 and column 1 is
            // cleared, which are the third and second rows of the segment.
            if (GameContext.track.rowCodes[0][column + 3] == 1) {
                GameContext.track.rowCodes[0][column + 3] = 6;
            } else if (GameContext.track.rowCodes[1][column + 3] == 1) {
                GameContext.track.rowCodes[1][column + 3] = 6;
            } else {
                GameContext.track.rowCodes[2][column + 3] = 6;
            } // if
            GameContext.track.rowCodes[0][column + 3 - 1] = 0;
            GameContext.track.rowCodes[1][column + 3 - 1] = 0;
            GameContext.track.rowCodes[2][column + 3 - 1] = 0;
        } // if

        // This is the same width as getRowCount.
        return (GameContext.track.rowCodes[0].length - 2);

    } //populateGrid

    // Convenience function to provide a readable random boolean.
    private boolean randomBoolean() {

        return random.nextBoolean();

    } // randomBoolean

    // Convenience function to provide a readable random integer within bounds.
    private int randomInt(int bounds) {

        return random.nextInt(bounds);

    } // randomInt

    // Convenience function to provide a readable random percent.
    private int randomPercent() {

        // Gives 1..100, so a test of value <= chance succeeds exactly chance percent of the time.
        return (randomInt(100) + 1);

    } // randomPercent

    /**
     * Returns 1 for a straight, or for another switch 4, which means the 6 goes in the same lane,
     * or 2, which means it goes in the neighbour lane; for example, difficulty 3 and no switch
     * before gives a 25% switch, and 78% of those return 4.
     */
    private int chooseAfterSwitch(boolean twoInARow, int difficulty, int row, int rowCount, int level) {

        int chance;

        // From level 1 on, the second half of the middle rows plays one step harder, up to
        // difficulty 9.
        if ((level > 0) && (row > (rowCount / 2)) && (difficulty < 9)) {
            difficulty++;
        } // if

        chance = twoInARow ? highChancesB[difficulty] : highChancesA[difficulty];

        if (randomPercent() <= chance) {

            if (randomPercent() <= fallbackChances[difficulty]) {

                return 4;

            } else {

                return 2;

            } // if

        } else {

            return 1;

        } // if

    } // chooseAfterSwitch

    /**
     * Same return codes as chooseAfterSwitch, but the table decides staying straight; for example,
     * difficulty 2 after two straights gives 65% straight, and 77% of the switches return 4.
     */
    private int chooseAfterStraight(boolean twoInARow, int difficulty, int row, int rowCount, int level) {

        int chance;

        if ((level > 0) && (row > (rowCount / 2)) && (difficulty < 9)) {
            difficulty++;
        } // if

        chance = twoInARow ? lowChancesB[difficulty] : lowChancesA[difficulty];

        if (randomPercent() <= chance) {

            return 1;

        } else {

            if (randomPercent() <= fallbackChances[difficulty]) {

                return 4;

            } else {

                return 2;

            } // if

        } // if

    } // chooseAfterStraight

    private void seedTables() {

        int x;

        // Fixed seeds make each table identical on every run, which is why a level repeats its
        // track.
        random.setSeed(777L);

        for (x = 0; x < 512; x++) {
            seeds512[x] = random.nextLong();
        } // for

        random.setSeed(77777L);

        for (x = 0; x < 8; x++) {
            seeds8[x] = random.nextLong();
        } // for

        random.setSeed(77777777L);

        for (x = 0; x < 16; x++) {
            seeds16[x] = random.nextLong();
        } // for

    } // seedTables

    /**
     * Modes other than 0, 1 and 3 do not reseed, so they continue from the generator's current
     * state.
     */
    private void seedForLevel(int level) {

        switch (GameState.gameMode) {

            case 0:
                // For example, level 515 uses seeds512[3], the same seed as level 3.
                int seed = level % 512;
                random.setSeed(seeds512[seed]);
                break;

            case 1:
                // TIME CHALLENGE;

                if ((level < 0) || (level > 7)) {

                    // Only Time Challenge tracks 0..7 have a seed; any other level is logged.
                    Log.e("", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!! TrackGenRand.java: TIME CHALLENGE: setRandomSeedForLevel: Level: " + level);

                    seeds8[seeds8.length] = 1;

                } else {

                    random.setSeed(seeds8[level]);

                }

                break;

            case 3:
                seed = level % 16;
                random.setSeed(seeds16[seed]);
                break;

        }

    } // seedForLevel


    /**
     * Reads GameState.gameMode and GameState.levelInWorld and builds exactly one track for them.
     */
    void buildLevel() {

        int row;

        row = GameState.levelInWorld;

        switch (GameState.gameMode) {
            case 0:
                // Difficulty lookups clamp at 59, but buildTrack still gets the unclamped level,
                // so seeding still differs; for example, level 75 uses difficulty weights5[9] = 9
                // and seed 75 % 512.
                if (row > 59) {
                    row = 59;
                }

                // The tens digit selects the table and the units digit the entry within it.
                switch (row / 10) {

                    case 0:

                        buildTrack(GameState.levelInWorld, baseWeights[row]);

                        break;

                    case 2:

                        buildTrack(GameState.levelInWorld, weights2[row - 20]);

                        break;

                    case 1:

                        buildTrack(GameState.levelInWorld, weights1[row - 10]);

                        break;

                    case 3:

                        buildTrack(GameState.levelInWorld, weights3[row - 30]);

                        break;

                    case 4:

                        buildTrack(GameState.levelInWorld, weights4[row - 40]);

                        break;

                    case 5:

                        buildTrack(GameState.levelInWorld, weights5[row - 50]);

                        break;

                    default:

                        buildTrack(GameState.levelInWorld, 9);

                        break;

                } // switch

                break;

            case 1: // TIME CHALLENGE

                // The level is the track index 0..7 and indexes trackDifficulties directly.
                buildTrack(GameState.levelInWorld, trackDifficulties[row]);

                break;

            case 3:

                buildTrack(GameState.levelInWorld, randomTrackWeights[row]);

        } // switch

    } // buildLevel

    /**
     * Lane length minus the two trailing columns that populateGrid leaves at 0.
     */
    int getRowCount() {

        return (GameContext.track.rowCodes[0].length - 2);

    } // getRowCount

    /**
     * Draws from the same generator as the track, so a call made between seeding and generation
     * changes the layout.
     */
    int nextRawInt() {

        return (random.nextInt());

    } // nextRawInt


    void clear() { }

} // TrackGenerator
