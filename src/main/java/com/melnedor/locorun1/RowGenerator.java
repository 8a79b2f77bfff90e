/*
 * Turns the three-lane tile grid in GameContext.track.laneTiles into spawned entities, and before
 * that adds obstacle, coin-block and trap tile codes to the grid. updateBlocks (which first calls
 * placeCoins in game mode 1) writes codes 4, 5, 7–10 and 14–17 in or beside lanes holding tile 1.
 * refill then writes trap codes 18–21 into empty cells next to 7–10, 16 and 17, so it only adds
 * traps around those tiles once they are in place. reset clears the per-run flags and generates up
 * to five rows from the current position, and generateRow is then called per row: it dispatches on
 * the low byte of each lane cell to helpers that call GameContext.entities. Shared fields tie the
 * helpers together: lastCameraX/Y keep decor and platforms out of a box around the last guard
 * pair, meterLevel, stage and nextRowLimit steer the odds in chooseSpawnKind, and the static
 * lastGeneratedRow stops one row from being generated twice in a row.
 */
package com.melnedor.locorun1;

import android.content.Context;

import com.flurry.android.FlurryAgent;

/**
 * One instance keeps the per-run generation state below; lastGeneratedRow alone is static, so it
 * is shared by all instances.
 */
class RowGenerator {

	/**
	 * -1 means no row yet. generateRow returns early when asked for this same row again, and reset
	 * sets it to -1 and finally to the start row.
	 */
	private static int lastGeneratedRow = -1;
	/**
	 * Row being generated, set by generateRow before dispatch; chooseSpawnKind compares it with
	 * lastResetRow and nextRowLimit.
	 */
	private int currentRow;
    /**
     * Position of the last guard pair spawned (x from a fixed lane value, y as returned by
     * spawnGuardPair), -1 after reset. spawnCloud, spawnPlatform, spawnBackdrop and
     * spawnBackdropLayer drop anything within 300 of lastCameraX and between lastCameraY - 400 and
     * lastCameraY + 175, and generateRow turns lastCameraY into a row to keep enemies off that row
     * and the one before.
     */
    private float lastCameraY;
    /**
     * Set together with lastCameraY at every guard pair spawn; the two form the exclusion box.
     */
    private float lastCameraX;
    /**
     * x of the last point spawnPlatform accepted; spawnGroupAt reads it after the first platform
     * to put the second in the other horizontal half. A point rejected near the camera leaves it
     * unchanged.
     */
    private float lastSpawnX;
	
	/**
	 * Count of near drops: chooseSpawnKind adds one per kind 0 result and, in each progress band,
	 * lowers the near-drop chance once it reaches that band's level. resetStats seeds it from
	 * progress and resetState zeroes it.
	 */
	private int meterLevel;
	/**
	 * Count of fast drop chains. At 1, chooseSpawnKind allows no chain below 50 percent progress
	 * and uses a base of 24; at 2 or more the chain chance falls to 2 of 1024.
	 */
	private int stage;
	/**
	 * Last row on which chooseSpawnKind tried a far drop, so runner.isReady is asked only on the
	 * first call per row; 0 after a reset.
	 */
	private int lastResetRow;
	/**
	 * Holds a row index: the last row a guard pair spawned on, seeded with getPlayerColumn by
	 * reset. A tile-1 guard pair needs row <= this - 12, so 40 allows rows up to 28.
	 */
	private int lastPlatformColumn = 0;
	/**
	 * Set after a small shot in levelIndex 1; the next generateRow call that reaches that check
	 * returns without spawning and clears it.
	 */
	private boolean skipNextRow = false;
	/**
	 * Copy of generateRow's flag for the row in progress; chooseSpawnKind returns -1 while it is
	 * set, so rows generated by reset get no drops.
	 */
	private boolean fromStart;
	/**
	 * Row of the last fast drop chain, 1000 after a reset. chooseSpawnKind refuses a chain while
	 * nextRowLimit <= currentRow + 4, so after a chain at row 30 any row from 26 up gets none
	 * until the next reset.
	 */
	private int nextRowLimit;
	/**
	 * True only when the last spawnPlatform call spawned a fast drop chain; spawnGroupAt then
	 * skips its second platform.
	 */
	private boolean spawned;
	/**
	 * Indexed by difficulty 0–7 in placeCoins: the most placements one call makes.
	 */
	private int[] minSpawnCounts = new int[] {  2,  3,   3,    4, 4,    4, 5, 5   };
	/**
	 * Rows left free at the end: placeCoins starts at rowCount minus this, so rowCount 120 with
	 * difficulty 0 starts at row 85.
	 */
	private int[] tileLengths =   new int[] {  35, 20,  20,   20, 15,   3, 8, 4   };
	/**
	 * Cooldown after each placement; since the placing row also counts it down, difficulty 0
	 * checks again exactly 12 rows lower.
	 */
	private int[] tileWeights =   new int[] {  12, 11,  10,  10,10,  4, 8, 4  };
	/**
	 * Number of tile 15 blocks placeBlock wrote since placeCoins last cleared the counts.
	 */
	private int type15Count;
	/**
	 * Number of tile 14 blocks placeBlock wrote since placeCoins last cleared the counts.
	 */
	private int type14Count;
	/**
	 * levelIndex 2 hint spacing: 4 after the kind 13 pair spawns, lowered by one on each later
	 * qualifying empty lane-0 cell; cells that see 3 or 2 spawn nothing, so two such cells stay
	 * bare before spawns resume.
	 */
	private int hintCooldown = 0;
	/**
	 * Lets the below-50-percent tile 12 guard pair spawn once until reset clears it.
	 */
	private boolean launchArmed = false;
	/**
	 * Lets the tile 12 guard pair at 50 percent progress or more spawn once until reset clears it.
	 */
	private boolean chaseSpawned = false;
    /**
     * Indexed by LevelRenderer.levelIndex; rollWeight returns the entry or the entry plus one as
     * the kind for spawnPlatform.
     */
    private int[] waveKinds = new int[] {59, 314, 19, 232, 59};
    /**
     * Indexed the same way; spawnBackdrop uses the entry as its volley kind.
     */
    private int[] backdropKinds = new int[] {57, 311, 17, 228, 57};


    private int[] spawnBufferA = new int[0];
    private int[] spawnBufferB = new int[0];
    private int[] spawnBufferC = new int[0];
    
    /**
     * Keeps nothing from context; every field starts from its initializer.
     */
    RowGenerator(Context context) {

    }
    
    /**
     * Restart path reset takes when GameState.startPending is set: unlike resetState it rebuilds
     * meterLevel and stage from the current progress instead of zeroing them, and it does not call
     * runner.reset.
     */
    private void resetStats() {
    	float progress = GameContext.runner.progressPercent;
    	// Progress 30 gives (int)(0.3 * 15) = 4 and stage 1; progress 50 or more gives stage 2.
    	this.meterLevel = (int)(progress / 100f * 15.0f);
    	this.stage = 0;
    	if (progress >= 50.0f) {
    		this.stage = 2;
    	} else if (progress >= 12.0f) {
    		this.stage = 1;
    	}
    	GameState.autoPointsTries = 0;
    	this.lastResetRow = 0;
    	// With 1000 the chain gate nextRowLimit <= currentRow + 4 only closes from row 996 on.
    	this.nextRowLimit = 1000;
    }
    
    /**
     * True when lane 0 or lane 2 of the row holds tile 7 or 10; lane 1 is not looked at. Negative
     * rows return false so callers may pass row - 1 at row 0, and the 0xFF mask drops the flag
     * byte trySpawnTile may add.
     */
    private boolean isGroundTile(int row) {
        if (row < 0) return false;
        int tile = GameContext.track.laneTiles[0][row] & 0xFF;
        if (tile == 7 || tile == 10) return true;
        tile = GameContext.track.laneTiles[2][row] & 0xFF;
        return tile == 7 || tile == 10 ? true : false;
    }
    
    /**
     * True when lane 0 or lane 2 holds 7–10, 16 or 17, the codes updateBlocks and placeCoins write
     * into outer lanes; generateRow uses it to leave empty and tile-6 cells bare next to them.
     */
    private boolean isSpecialTile(int row) {
        if (row < 0) return false;
        int tile = GameContext.track.laneTiles[0][row] & 0xFF;
        if (tile >= 7 && tile <= 10) {
            return true;
        }
        if (tile == 16 || tile == 17) {
            return true;
        }
        tile = GameContext.track.laneTiles[2][row] & 0xFF;
        if (tile >= 7 && tile <= 10) {
            return true;
        }
        if (tile == 16 || tile == 17) {
            return true;
        }
        return false;
    }

    /**
     * column is the lane. Types 1–6, 14 and 15 count.
     */
    private boolean isPlatformTile(int row, int column) {
        if (row < 0) {
            return false;
        }
        int cellValue = GameContext.track.laneTiles[column][row] & 0xFF;
        if (cellValue >= 1 && cellValue <= 6) {
            return true;
        }
        if (cellValue == 14) {
            return true;
        }
        if (cellValue == 15) {
            return true;
        }
        return false;
    }
    
    /**
     * Lane-specific: lane 0 counts 9 or 17 and lane 2 counts 8 or 16, matching where updateBlocks
     * puts 9 and 8 and placeCoins puts 17 and 16.
     */
    private boolean isRiverTile(int row) {
        if (row < 0) return false;
        int tile = GameContext.track.laneTiles[0][row] & 0xFF;
        if (tile == 9 || tile == 17) return true;
        tile = GameContext.track.laneTiles[2][row] & 0xFF;
        return tile == 8 || tile == 16 ? true : false;
    }
    
    /**
     * True when any of the three lanes holds 18–21, the trap codes refill writes.
     */
    private boolean isTrapTile(int row) {
        if (row < 0) return false;
        int tile = GameContext.track.laneTiles[0][row] & 0xFF;
        if (tile >= 18 && tile <= 21) return true;
        tile = GameContext.track.laneTiles[1][row] & 0xFF;
        if (tile >= 18 && tile <= 21) return true;
        tile = GameContext.track.laneTiles[2][row] & 0xFF;
        return tile >= 18 && tile <= 21 ? true : false;
    }
    
    /**
     * Only tile 10 in an outer lane counts; spawnRowDecor tests the rows on either side to leave
     * out its lowest clouds.
     */
    private boolean isWaterEdge(int row) {
        if (row < 0) return false;
        int tile = GameContext.track.laneTiles[0][row] & 0xFF;
        if (tile == 10) return true;
        tile = GameContext.track.laneTiles[2][row] & 0xFF;
        return tile == 10 ? true : false;
    }
    
    // true when any of the three lane tiles is a marker tile (11, 12 or 13)
    private boolean isSafeColumn(int first, int second, int third) {
    	if (first == 13) return true;
    	if (first == 12) return true;
    	if (first == 11) return true;
    	if (second == 13) return true;
    	if (second == 12) return true;
    	if (second == 11) return true;
    	if (third == 13) return true;
    	if (third == 12) return true;
    	if (third == 11) return true;
        return false;
    }
    
    /**
     * Writes laneTiles[lane][row] and gives columnState
     * for rows row to row + 3 the same value. drawPickup later reads that per row and passes it to
     * spawnTarget. Row row + 3 must lie inside columnState.
     */
    private void setTile(int value, int lane, int row) {
    	// Unlike trySpawnTile, no flag byte is added, so the cell holds exactly value.
    	GameContext.track.laneTiles[lane][row] = value;
    	// Tiles 16 and 17 share one value, and any value other than 14–17 gets the fallback.
    	int coinColor;
    	if (value == 14) {
    		coinColor = 23640;
    	} else if(value == 15) {
    		coinColor = 22098;
    	} else if(value == 16 || value == 17) {
    		coinColor = 24158;
    	}else{
    		coinColor = 23130;
    	} 
    	for (int i = row; i < row+4; i++ ) {
    		GameContext.track.columnState[i] = coinColor;
    	}
    }
	
	/**
	 * Gives game mode 1 its obstacles by walking rows from rowCount - tileLengths[difficulty] down
	 * to 9 and turning lanes that hold tile 1 into coin blocks 14 or 15 through placeBlock, or
	 * writing side tile 16 or 17 into the opposite outer lane. It stops once
	 * minSpawnCounts[difficulty] placements are made and skips any row holding a marker 11–13. The
	 * cooldown is tested once per row, so several lanes of one row can each get a placement.
	 */
	private void placeCoins (int difficulty) {
    	// Cleared before the mode check, so other modes also end with both counts at 0.
    	type15Count = 0;
    	type14Count = 0;
    	if (GameState.gameMode != 1) return;
    	int remaining = minSpawnCounts[difficulty];
    	int x = GameContext.track.rowCount - tileLengths[difficulty];
    	int cooldown = 0;
    	int x16Count = 0;
    	int x17Count = 0;
		while (x > 8) {
			if (cooldown == 0) {
                // Lane codes are read once per row for the marker test, but the tile-1 test below
                // reads the live cell, so a lane that just received 16 or 17 in this row is
                // skipped.
                int leftTile = GameContext.track.laneTiles[0][x] & 0xFF;
                int middleTile = GameContext.track.laneTiles[1][x] & 0xFF;
                int rightTile = GameContext.track.laneTiles[2][x] & 0xFF;
				for (int column = 0; column < 3 && remaining != 0; column++) {
	                if ((GameContext.track.laneTiles[column][x] & 0xFF) != 1) {
	                    continue;
	                }
	                if (isSafeColumn(leftTile, middleTile, rightTile)) {
	                    continue;
	                }
	                if (column == 0) {
	                    // Lane 0: 5 of 16 (low nibble 0–4) writes 16 into lane 2 while at most two
	                    // side tiles exist, so no more than three are placed; otherwise a fresh
	                    // roll of 6 of 16 places a block, and once two side tiles exist that
	                    // branch is taken unconditionally.
	                    if ((GameContext.trackGenerator.nextRawInt() & 0xF) <= 4 && x16Count + x17Count <= 2) {
	                        setTile(16, 2, x);
	                        remaining--;
	                        cooldown = tileWeights[difficulty];
	                        x16Count++;
	                    } else if ((GameContext.trackGenerator.nextRawInt() & 0xF) <= 5 || x16Count + x17Count >= 2) {
	                        placeBlock(column, x);
	                        remaining--;
	                        cooldown = tileWeights[difficulty];
	                    }
	                } else if (column == 1) {
	                    // Lane 1 never gets a side tile, only a block on 6 of 16 or once two side
	                    // tiles exist.
	                    if ((GameContext.trackGenerator.nextRawInt() & 0xF) <= 5 || x16Count + x17Count >= 2) {
	                        placeBlock(column, x);
	                        remaining--;
	                        cooldown = tileWeights[difficulty];
	                    }
	                } else {
	                    // Lane 2 mirrors lane 0 and writes 17 into lane 0.
	                    if ((GameContext.trackGenerator.nextRawInt() & 0xF) <= 4 && x16Count + x17Count <= 2) {
	                        setTile(17, 0, x);
	                        remaining--;
	                        cooldown = tileWeights[difficulty];
	                        x17Count++;
	                    } else if ((GameContext.trackGenerator.nextRawInt() & 0xF) <= 5 || x16Count + x17Count >= 2) {
	                        placeBlock(column, x);
	                        remaining--;
	                        cooldown = tileWeights[difficulty];
	                    }
	                }
				}
			}
			// Counted down on the placing row too, so a cooldown of 12 set at row x next allows a
			// placement at row x - 12.
			if (cooldown > 0) {
				cooldown--;
			}
			x--;
		}
	}
	
	/**
	 * Bits 0–2 of one roll: 0–3 writes block 14, 4–7 block 15, half each; setTile also marks four
	 * rows of columnState for drawPickup.
	 */
	private void placeBlock(int column, int row) {
		int block = GameContext.trackGenerator.nextRawInt() & 0x7;
		if (block <= 3) {
			setTile(14, column, row);
			type14Count++;
		} else {
			setTile(15, column, row);
			type15Count++;
		}
		
	}

	/**
	 * Base x for row decor and lasers: lane 0 -268, lane 2 1182, lane 1 157 for tiles 18 and 20
	 * and 757 for the others; an unknown lane falls back to lane 0's value.
	 */
	private float laneOffset(int column, int tileType) {
    	float offset;
    	switch (column) {
    		case 0:
    			offset = -268.0f;
    			break;
    		case 1:
    			offset = tileType == 18 || tileType == 20 ? 157.0f : 757.0f;
    			break;
    		case 2:
    			offset = 1182.0f;
    			break;
    		default:
    			offset = -268.0f;
    	} 
		return offset;
	}
	
	/**
	 * Hints for levelInWorld 0 are tied to exact rows and lanes. The pending arrow sequence spans rows
	 * 64, 61, 58 and 55 and is cleared at row 55. Row 43 and the first pending arrow also log an
	 * analytics event. Nothing is spawned while paused.
	 */
	private void spawnHintArrows(int column, int y) {
        // Checked first, so while paused none of the rules below fire and hintArrowsPending stays
        // set.
        if (GameState.paused) {
            return;
        }
        // Lane 0 hints need hintsEnabled; rows 43, 40, 39 and 30 use y 1410 with last argument 0,
        // row 36 uses 1225 with 2.
        if (GameState.levelInWorld == 0 && GameState.hintsEnabled && column == 0) {
            if (y == 43) {
                GameContext.entities.spawnDiagonal(y, laneX(column), 1410.0f, 0);
                GameState.eventParams.clear();
                // The analytics event carries the progress percent as text.
                GameState.eventParams.put("HintArrow", "" + GameContext.runner.progressPercent);
                FlurryAgent.logEvent("Special2", GameState.eventParams);
            }
            else if (y == 40) {
                GameContext.entities.spawnDiagonal(y, laneX(column), 1410.0f, 0);
            }
            else if (y == 39) {
                GameContext.entities.spawnDiagonal(y, laneX(column), 1410.0f, 0);
            }
            else if (y == 36) {
                GameContext.entities.spawnDiagonal(y, laneX(column), 1225.0f, 2);
            }
            else if (y == 30) {
                GameContext.entities.spawnDiagonal(y, laneX(column), 1410.0f, 0);
            }
        }
        // The pending sequence alternates lanes 1 and 0, and it is cleared only when lane 0 of row
        // 55 spawns its arrow.
        if(GameState.levelInWorld == 0 && GameState.hintArrowsPending) {
        	if(column == 1 && y == 64) {
        		GameContext.entities.spawnDiagonal(y, laneX(column), 1225.0f, 1);
                GameState.eventParams.clear();
                GameState.eventParams.put("HintArrowsInitial", "");
                FlurryAgent.logEvent("Special2", GameState.eventParams);
        	}else if (column == 0 && y == 61) {
        		GameContext.entities.spawnDiagonal(y, laneX(column), 1225.0f, 2);
        	}else if (column == 1 && y == 58) {
        		GameContext.entities.spawnDiagonal(y, laneX(column), 1225.0f, 1);
        	}else if (column == 0 && y == 55) {
        		GameContext.entities.spawnDiagonal(y, laneX(column), 1225.0f, 2);
                GameState.hintArrowsPending = false;
        	}
        }
        // These two rules ignore hintsEnabled, the pending flag and levelInWorld; they depend only
        // on the hint counts reaching 3.
        if (GameState.hintCountRight >= 3 && column == 1 && y == 58) {
            GameContext.entities.spawnDiagonal(y, laneX(column), 1225.0f, 1);
        	
        }
        if (GameState.hintCountLeft >= 3 && column == 2 && y == 51) {
            GameContext.entities.spawnDiagonal(y, laneX(column), 1225.0f, 1);
        }
    }
	
	/**
	 * Spawns only for levelInWorld 1 with the second arrow enabled, lane 2, row 62.
	 */
	private void spawnSecondHintArrow(int column, int y) {
        if (GameState.levelInWorld != 1 || !GameState.hintArrowTwoEnabled) {
            return;
        }
        if (GameState.paused) {
            return;
        }
        if (column != 2) {
            return;
        }
        if (y == 62) {
            GameContext.entities.spawnDiagonal(y, laneX(column), 1410.0f, 0);
            GameState.eventParams.clear();
            GameState.eventParams.put("HintArrow2", "" + GameContext.runner.progressPercent);
            FlurryAgent.logEvent("Special2", GameState.eventParams);
        }
    }
	
	/**
	 * Writes a trap tile value into one cell for refill, but only after a random drop and checks
	 * that keep it clear of other content. levelIndex 1 keeps 30 of 32 calls, any other level 24
	 * of 32.
	 */
	private void trySpawnTile(int row, int lane, int value) {
    	if (LevelRenderer.levelIndex == 1) {
    		if ((GameState.random.nextInt() & 31) >= 30) {
    			return;
    		}
    	} else {
    		if ((GameState.random.nextInt() & 31) >= 24) {
    			return;
    		}
    	}
        int[][] tiles = GameContext.track.laneTiles;
        int[] laneValues = tiles[lane];
        // Only empty cells take a trap, so a second refill never overwrites an earlier one.
        if ((laneValues[row] & 255) != 0) return;
        // No trap in a row whose outer lanes hold any code from 7 to 17.
        int left = tiles[0][row] & 255;
        if (left >= 7 && left <= 17) return;
        int right = tiles[2][row] & 255;
        if (right >= 7 && right <= 17) return;
        boolean allowed = true;
        // Lane pairs that refuse the write: lane 0 when lane 1 holds 3, lane 1 when lane 0 holds 2
        // or lane 2 holds 3, lane 2 when lane 1 holds 2.
        switch (lane) {
            case 0: {
                if ((tiles[1][row] & 255) == 3) {
                    allowed = false;
                }
                break;
            }
            case 1: {
                if (left == 2) {
                    allowed = false;
                }
                if (right == 3) {
                    allowed = false;
                }
                break;
            }
            case 2: {
                if ((tiles[1][row] & 255) == 2) {
                    allowed = false;
                }
                break;
            }
        }
        if (!allowed) return;
        // Bit 8 of the random value is set on about half the calls, so the cell ends up as value
        // or value + 256. Every reader masks with 0xFF and still sees 18–21. generateRow reads
        // the high byte as flag and passes flag != 0 to spawnLaser as cutoff, which moves the
        // beams from +180 to +520 past the lane offset.
        laneValues[row] = value + (GameState.random.nextInt() & 256);
    }
    
    /**
     * Spawns two targets at the lane's x pair (35/515, 560/1040 or 1085/1565) on rows setTile
     * marked; a columnState of 0 means no mark and nothing is spawned.
     */
    private void drawPickup(int column, int row, boolean cutoff) {
        int columnState = GameContext.track.columnState[row];
        if (columnState == 0) {
            return;
        }
        int x1;
        int x2;
        switch (column) {
            case 2: {
                x1 = 1085;
                x2 = 1565;
                break;
            }
            case 0: {
                x1 = 35;
                x2 = 515;
                break;
            }
            default: {
                x1 = 560;
                x2 = 1040;
            }
        }
        // Cells with tiles 14 and 15 pass cutoff true and get y 1500, others 1260; the kind is 237
        // when mirrored, 238 otherwise.
        int y = cutoff ? 1500 : 1260;
        if (!GameState.mirrored) {
            GameContext.entities.spawnTarget(238, row, x1, (float)y, columnState);
            GameContext.entities.spawnTarget(238, row, x2, (float)y, columnState);
        }
        else {
            GameContext.entities.spawnTarget(237, row, x1, (float)y, columnState);
            GameContext.entities.spawnTarget(237, row, x2, (float)y, columnState);
        }
    }
    
    // -1: nothing special, 0: near drop, 1: far drop, 2: fast drop chain
    private int chooseSpawnKind(boolean cutoff) {
        // Modes other than 0, rows generated by reset and rows 0–4 get nothing special.
        if (GameState.gameMode != 0) {
            return -1;
        }
        if (this.fromStart) {
            return -1;
        }
        if (this.currentRow <= 4) {
            return -1;
        }
        // Only the first call on a new row may return a far drop, and only when runner.isReady;
        // later calls on the same row go straight to the near-drop roll.
        if (this.lastResetRow != this.currentRow) {
            this.lastResetRow = this.currentRow;
            if (GameContext.runner.isReady()) {
                return 1;
            }
        }
        // Near-drop chance p out of 1024: a 10-bit roll of at most p hits, so p gives (p +
        // 1)/1024. Progress 30 with meterLevel 2 gives 240 + 80 = 320, about 31 percent;
        // meterLevel 3 gives 140.
        int threshold = (int)GameContext.runner.progressPercent;
        int primaryChance = 240;
        // Players with at most one retry and two or more wins start at 140 below 9 percent
        // progress.
        if (GameState.retries <= 1 && GameState.winCount >= 2 && threshold < 9) {
            primaryChance = 140;
        }
        int secondaryLimit = 60;
        if (threshold >= 12 && threshold < 20) {
            if (this.meterLevel >= 2) {
                primaryChance -= 100;
            }
            else {
                primaryChance += 80;
            }
        }
        else if (threshold >= 20 && threshold < 40) {
            if (this.meterLevel >= 3) {
                primaryChance -= 100;
            }
            else {
                primaryChance += 80;
            }
        }
        else if (threshold >= 40 && threshold < 60) {
            if (this.meterLevel < 6) {
                primaryChance += 80;
            }
            if (this.meterLevel < 4) {
                primaryChance += 100;
            }
            if (this.meterLevel >= 6) {
                primaryChance -= 100;
            }
        }
        else if (threshold >= 60 && threshold < 80) {
            if (this.meterLevel < 9) {
                primaryChance += 80;
            }
            if (this.meterLevel < 7) {
                primaryChance += 180;
            }
            if (this.meterLevel >= 9) {
                primaryChance -= 100;
            }
        }
        else if (threshold >= 80 && threshold < 90) {
            if (this.meterLevel < 12) {
                primaryChance += 80;
            }
            if (this.meterLevel < 10) {
                primaryChance += 180;
            }
            if (this.meterLevel >= 12) {
                primaryChance -= 100;
            }
        }
        else if (threshold >= 90) {
            // From 90 percent, meterLevel 15 or more sets the chance to 10; below 13 both bonuses
            // apply, 240 + 80 + 120 = 440.
            if (this.meterLevel < 15) {
                primaryChance += 80;
                if (this.meterLevel < 13) {
                    primaryChance += 120;
                }
            }
            else {
                primaryChance = 10;
            }
        }
        // Each near drop raises meterLevel, moving later rolls toward the lower branch of the
        // band.
        if ((GameState.random.nextInt() & 1023) <= primaryChance) {
            ++this.meterLevel;
            return 0;
        }
        // Fallback for the chain chance below 9 percent progress: 170 for players with at most one
        // retry and two or more wins, 28 otherwise.
        int secondaryChance;
        if (GameState.retries <= 1 && GameState.winCount >= 2) {
            secondaryChance = 170;
        }
        else {
            secondaryChance = 28;
        }
        // In levelInWorld 0 with tierCounts[0] at 200 or more and daysSinceStart at most 39,
        // hud.getCount picks the limit: below 1 gives 75, 1 keeps 60, 2 gives 45, 3 or more the
        // fallback.
        if (GameState.levelInWorld == 0 && GameState.tierCounts[0] >= 200 && GameContext.hud.daysSinceStart() <= 39) {
            if (GameContext.hud.getCount() < 1) {
                secondaryLimit = 75;
            }
            else if (GameContext.hud.getCount() >= 2) {
                if (GameContext.hud.getCount() < 3) {
                    secondaryLimit = 45;
                }
                else {
                    secondaryLimit = secondaryChance;
                }
            }
        }
        else {
            secondaryLimit = secondaryChance;
        }
        // These gates come after the near-drop roll, so they block only the chain: not paused,
        // progress below 85, no cutoff from the caller, nextRowLimit greater than currentRow + 4,
        // and the game not blocked.
        if (GameState.paused) {
            return -1;
        }
        if (threshold >= 85) {
            return -1;
        }
        if (cutoff) {
            return -1;
        }
        if (this.nextRowLimit <= this.currentRow + 4) {
            return -1;
        }
        if (GameContext.game.isBlocked()) {
            return -1;
        }
        // Chain base chance: secondaryLimit below 9 percent, 47 from 9 to 14, 75 from 15; stage 1
        // allows no chain below 50 percent and uses 24.
        int baseChance = 75;
        if (threshold < 9) {
            baseChance = secondaryLimit;
        }
        else if (threshold < 15) {
            baseChance = 47;
        }
        if (this.stage == 1) {
            if (threshold < 50) {
                return -1;
            }
            baseChance = 24;
        }
        // Stage 2 or more forces 2; stage 0 at 50 percent or more adds 60, so progress 55 gives
        // 135, a 136/1024 chance.
        int finalChance = baseChance;
        if (this.stage >= 2) {
            finalChance = 2;
        }
        else if (threshold >= 50 && this.stage == 0) {
            finalChance = baseChance + 60;
        }
        // A chain raises stage and stores its row in nextRowLimit, which closes the gate above for
        // rows from currentRow - 4 upward.
        if ((GameState.random.nextInt() & 1023) <= finalChance) {
            ++this.stage;
            this.nextRowLimit = this.currentRow;
            return 2;
        }
        return -1;
    }

    
    /**
     * Lane centre x: 275, 800, 1325; any other lane gets lane 2's value.
     */
    private float laneX(int column) {
        switch (column) {
            case 2: {
                return 1325.0f;
            }
            case 1: {
                return 800.0f;
            }
            case 0: {
                return 275.0f;
            }
            default: {
                return 1325.0f;
            }
        }
    }

    
    /**
     * Decor around a trap tile 18–21, one set per levelIndex 0–3; other level values spawn
     * nothing. Every x is laneOffset plus a fixed shift, the backdrop and its layer spawn unless
     * near the camera, and each cloud also has its own 24 of 32 chance.
     */
    private void spawnRowDecor(int column, int row, int tileType) {
        boolean nearWater;
        int levelIndex = LevelRenderer.levelIndex;
        // isWaterEdge returns false for row - 1 below 0; tile 10 in an outer lane of either
        // neighbour row leaves out the lowest clouds, those near y 1500.
        if (isWaterEdge(row - 1) || isWaterEdge(row + 1)) {
            nearWater = true;
        } else {
            nearWater = false;
        }
        switch (levelIndex) {
        	case 1:
        		spawnBackdrop(row, laneOffset(column, tileType)+ 200, 500, 750, tileType);
        		spawnBackdropLayer(row,laneOffset(column, tileType)+ 200 + 0, 430.0f, 680.0f, tileType, 313, 2.0f);
        		spawnCloud(row, laneOffset(column, tileType) + 600, 500.0f, 900.0f, tileType, 312, 2.0f);
        		if (!nearWater) {
        			spawnCloud(row, laneOffset(column, tileType)+ 30, 1530.0f, -130f, tileType, 312, 2.0f);
        			spawnCloud(row, laneOffset(column, tileType)+ 520, 1500f, -100f, tileType, 312, 2.0f);
        		}
        		break;
            case 3:
            	spawnBackdrop(row, laneOffset(column, tileType)+ 100, 500, 750, tileType);
                spawnBackdropLayer(row, laneOffset(column, tileType) + 100 +-50, 390.0f, 640.0f, tileType, 227, 3.0f);
              	spawnCloud(row, laneOffset(column, tileType)+ 580, 450.0f, 950.0f, tileType, 233, 2.0f);
                spawnCloud(row, laneOffset(column, tileType) + -150, 750.0f, 650.0f, tileType, 229, 1.3f);
                spawnCloud(row, laneOffset(column, tileType) + -100, 1000f, 400f, tileType, 227, 2.5f);
                spawnCloud(row, laneOffset(column, tileType) + 750, 800f, 600f, tileType, 229, 1.3f);
                spawnCloud(row, laneOffset(column, tileType) + 800, 1100f, 300f, tileType, 229, 1.4f);
                   if (!nearWater) {
                	   spawnCloud(row, laneOffset(column, tileType) + 20, 1500f, -100, tileType, 227, 2.8f);
                       spawnCloud(row, laneOffset(column, tileType) + 520, 1460f, -60f, tileType, 229, 1.4f);
                   }
                break;
            case 2:
            	spawnBackdrop(row, laneOffset(column, tileType)+ 100, 550, 700, tileType);
                spawnBackdropLayer(row,laneOffset(column, tileType)+ 100 + 0, 340.0f, 490.0f, tileType, 20, 2.0f);
                spawnCloud(row, laneOffset(column, tileType) + 600, 500f, 900f, tileType, 16, 3f);
                spawnCloud(row, laneOffset(column, tileType) + -150, 790f, 610, tileType, 18, 1.6f);
                spawnCloud(row, laneOffset(column, tileType) + -90, 1000f, 400, tileType, 18, 1.2800001f);
                spawnCloud(row, laneOffset(column, tileType) + -130, 1200f, 200, tileType, 18, 1.6f);
                spawnCloud(row, laneOffset(column, tileType) + 750, 800f, 600, tileType, 18, 1.6f);
                spawnCloud(row, laneOffset(column, tileType) + 800, 1100f, 300, tileType, 18, 1.6f);
                spawnCloud(row, laneOffset(column, tileType) + 785, 880f, 520, tileType, 15, 1.6f);
                spawnCloud(row, laneOffset(column, tileType) + -110, 1100f, 300f, tileType, 15, 1.7f);
                spawnCloud(row, laneOffset(column, tileType) + 775, 1400f, 0f, tileType, 15, 1.7f);
                if (!nearWater) {
                	spawnCloud(row, laneOffset(column, tileType) + 60, 1500f, -100, tileType, 15, 2.5f);
                    spawnCloud(row, laneOffset(column, tileType) + 300, 1455f, -55f, tileType, 18, 1.6f);
                    spawnCloud(row, laneOffset(column, tileType) + 380, 1500f, -100f, tileType, 18, 1.2800001f);
                }

                break;
            case 0:
            	spawnBackdrop(row, laneOffset(column, tileType)+ 80, 500, 750, tileType);
                spawnBackdropLayer(row,laneOffset(column, tileType)+ 80 + 20, 300.0f, 550.0f, tileType, 59, 2.0f);
                spawnCloud(row, laneOffset(column, tileType)+ 600, 400.0f, 1000.0f, tileType, 60, 2);
                spawnCloud(row, laneOffset(column, tileType)+ -150, 750.0f, 650.0f, tileType, 55, 3.5f);
                spawnCloud(row, laneOffset(column, tileType)+ -100, 1000f, 400f, tileType, 55, 3.5f);
                spawnCloud(row, laneOffset(column, tileType)+ 750, 800f, 600f, tileType, 55, 3.5f);
                spawnCloud(row, laneOffset(column, tileType)+ 800, 1100f, 300f, tileType, 55, 3.5f);
               if (!nearWater) {
                	spawnCloud(row, laneOffset(column, tileType) + 20, 1500f, -100f, tileType, 56, 3.5f);
                    spawnCloud(row, laneOffset(column, tileType)+ 520, 1460f, -60f, tileType, 56, 3.5f);
                    spawnCloud(row, laneOffset(column, tileType)+ 240, 1470f, -70f, tileType, 58, 2f);
                    spawnCloud(row, laneOffset(column, tileType)+ 300, 1455f, -55f, tileType, 58, 2f);
                    spawnCloud(row, laneOffset(column, tileType)+ 380, 1500f, -100f, tileType, 58, 2f);
                }
                break;
        }
    }
    
    private void spawnSmallEnemy(int row, int column) {
        // A 3-bit roll of 0–2 (3 of 8) gives speed 2.5, otherwise 3.4.
        float speed = (GameState.random.nextInt() & 7) <= 2 ? 2.5f : 3.4f;
        GameContext.entities.spawnSentry(row, laneX(column), 700.0f, speed);
    }
    
    /**
     * Empty body: generateRow's 1/32 roll that lands here just leaves that empty cell without a
     * spawn.
     */
    private void noop(int row, int column) {
    }
    
    private void spawnSideFlyers(int row, int column) {
        // One direction bit is shared by both volleys; the centre is 100 left of lane 0's centre,
        // or 100 right for the other lanes, and the pair sits at y 355 and 1045.
        int direction = GameState.random.nextInt() & 1;
        float baseX = laneX(column);
        float centerX = column == 0 ? baseX - 100.0f : baseX + 100.0f;
        GameContext.entities.spawnVolley(310, row, centerX, 355.0f, direction, 0, 3.7f, 0);
        GameContext.entities.spawnVolley(310, row, centerX, 1045.0f, direction, 0, 3.7f, 0);
    }
    
    private void spawnEnemy(int row, int column) {
        // Launcher at the lane centre, y 700, with a random direction bit and speed 1.4.
        GameContext.entities.spawnLauncher(row, laneX(column), 700.0f, GameState.random.nextInt() & 1, 1.4f);
    }

    /**
     * Returns waveKinds[levelIndex] or one more. levelIndex must be 0–4.
     */
    private int rollWeight() {
        return this.waveKinds[LevelRenderer.levelIndex] + (GameState.random.nextInt() & 1);
    }
    
    /**
     * Decor volley with its own random drop (values 24–31, 8 of 32, return). For tiles other than
     * 18 and 19 the y is yB - 170, so yB 750 gives 580. The camera test uses world y row * 1400 +
     * yA, while spawnVolley gets the row and the in-row y.
     */
    private void spawnCloud(int row, float x, float yA, float yB, int tileType, int itemKind, float scale) {
        if ((GameState.random.nextInt() & 31) > 23) {
            return;
        }
        if (tileType != 18 && tileType != 19) {
            yA = yB - 170.0f;
        }
        float spawnY = row * 1400 + yA;
        if (x > this.lastCameraX - 300.0f && x < this.lastCameraX + 300.0f && spawnY > this.lastCameraY - 400.0f && spawnY < this.lastCameraY + 175.0f) {
            return;
        }
        GameContext.entities.spawnVolley(itemKind, row, x, yA, 0, 0, scale, 0);
    }
    
    /**
     * Picks a random point in the box starting at (posX, posY), halfWidth wide and halfHeight
     * tall, and returns its y, or -1 when the point falls in the camera box. chooseSpawnKind then
     * decides between a near or far drop at that point, a fast drop chain of three spawns, or by
     * default a wave of kind tileType. skipDrop is passed as cutoff, so it rules out only the
     * chain.
     */
    private float spawnPlatform(float posX, float posY, int halfWidth, int halfHeight, int tileType, boolean skipDrop) {
        this.spawned = false;
        float chaseX = GameState.random.nextInt(halfWidth) + posX;
        float dropY = posY + GameState.random.nextInt(halfHeight);
        // nothing is spawned right around the camera target
        if (chaseX > this.lastCameraX - 300.0f && chaseX < this.lastCameraX + 300.0f && dropY > this.lastCameraY - 400.0f && dropY < this.lastCameraY + 175.0f) {
            return -1.0f;
        }
        int spawnKind = this.chooseSpawnKind(skipDrop);
        if (spawnKind != -1) {
            // Drops are held to x 65–1535; the wave branch keeps the raw x.
            if (chaseX <= 65.0f) {
                chaseX = 65.0f;
            } else if (chaseX >= 1535.0f) {
                chaseX = 1535.0f;
            }
            if (spawnKind == 0) {
                GameContext.entities.spawnNearDrop(chaseX, dropY);
            } else if (spawnKind == 1) {
                GameContext.entities.spawnFarDrop(chaseX, dropY);
            } else {
                // spawnGroupAt's lane 0 box starts at 25 (275 - 150 - 100) and lane 2's ends at
                // 1575 (1175 + 400); those edges are pulled in by 40, never to a width below 4.
                if (posX == 25.0f) {
                    posX += 40.0f;
                    halfWidth -= 40;
                    if (halfWidth < 4) {
                        halfWidth = 4;
                    }
                } else if (halfWidth + posX == 1575.0f) {
                    halfWidth -= 40;
                    if (halfWidth < 4) {
                        halfWidth = 4;
                    }
                }
                GameContext.entities.spawnFastDrop(chaseX, dropY);
                // The second drop goes to the other horizontal edge of the box: the right edge
                // when the first sits in the left half, else posX.
                if (chaseX < halfWidth / 2 + posX) {
                    posX += (float)halfWidth;
                }
                // Vertical step of 300–599 from the first drop toward the box's other half, then
                // clamped into the box: with posY 0, height 1200, dropY 800 and step 400, farY is
                // 400 and becomes the new posY.
                float verticalStep = GameState.random.nextInt(300) + 300;
                float farY = (dropY > halfHeight / 2 + posY ? -verticalStep : verticalStep) + dropY;
                if (farY >= posY) {
                    posY += (float)halfHeight;
                    if (farY <= posY) {
                        posY = farY;
                    }
                }
                GameContext.entities.spawnFastDrop(posX, posY);
                // Third drop near the midpoint of the first two, jittered up to 150 either way on
                // both axes; the heavy drop uses the unjittered midX.
                float midX = (posX + chaseX) / 2.0f;
                float jitterX = GameState.random.nextInt(300) - 150 + midX;
                float midY = (dropY + posY) / 2.0f + (GameState.random.nextInt(300) - 150);
                GameContext.entities.spawnFastDrop(jitterX, midY);
                this.spawned = true;
                GameState.autoPointsTries = 3;
                if (GameContext.hud.isActive()) {
                    // The heavy drop sits 250 below the smaller of the two drop ys in value.
                    float halfY = (posY < dropY ? posY : dropY) - 250.0f;
                    GameContext.entities.spawnHeavyDrop(midX, halfY);
                }
            }
        } else {
            GameContext.entities.spawnWave(tileType, chaseX, dropY, GameState.random.nextInt() & 1, 2.0f);
        }
        // Recorded for every accepted point, whether drop, chain or wave; for a chain it is the
        // first drop's clamped x.
        this.lastSpawnX = chaseX;
        return dropY;
    }
    
    /**
     * Shorter box: with skipMarks true the height is 900 - 200 = 700 instead of 1200.
     */
    private void spawnGroup(int row, int column) {
        this.spawnGroupAt(row, column, true);
    }
    
    /**
     * Fills a lane's box in a row with one or two platforms through spawnPlatform. The box starts
     * 150 left of the lane centre (250 for lane 0) and 200 into the row; it is 400 wide for lanes
     * 0 and 2 and 300 for lane 1. Half the time one platform is spawned; otherwise a second
     * follows unless the first made a chain.
     */
    private void spawnGroupAt(int row, int column, boolean skipMarks) {
        float dropX = laneX(column) - 150.0f;
        float originY = row * 1400 + 200.0f;
        int height = (skipMarks ? 900 : 1400) - 200;
        int width;
        switch (column) {
            case 0: {
                dropX -= 100.0f;
                width = 400;
                break;
            }
            case 2: {
                width = 400;
                break;
            }
            default: {
                width = 300;
            }
        }
        if ((GameState.random.nextInt() & 1) == 1) {
            this.spawnPlatform(dropX, originY, width, height, this.rollWeight(), false);
            return;
        }
        float firstY = this.spawnPlatform(dropX, originY, width, height, this.rollWeight(), false);
        if (this.spawned) {
            return;
        }
        // The second platform goes to the quadrant opposite the first, in a box halfSide - 100
        // wide and halfTop - 300 tall, placed at the outer edge for the left or upper quadrant and
        // 100 or 300 past the middle for the right or lower one. Lane 1 with the tall box gives a
        // 50-wide, 300-tall box. A first call rejected near the camera returns -1, which counts as
        // the upper half.
        int halfTop = height / 2;
        float middleY = halfTop + originY;
        int halfSide = width / 2;
        float middleX = halfSide + dropX;
        if (firstY < middleY) {
            if (this.lastSpawnX < middleX) {
                this.spawnPlatform(middleX + 100.0f, 300.0f + middleY, halfSide - 100, halfTop - 300, this.rollWeight(), true);
                return;
            }
            this.spawnPlatform(dropX, middleY + 300.0f, halfSide - 100, halfTop - 300, this.rollWeight(), true);
            return;
        }
        if (this.lastSpawnX < middleX) {
            this.spawnPlatform(middleX + 100.0f, originY, halfSide - 100, halfTop - 300, this.rollWeight(), true);
            return;
        }
        this.spawnPlatform(dropX, originY, halfSide - 100, halfTop - 300, this.rollWeight(), true);
    }
    
    /**
     * Spawns one or two platforms of one rolled kind in a lane's row, each in a box 400 wide for
     * lanes 0 and 2, 300 for lane 1, and 10 tall. One sits at y 1000 in the row and the other at
     * baseBias; a random bit picks which comes first, and the second spawns on half the calls.
     */
    private void spawnPair(int row, int column) {
        float centerX = this.laneX(column) - 150.0f;
        float posY = row * 1400;
        int halfHeight;
        switch (column) {
            case 0: {
                centerX -= 100.0f;
                halfHeight = 400;
                break;
            }
            case 2: {
                halfHeight = 400;
                break;
            }
            default: {
                halfHeight = 300;
            }
        }
        int kind = this.rollWeight();
        // 400 minus the high 16 bits of getSize(kind), since * 2 / 2 cancels: a high half of 120
        // gives 280.
        int baseBias = 400 - (GameContext.renderer.getSize(kind) >> 16) * 2 / 2;
        int firstSide = GameState.random.nextInt() & 1;
        this.spawnPlatform(centerX, posY + (firstSide == 1 ? 1000 : baseBias), halfHeight, 10, kind, false);
        if ((GameState.random.nextInt() & 1) == 1) {
            this.spawnPlatform(centerX, posY + (firstSide != 1 ? 1000 : baseBias), halfHeight, 10, kind, false);
        }
    }
    
    /**
     * Types 18/19 use y1, the others y2. The kind comes from backdropKinds by levelIndex, which must
     * be 0–4.
     */
    private void spawnBackdrop(int row, float xOffset, float y1, float y2, int tileType) {
        if (tileType == 18 || tileType == 19) {
            y2 = y1;
        }
        // Same camera box test as spawnCloud, on world y row * 1400 + y2; unlike clouds there is
        // no random drop.
        float baseY = row * 1400 + y2;
        if (xOffset > this.lastCameraX - 300.0f && xOffset < this.lastCameraX + 300.0f && baseY > this.lastCameraY - 400.0f && baseY < this.lastCameraY + 175.0f) {
            return;
        }
        GameContext.entities.spawnVolley(this.backdropKinds[LevelRenderer.levelIndex], row, xOffset, y2, 0, 0, 2.0f, 0);
    }
    
    /**
     * spawnBackdrop with a caller-given kind and scale instead of the backdropKinds entry and 2.0.
     */
    private void spawnBackdropLayer(int row, float xOffset, float y1, float y2, int tileType, int itemKind, float scale) {
        if (tileType == 18 || tileType == 19) {
            y2 = y1;
        }
        float baseY = row * 1400 + y2;
        if (xOffset > this.lastCameraX - 300.0f && xOffset < this.lastCameraX + 300.0f && baseY > this.lastCameraY - 400.0f && baseY < this.lastCameraY + 175.0f) {
            return;
        }
        GameContext.entities.spawnVolley(itemKind, row, xOffset, y2, 0, 0, scale, 0);
    }
    
    /**
     * multiplier is levelInWorld + 1 on rows past the middle of the level and levelInWorld + 2 on the
     * others. y is 600 into the 1400-tall row, and 178 further for tile 13.
     */
    private void drawScore(int row, int column) {
        int multiplier = (row > GameContext.track.rowCount / 2) ? (GameState.levelInWorld + 1) : (GameState.levelInWorld + 2);
        int y = row * 1400 + 700 - 100;
        int tileValue = GameContext.track.getTile(column, row);
        if (tileValue == 13) {
            y += 178;
        }
        // Lanes other than 0–2 keep x 0.
        int tileX = 0;
        switch (column) {
            case 0: {
                tileX = 245;
                break;
            }
            case 1: {
                tileX = 705;
                break;
            }
            case 2: {
                tileX = 1155;
            }
        }
        if (GameState.gameMode != 1) {
            // Outside mode 1 the digits are drawn with shrinking scale, x recomputed each pass as
            // tileX + 89.6 * scale: multiplier 12 puts digit 2 at tileX + 134.4 (scale 1.5) and
            // digit 1 at tileX + 44.8 (scale 0.5), while a single digit uses scale 1 at tileX +
            // 89.6. Each coin kind is the digit plus 157.
            float scale = 1.0f;
            if (multiplier < 10) {
                scale = 1.0f;
            }
            else if (multiplier >= 10 && multiplier <= 99) {
                scale = 1.5f;
            }
            else {
                scale = 2.0f;
            }
            float x = tileX;
            int remaining = multiplier;
            // one digit sprite per decimal place, least significant first
            while (remaining > 0) {
                GameContext.entities.spawnCoin(x + 32.0f * scale * 2.0f * 1.4f, (float)y, remaining % 10 + 157);
                remaining /= 10;
                scale -= 1.0f;
            }
            return;
        }
        // Mode 1 draws only the last digit at tileX + 134.4 and item 122 at tileX + 44.8, the two
        // spots a two-digit multiplier uses above.
        GameContext.entities.spawnCoin(134.4f + tileX, (float)y, multiplier % 10 + 157);
        GameContext.entities.spawnCoin(44.8f + tileX, (float)y, 122);
    }
    
    /**
     * The result is compared with a 0–31 roll in updateBlocks, so a value t gives a (t + 1)/32
     * chance: 0 is 1/32, and the fallback 25 is 26/32. levelInWorld 46 and any unlisted id get 25.
     */
    private int getDebrisType() {
        switch (GameState.levelInWorld) {
            case 0:
            case 2:
            case 6:
            case 47:
            case 56: {
                return 0;
            }
            case 1: {
                return 13;
            }
            case 3:
            case 5:
            case 10:
            case 18:
            case 20:
            case 22:
            case 23:
            case 24:
            case 30:
            case 32:
            case 40:
            case 42:
            case 50:
            case 52: {
                return 11;
            }
            case 4:
            case 8:
            case 9:
            case 11: {
                return 8;
            }
            case 7: {
                return 5;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17: {
                return 11;
            }
            case 19: {
                return 12;
            }
            case 21:
            case 31:
            case 51: {
                return 10;
            }
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 35:
            case 39:
            case 45: {
                return 31;
            }
            case 33:
            case 34:
            case 37:
            case 43:
            case 44:
            case 53: {
                return 15;
            }
            case 36: {
                return 18;
            }
            case 38: {
                return 23;
            }
            case 41: {
                return 30;
            }
            case 48: {
                return 20;
            }
            case 54:
            case 55: {
                return 24;
            }
            case 57:
            case 58:
            case 59: {
                return 28;
            }
            case 46:
        }
        return 25;
    }
    
    /**
     * Six blocks at one point with seeds seed, seed + 30 up to seed + 150, seed being 0–15. y is
     * 790 for tiles 18 and 19 and -110 for 20 and 21; x is laneOffset plus 180, or 520 when the
     * cell's flag byte is set, so lane 0 tile 20 without flag gives -88.
     */
    private void spawnLaser(int row, int column, boolean cutoff, int tileType) {
        float topY;
        if (tileType == 18 || tileType == 19) {
            topY = 700.0f;
        }
        else {
            topY = -200.0f;
        }
        float beamHeight = 90.0f;
        float topY2 = topY + beamHeight;
        float centerX = laneOffset(column, tileType) + (cutoff ? 520.0f : 180.0f);
        int seed = GameState.random.nextInt() & 15;
        GameContext.entities.spawnBlock(row, centerX, topY2, seed + 0);
        GameContext.entities.spawnBlock(row, centerX, topY2, seed + 30);
        GameContext.entities.spawnBlock(row, centerX, topY2, seed + 60);
        GameContext.entities.spawnBlock(row, centerX, topY2, seed + 90);
        GameContext.entities.spawnBlock(row, centerX, topY2, seed + 120);
        GameContext.entities.spawnBlock(row, centerX, topY2, seed + 150);
    }
    
    /**
     * Full reset used by reset for a normal restart: zeroes the drop counters and calls
     * runner.reset.
     */
    private void resetState() {
        this.meterLevel = 0;
        this.stage = 0;
        GameState.autoPointsTries = 0;
        this.lastResetRow = 0;
        this.nextRowLimit = 1000;
        GameContext.runner.reset();
    }
    
    /**
     * Restarts generation for a new run or retry. The flag and camera resets run even when the
     * game is finished or over, which stop it there; with startPending only resetStats runs.
     * Otherwise up to five rows from getCurrentColumn (fewer near rowCount) are generated with
     * fromStart true, so chooseSpawnKind adds no drops and the per-level random spawns in empty
     * cells are skipped.
     */
    void reset() {
        lastGeneratedRow = -1;
        this.hintCooldown = 0;
        this.chaseSpawned = false;
        this.launchArmed = false;
        // Guard pair spacing restarts from the player's position.
        this.lastPlatformColumn = GameContext.track.getPlayerColumn();
        // Until the next guard pair, the exclusion box is centred on (-1, -1).
        this.lastCameraY = -1;
        this.lastCameraX = -1;
        if (GameState.finished) {
            return;
        }
        if (GameState.gameOver) {
            return;
        }
        if (GameState.startPending) {
            this.resetStats();
            return;
        }
        this.resetState();
        int startRow = GameContext.track.getCurrentColumn();
        int endRow = startRow + 5;
        int rowCount = GameContext.track.rowCount;
        if (endRow > rowCount) {
            endRow = rowCount;
        }
        for (int row = startRow; row < endRow; ++row) {
            this.generateRow(row, true);
        }
        // generateRow set lastGeneratedRow to each row in turn; pointing it back at the start row
        // makes the next generateRow call for that row return at once.
        lastGeneratedRow = GameContext.track.getCurrentColumn();
    }
    
    /**
     * Spawns everything for one row: after the guards it looks at each of the three lane cells and
     * dispatches on the cell's low byte. fromStart comes from reset and suppresses drops and the
     * per-level random spawns.
     */
    void generateRow(int row, boolean fromStart) {
        if (GameState.finished) {
            return;
        }
        // Only a repeat of the very last row is caught; any earlier row asked for again is
        // generated again.
        if (row == lastGeneratedRow) {
            return;
        }
        if (row < 0) {
            return;
        }
        // Recorded before the game-over check, so a row skipped near the checkpoint also counts as
        // generated.
        lastGeneratedRow = row;
        // After game over nothing spawns once the current column is within two of
        // RunnerController.lastCheckpoint or past it.
        if (GameState.gameOver && GameContext.track.getCurrentColumn() >= RunnerController.lastCheckpoint - 2) {
            return;
        }
        this.currentRow = row;
        this.fromStart = fromStart;
        // levelIndex 1 beyond levelInWorld 4: lane 2 tile 5 under lane 2 tile 3 in the previous
        // row fires a small shot at x 500, lane 0 tile 4 under tile 2 one at 1100; either way this
        // row and the next call spawn nothing else. When lane 2 holds 5 without the 3, lane 0 is
        // not tested.
        if (LevelRenderer.levelIndex == 1 && row > 7 && GameState.levelInWorld > 4) {
            if (this.skipNextRow) {
                this.skipNextRow = false;
                return;
            }
            int[][] tiles = GameContext.track.laneTiles;
            if ((tiles[2][row] & 255) == 5) {
                if ((tiles[2][row - 1] & 255) == 3) {
                    GameContext.entities.spawnSmallShot(row, 500.0f, 0.0f, 0, 4.0f);
                    this.skipNextRow = true;
                    return;
                }
            } else if ((tiles[0][row] & 255) == 4 && (tiles[0][row - 1] & 255) == 2) {
                GameContext.entities.spawnSmallShot(row, 1100.0f, 0.0f, 0, 4.0f);
                this.skipNextRow = true;
                return;
            }
        }
        int[][] laneTiles = GameContext.track.laneTiles;
        // Outer lane codes taken once for the tile 12 guard pair x.
        int leftTile = laneTiles[0][row] & 255;
        int rightTile = laneTiles[2][row] & 255;

        for (int column = 0; column < 3; ++column) {
            // With hud.flag, lane 1 of rows 0 and 1 stays empty and row 2's lane 1 gets three
            // fixed volleys, one placed in row 1, in place of its tile.
            if (GameContext.hud.flag && column == 1) {
                if (row == 2) {
                    GameContext.entities.spawnVolley(296, row, 800.0f, 400.0f, 0, 0, 0.8f, 0);
                    GameContext.entities.spawnVolley(GameContext.hud.offset + 1 + 282, row - 1, 800.0f, 700.0f, 0, 0, 2.34f, 0);
                    GameContext.entities.spawnVolley(292, row, 800.0f, 900.0f, 0, 1, 1.0f, 0);
                    continue;
                }
                if (row < 2) continue;
            }
            int[] columnValues = GameContext.track.laneTiles[column];
            int cellValue = columnValues[row];
            // High byte is the flag trySpawnTile may set; cases 18–21 pass it to spawnLaser.
            int flag = cellValue & 0xFF00;
            switch (cellValue & 0xFF) {
                case 0: {
                    // levelIndex 2 lane 0 hint: when the three lane-0 cells above are empty and
                    // the cooldown is 0, kind 13 volleys go into rows row - 2 and row - 1 and this
                    // cell stays empty.
                    if (LevelRenderer.levelIndex == 2 && !fromStart && row > 3 && column == 0) {
                        int cooldown = this.hintCooldown;
                        if (cooldown == 0 && (columnValues[row - 1] & 255) == 0 && (columnValues[row - 2] & 255) == 0 && (columnValues[row - 3] & 255) == 0) {
                            GameContext.entities.spawnVolley(13, row - 2, 228.0f, 700.0f, 0, 0, 4.1f, 0);
                            GameContext.entities.spawnVolley(13, row - 1, 228.0f, 700.0f, 0, 1, 4.1f, 0);
                            this.hintCooldown = 4;
                            continue;
                        }
                        if (cooldown != 0) {
                            --cooldown;
                            this.hintCooldown = cooldown;
                        }
                        if (this.hintCooldown == 2 || this.hintCooldown == 3) {
                            continue;
                        }
                    }
                    // No spawn under a platform tile in the same lane, nor in rows with outer lane
                    // codes 7–10, 16, 17 or any trap.
                    if (isPlatformTile(row - 1, column) || isSpecialTile(row) || isTrapTile(row)) continue;
                    // 31 of 32 (values 0–30) get the short group box.
                    if (GameContext.track.containsMarkedValue(row + 1)) {
                        if ((GameState.random.nextInt() & 31) <= 30) {
                            this.spawnGroup(row, column);
                        }
                        continue;
                    }
                    // The per-level enemy rolls spare the camera's row and the row before it:
                    // lastCameraY 4000 gives 4200 / 1400 = 3, so rows 3 and 2 are spared.
                    // levelIndex 1 spawns a sentry on 3 of 32; otherwise 22 of 32 spawn side
                    // flyers on outer lanes and nothing on lane 1.
                    if (LevelRenderer.levelIndex == 1 && !fromStart && row > 3) {
                        int cameraRow = (int)((this.lastCameraY + 200.0f) / 1400.0f);
                        if (row != cameraRow && row != --cameraRow) {
                            if ((GameState.random.nextInt() & 31) <= 2) {
                                this.spawnSmallEnemy(row, column);
                                continue;
                            }
                            if ((GameState.random.nextInt() & 31) <= 21) {
                                if (column != 0 && column != 2) continue;
                                this.spawnSideFlyers(row, column);
                                continue;
                            }
                        }
                    }
                    // levelIndex 0 past levelInWorld 0 and 35 percent: a launcher on 4 of 32; then
                    // 1 of 32 leaves the cell empty through noop.
                    if (LevelRenderer.levelIndex == 0 && !fromStart && row > 3 && GameState.levelInWorld != 0 && GameContext.runner.progressPercent >= 35.0f) {
                        int cameraRow = (int)((this.lastCameraY + 200.0f) / 1400.0f);
                        if (row != cameraRow && row != --cameraRow && (GameState.random.nextInt() & 31) <= 3) {
                            this.spawnEnemy(row, column);
                            continue;
                        }
                    }
                    if (LevelRenderer.levelIndex == 0 && !fromStart && row > 3) {
                        int cameraRow = (int)((this.lastCameraY + 200.0f) / 1400.0f);
                        if (row != cameraRow && row != --cameraRow && (GameState.random.nextInt() & 31) <= 0) {
                            this.noop(row, column);
                            continue;
                        }
                    }
                    // levelIndex 3 and 2 from 35 percent: on 8 of 32 a floater, or a drop with
                    // angle 0, 90, 180 or 270 from angleSeed.
                    if (LevelRenderer.levelIndex == 3 && !fromStart && row > 3 && GameContext.runner.progressPercent >= 35.0f) {
                        int cameraRow = (int)((this.lastCameraY + 200.0f) / 1400.0f);
                        if (row != cameraRow && row != --cameraRow && (GameState.random.nextInt() & 31) <= 7) {
                            GameContext.entities.spawnFloater(row, this.laneX(column), 700.0f, 4.0f);
                            continue;
                        }
                    }
                    if (LevelRenderer.levelIndex == 2 && !fromStart && row > 3 && GameContext.runner.progressPercent >= 35.0f) {
                        int cameraRow = (int)((this.lastCameraY + 200.0f) / 1400.0f);
                        if (row != cameraRow && row != --cameraRow && (GameState.random.nextInt() & 31) <= 7) {
                            GameContext.entities.spawnDrop(row, this.laneX(column), 700.0f, (GameState.angleSeed & 3) * 90, 2.0f);
                            continue;
                        }
                    }
                    // Rows from reset in levelIndex 2 get two tall groups; all other cases get one
                    // on 31 of 32.
                    if (LevelRenderer.levelIndex == 2 && fromStart) {
                        this.spawnGroupAt(row, column, false);
                        this.spawnGroupAt(row, column, false);
                        continue;
                    }
                    if ((GameState.random.nextInt() & 31) <= 30) {
                        this.spawnGroupAt(row, column, false);
                    }
                    continue;
                }
                case 1: {
                    // From 90 percent progress tile 1 spawns nothing, not even its pickup.
                    if (GameContext.runner.progressPercent >= 90.0f) continue;
                    // Guard pair: row index at least 12 lower than the last one, no ground tile in
                    // the previous row's outer lanes and no river in this row. Lane 1 also needs
                    // no ground in its own row and uses x 1120; lanes 0 and 2 use 595 and 1005,
                    // with direction 1 when the previous row is a river. lastCameraX/Y and
                    // lastPlatformColumn record it.
                    if (row <= this.lastPlatformColumn - 12) {
                        int prevRow = row - 1;
                        if (!this.isGroundTile(prevRow) && !this.isRiverTile(row)) {
                            if (column == 1 && !this.isGroundTile(row)) {
                                this.lastCameraX = 1120.0f;
                                this.lastCameraY = GameContext.entities.spawnGuardPair(row, 1120.0f, -200.0f, 0, 1.5f, 0);
                                this.lastPlatformColumn = row;
                            } else if (column == 0) {
                                int direction = this.isRiverTile(prevRow) ? 1 : 0;
                                this.lastCameraX = 595.0f;
                                this.lastCameraY = GameContext.entities.spawnGuardPair(row, 595.0f, -200.0f, 0, 1.5f, direction);
                                this.lastPlatformColumn = row;
                            } else if (column == 2) {
                                int direction = this.isRiverTile(prevRow) ? 1 : 0;
                                this.lastCameraX = 1005.0f;
                                this.lastCameraY = GameContext.entities.spawnGuardPair(row, 1005.0f, -200.0f, 0, 1.5f, direction);
                                this.lastPlatformColumn = row;
                            }
                        }
                    }
                    this.drawPickup(column, row, false);
                    continue;
                }
                case 2: {
                    this.drawPickup(column, row, false);
                    // Hint arrows only in mode 0.
                    if (GameState.gameMode != 0) continue;
                    this.spawnHintArrows(column, row);
                    continue;
                }
                case 3: {
                    this.drawPickup(column, row, false);
                    if (GameState.gameMode != 0) continue;
                    this.spawnSecondHintArrow(column, row);
                    // For type 3, spawnHintArrows runs only while arrows are pending or either hint count
                    // has reached 3.
                    if (!GameState.hintArrowsPending) {
                        if (GameState.hintCountRight < 3) {
                            if (GameState.hintCountLeft < 3) continue;
                        }
                    }
                    this.spawnHintArrows(column, row);
                    continue;
                }
                case 4:
                case 5: {
                    this.drawPickup(column, row, false);
                    continue;
                }
                case 6: {
                    // From row 5 on, an empty cell above in this lane and no 7, 10 or river codes
                    // in this row or the previous one lead to a paired obstacle: a pair at y 1000,
                    // a bumper at 1350 (1380 when slot field 2 is 39) and a second pair at 180
                    // whose slot is stored in field 10 of the first; the row is then pushed with
                    // pushRecentValue.
                    if (row < 5) continue;
                    int prevRow = row - 1;
                    if ((columnValues[prevRow] & 255) == 0) {
                        int left = laneTiles[0][row] & 255;
                        int right = laneTiles[2][row] & 255;
                        int prevLeft = laneTiles[0][prevRow] & 255;
                        int prevRight = laneTiles[2][prevRow] & 255;
                        if (prevLeft != 7 && prevRight != 7 && left != 7 && right != 7 && prevLeft != 10 && prevRight != 10 && left != 10 && right != 10
                                && prevLeft != 9 && prevRight != 8 && left != 9 && right != 8 && prevLeft != 17 && prevRight != 16 && left != 17 && right != 16) {
                            float x = -1.0f;
                            switch (column) {
                                case 0: {
                                    x = laneX(0);
                                    break;
                                }
                                case 1: {
                                    x = laneX(1);
                                    break;
                                }
                                case 2: {
                                    x = laneX(2);
                                }
                            }
                            int pairSlot = GameContext.entities.spawnPair(row, x, 1000.0f);
                            int bumperGap = GameContext.entities.getSlotField(pairSlot, 2) == 39 ? 380 : 350;
                            GameContext.entities.spawnBumper(row, x, 1000.0f + bumperGap, 1.4f, GameState.random.nextInt());
                            int upperPair = GameContext.entities.spawnPair(row, x, 180.0f);
                            GameContext.entities.setSlotField(pairSlot, 10, upperPair);
                            GameContext.track.pushRecentValue(row);
                            continue;
                        }
                    }
                    // Otherwise the cell is treated like an empty one and gets a short group box
                    // on 31 of 32.
                    if (!this.isSpecialTile(row) && !this.isPlatformTile(prevRow, column) && (GameState.random.nextInt() & 31) <= 30) {
                        this.spawnGroup(row, column);
                    }
                    continue;
                }
                // Two groups of crossers, kinds 36 or 37, one per side: each group spawns on 7 of
                // 8, the first taking its side from bit 1 of firstRoll and the second the other
                // side, so a failed first group leaves the second on side 1. First-group speeds
                // are 5, 6.6, 8.2 or 9.8, second-group 6 to 10.8.
                case 7: {
                    int enemyRow;
                    int firstRoll = GameState.random.nextInt();
                    if ((GameState.random.nextInt() & 7) <= 6) {
                        int enemyType = firstRoll & 1;
                        enemyRow = firstRoll >> 1 & 1;
                        float speed = (GameState.random.nextInt() & 3) * 1.6f + 5.0f;
                        // Start x is 10 to 640 in steps of 90 on side 0, 1590 down to 960 on side
                        // 1.
                        float x = enemyRow == 0 ? (GameState.random.nextInt() & 7) * 90 + 10 : 1590 - (GameState.random.nextInt() & 7) * 90;
                        // The side passed to spawnCrosser is flipped when not facingLeft, then
                        // flipped back so followers still use the unflipped side.
                        if (!GameState.facingLeft) {
                            enemyRow ^= 1;
                        }
                        GameContext.entities.spawnCrosser(row, enemyRow, x, speed, enemyType + 36);
                        if (!GameState.facingLeft) {
                            enemyRow ^= 1;
                        }
                        int followRoll = GameState.random.nextInt() & 7;
                        if (followRoll <= 6) {
                            int followType = followRoll & 1;
                            // Follower 500 to 780 further out: left of the leader on side 0, right
                            // of it on side 1.
                            float followX = enemyRow == 0 ? x - ((GameState.random.nextInt() & 7) * 40 + 500.0f) : x + ((GameState.random.nextInt() & 7) * 40 + 500.0f);
                            if (!GameState.facingLeft) {
                                enemyRow ^= 1;
                            }
                            GameContext.entities.spawnCrosser(row, enemyRow, followX, speed, followType + 36);
                            if (!GameState.facingLeft) {
                                enemyRow ^= 1;
                            }
                        }
                    } else {
                        enemyRow = 0;
                    }
                    int secondRoll = GameState.random.nextInt();
                    if ((GameState.random.nextInt() & 7) <= 6) {
                        int enemyType = secondRoll & 1;
                        int otherRow = enemyRow ^ 1;
                        float speed = (GameState.random.nextInt() & 3) * 1.6f + 6.0f;
                        float x = otherRow == 0 ? (GameState.random.nextInt() & 7) * 90 + 10 : 1590 - (GameState.random.nextInt() & 7) * 90;
                        if (!GameState.facingLeft) {
                            otherRow ^= 1;
                        }
                        GameContext.entities.spawnCrosser(row, otherRow, x, speed, enemyType + 36);
                        if (!GameState.facingLeft) {
                            otherRow ^= 1;
                        }
                        int followRoll = GameState.random.nextInt() & 7;
                        if (followRoll <= 6) {
                            int followType = followRoll & 1;
                            float followX = otherRow == 0 ? x - ((GameState.random.nextInt() & 7) * 40 + 500.0f) : x + ((GameState.random.nextInt() & 7) * 40 + 500.0f);
                            int spawnRow = !GameState.facingLeft ? otherRow ^ 1 : otherRow;
                            GameContext.entities.spawnCrosser(row, spawnRow, followX, speed, followType + 36);
                        }
                    }
                    continue;
                }
                // Like tile 7 but with lane runners in mode 0, no followers, speed +3 on side 0,
                // and three fixed wave shots at x 76, 508 and 640.
                case 8: {
                    int enemyRow;
                    int firstRoll = GameState.random.nextInt();
                    if ((GameState.random.nextInt() & 7) <= 6) {
                        int enemyType = firstRoll & 1;
                        enemyRow = firstRoll >> 1 & 1;
                        float speed = (GameState.random.nextInt() & 3) * 1.6f + 5.0f;
                        float x;
                        if (enemyRow == 0) {
                            x = (GameState.random.nextInt() & 7) * 90 + 10;
                            speed += 3.0f;
                        } else {
                            x = 1590 - (GameState.random.nextInt() & 7) * 90;
                        }
                        if (!GameState.facingLeft) {
                            enemyRow ^= 1;
                        }
                        GameContext.entities.spawnLaneRunner(row, enemyRow, x, speed, enemyType + 36, 0);
                        if (!GameState.facingLeft) {
                            enemyRow ^= 1;
                        }
                    } else {
                        enemyRow = 0;
                    }
                    int secondRoll = GameState.random.nextInt();
                    if ((GameState.random.nextInt() & 7) <= 6) {
                        int enemyType = secondRoll & 1;
                        int otherRow = enemyRow ^ 1;
                        float speed = (GameState.random.nextInt() & 3) * 1.6f + 6.0f;
                        float x = otherRow == 0 ? (GameState.random.nextInt() & 7) * 90 + 10 : 1590 - (GameState.random.nextInt() & 7) * 90;
                        if (!GameState.facingLeft) {
                            otherRow ^= 1;
                        }
                        GameContext.entities.spawnLaneRunner(row, otherRow, x, speed, enemyType + 36, 0);
                    }
                    GameContext.entities.spawnWaveShot(23, row, 76.0f, 546.0f, 0, 0);
                    GameContext.entities.spawnWaveShot(23, row, 508.0f, 862.0f, 0, 1);
                    GameContext.entities.spawnWaveShotB(26, row, 640.0f, 284.0f, 0, 0);
                    continue;
                }
                // Mirror of tile 8: mode 1, +3 on side 1, and shots at 1520, 1090 and 940 with
                // direction 1.
                case 9: {
                    int enemyRow;
                    int firstRoll = GameState.random.nextInt();
                    if ((GameState.random.nextInt() & 7) <= 6) {
                        int enemyType = firstRoll & 1;
                        enemyRow = firstRoll >> 1 & 1;
                        float speed = (GameState.random.nextInt() & 3) * 1.6f + 5.0f;
                        float x;
                        if (enemyRow == 0) {
                            x = (GameState.random.nextInt() & 7) * 90 + 10;
                        } else {
                            x = 1590 - (GameState.random.nextInt() & 7) * 90;
                            speed += 3.0f;
                        }
                        if (!GameState.facingLeft) {
                            enemyRow ^= 1;
                        }
                        GameContext.entities.spawnLaneRunner(row, enemyRow, x, speed, enemyType + 36, 1);
                        if (!GameState.facingLeft) {
                            enemyRow ^= 1;
                        }
                    } else {
                        enemyRow = 0;
                    }
                    int secondRoll = GameState.random.nextInt();
                    if ((GameState.random.nextInt() & 7) <= 6) {
                        int enemyType = secondRoll & 1;
                        int otherRow = enemyRow ^ 1;
                        float speed = (GameState.random.nextInt() & 3) * 1.6f + 6.0f;
                        float x = otherRow == 0 ? (GameState.random.nextInt() & 7) * 90 + 10 : 1590 - (GameState.random.nextInt() & 7) * 90;
                        if (!GameState.facingLeft) {
                            otherRow ^= 1;
                        }
                        GameContext.entities.spawnLaneRunner(row, otherRow, x, speed, enemyType + 36, 1);
                    }
                    GameContext.entities.spawnWaveShot(23, row, 1520.0f, 546.0f, 1, 0);
                    GameContext.entities.spawnWaveShot(23, row, 1090.0f, 862.0f, 1, 1);
                    GameContext.entities.spawnWaveShotB(26, row, 940.0f, 284.0f, 1, 0);
                    continue;
                }
                // Side runner on 7 of 8: direction 0 starts at 1560 to 2190, direction 1 at -300
                // to 330. Lanes 0 and 2 then both get spawnPair, whichever lane holds the tile.
                case 10: {
                    boolean spawned = false;
                    int side = GameState.random.nextInt();
                    if ((GameState.random.nextInt() & 7) <= 6) {
                        int direction = side >> 1 & 1;
                        float speed = (GameState.random.nextInt() & 3) * 1.6f + 5.0f;
                        float startX = direction == 0 ? 1590 - (GameState.random.nextInt() & 7) * 90 + 600 : (GameState.random.nextInt() & 7) * 90 - 300;
                        GameContext.entities.spawnSideRunner(row, direction, startX, speed, 32);
                        spawned = true;
                    }
                    // The extra row pair comes only for levelInWorld above 40 when the side runner roll
                    // failed, with chance 12/32.
                    if (!spawned && GameState.levelInWorld > 40 && (GameState.random.nextInt() & 31) <= 11) {
                        GameContext.entities.spawnRow(row, 1590.0f, -5.0f);
                        GameContext.entities.spawnRow(row, 250.0f, -5.0f);
                    }
                    this.spawnPair(row, 0);
                    this.spawnPair(row, 2);
                    continue;
                }
                case 11: {
                    this.drawScore(row, column);
                    continue;
                }
                case 12: {
                    // Guard pair once per reset below 50 percent (y -200) and once at or above (y
                    // -750), x from the row's outer codes: both 12 gives 1060, lane 0 12 gives
                    // 1120, lane 0 1 gives 535, else 1065.
                    if (GameContext.runner.progressPercent < 50.0f) {
                        if (!this.launchArmed) {
                            this.lastCameraX = 1120.0f;
                            this.lastCameraY = GameContext.entities.spawnGuardPair(row, 1120.0f, -200.0f, 0, 1.5f, 0);
                            this.launchArmed = true;
                            this.lastPlatformColumn = row;
                        }
                    } else if (!this.chaseSpawned) {
                        if (leftTile == 12 && rightTile == 12) {
                            this.lastCameraX = 1060.0f;
                            this.lastCameraY = GameContext.entities.spawnGuardPair(row, 1060.0f, -750.0f, 0, 1.5f, 0);
                        } else if (leftTile == 12) {
                            this.lastCameraX = 1120.0f;
                            this.lastCameraY = GameContext.entities.spawnGuardPair(row, 1120.0f, -750.0f, 0, 1.5f, 0);
                        } else if (leftTile == 1) {
                            this.lastCameraX = 535.0f;
                            this.lastCameraY = GameContext.entities.spawnGuardPair(row, 535.0f, -750.0f, 0, 1.5f, 0);
                        } else {
                            this.lastCameraX = 1065.0f;
                            this.lastCameraY = GameContext.entities.spawnGuardPair(row, 1065.0f, -750.0f, 0, 1.5f, 0);
                        }
                        this.chaseSpawned = true;
                        this.lastPlatformColumn = row;
                    }
                    this.drawScore(row, column);
                    // levelIndex 2 rows from reset: 10 of 32 add a kind 19 platform in a 50 by 50
                    // box.
                    if (LevelRenderer.levelIndex == 2 && fromStart && (GameState.random.nextInt() & 31) <= 9) {
                        this.spawnPlatform(laneX(column) - 150.0f, row * 1400, 50, 50, 19, false);
                    }
                    // levelIndex 3: four tries at 27 of 32 each, kind 229 volleys within 190 of
                    // the lane centre shifted by 0, -70 or -140, y -700 to 499, scale 0.5 to 0.9;
                    // when the next row's lane holds 13, each also gets another with its own rolls
                    // at y + 1400.
                    if (LevelRenderer.levelIndex == 3) {
                        for (int i = 0; i < 4; ++i) {
                            if ((GameState.random.nextInt() & 31) > 26) continue;
                            int shift = column == 2 ? -140 : column == 1 ? -70 : 0;
                            float centerX = this.laneX(column);
                            float offsetX = shift;
                            GameContext.entities.spawnVolley(229, row, GameState.random.nextInt(190) + (centerX + offsetX), GameState.random.nextInt(1200) - 700, GameState.random.nextInt() & 1, 0, (GameState.random.nextInt(5) + 5) / 10.0f, 0);
                            if (GameContext.track.getTile(column, row + 1) != 13) continue;
                            GameContext.entities.spawnVolley(229, row, this.laneX(column) + offsetX + GameState.random.nextInt(190), GameState.random.nextInt(1200) - 700 + 1400, GameState.random.nextInt() & 1, 0, (GameState.random.nextInt(5) + 5) / 10.0f, 0);
                        }
                    }
                    // levelIndex 1 outside mode 1: twin markers shifted 70 toward lane 1; below 50
                    // percent a tile 11 in the row before gives one marker, else two at -100 and
                    // 1300; from 50 percent two at -50 and 1200. levelIndex 1 never reaches the
                    // platforms below.
                    if (LevelRenderer.levelIndex == 1) {
                        if (GameState.gameMode != 1) {
                            int shift;
                            if (column == 2) {
                                shift = -70;
                            } else if (column == 1) {
                                shift = 0;
                            } else {
                                shift = 70;
                            }
                            if (GameContext.runner.progressPercent < 50.0f) {
                                if (GameContext.track.getTile(column, row - 1) == 11) {
                                    GameContext.entities.spawnTwinMarkers(row, this.laneX(column) + shift, -100.0f, 0);
                                    continue;
                                }
                                GameContext.entities.spawnTwinMarkers(row, this.laneX(column) + shift, -100.0f, 1);
                                GameContext.entities.spawnTwinMarkers(row, this.laneX(column) + shift, 1300.0f, 0);
                                continue;
                            }
                            GameContext.entities.spawnTwinMarkers(row, this.laneX(column) + shift, -50.0f, 1);
                            GameContext.entities.spawnTwinMarkers(row, this.laneX(column) + shift, 1200.0f, 0);
                        }
                        continue;
                    }
                    // Other levels skip levelInWorld 0 below 50 percent and mode 1; outer lanes
                    // get one platform 70 toward lane 1 facing it, lane 1 two at ±42 facing away
                    // from each other, each with a copy at 1300 when the next row's lane holds 13.
                    if (GameState.levelInWorld == 0 && GameContext.runner.progressPercent < 50.0f) continue;
                    if (GameState.gameMode == 1) continue;
                    if (column != 1) {
                        int shift;
                        boolean facingRight;
                        if (column == 2) {
                            shift = -70;
                            facingRight = false;
                        } else {
                            shift = 70;
                            facingRight = true;
                        }
                        GameContext.entities.spawnPlatform(row, this.laneX(column) + shift, -100.0f, facingRight, 1.3f);
                        if (GameContext.track.getTile(column, row + 1) == 13) {
                            GameContext.entities.spawnPlatform(row, this.laneX(column) + shift, 1300.0f, facingRight, 1.3f);
                        }
                        continue;
                    }
                    GameContext.entities.spawnPlatform(row, this.laneX(column) - 42.0f, -100.0f, false, 1.1f);
                    GameContext.entities.spawnPlatform(row, 42.0f + this.laneX(column), -100.0f, true, 1.1f);
                    if (GameContext.track.getTile(column, row + 1) != 13) continue;
                    GameContext.entities.spawnPlatform(row, this.laneX(column) - 42.0f, 1300.0f, false, 1.1f);
                    GameContext.entities.spawnPlatform(row, 42.0f + this.laneX(column), 1300.0f, true, 1.1f);
                    continue;
                }
                case 13: {
                    this.drawScore(row, column);
                    continue;
                }
                case 14: {
                    // Three stacks: x 525, 1050 or 1575 at y 950 and 300, and 25, 550 or 1075 at
                    // 600; the pickups use the 1500 height.
                    float stackX1 = column == 0 ? 525.0f : column == 1 ? 1050.0f : 1575.0f;
                    GameContext.entities.spawnStack(row, stackX1, 950.0f, 0, 0, 1.5f, 0);
                    float stackX2 = column == 0 ? 25.0f : column == 1 ? 550.0f : 1075.0f;
                    GameContext.entities.spawnStack(row, stackX2, 600.0f, 0, 0, 1.5f, GameState.random.nextInt());
                    float stackX3 = column == 0 ? 525.0f : column == 1 ? 1050.0f : 1575.0f;
                    GameContext.entities.spawnStack(row, stackX3, 300.0f, 0, 0, 1.5f, GameState.random.nextInt());
                    this.drawPickup(column, row, true);
                    continue;
                }
                case 15: {
                    // x 595, 1120 or 1645 for lanes 0, 1 and 2.
                    float tileX1 = 1120.0f;
                    if (column == 0) {
                        tileX1 = 595.0f;
                    } else if (column != 1) {
                        tileX1 = 1645.0f;
                    }
                    GameContext.entities.spawnTrail(row, tileX1, 160.0f, 2.0f);
                    float tileX2 = column == 0 ? 515.0f : column == 1 ? 1040.0f : 1565.0f;
                    GameContext.entities.spawnVolley(215, row, tileX2, 1250.0f, 0, 0, 2.0f, 0);
                    float tileX3 = column == 0 ? 515.0f : column == 1 ? 1040.0f : 1565.0f;
                    GameContext.entities.spawnStack(row, tileX3, 950.0f, 0, 0, 1.5f, 0);
                    float tileX4 = column == 0 ? 55.0f : column == 1 ? 580.0f : 1105.0f;
                    GameContext.entities.spawnStack(row, tileX4, 700.0f, 0, 0, 1.5f, GameState.random.nextInt());
                    this.drawPickup(column, row, true);
                    continue;
                }
                case 16: {
                    // Tiles 16 and 17 mirror each other: three lane runners at speed 0 in mode 2,
                    // the first two with kinds 36 and 37 in random order and the third kind 213;
                    // 16 uses x 265 and 765, 17 uses 1335 and 835.
                    int tile = GameState.random.nextInt() & 1;
                    GameContext.entities.spawnLaneRunner(row, 2, 265.0f, 0.0f, tile + 36, 2);
                    GameContext.entities.spawnLaneRunner(row, 3, 765.0f, 0.0f, (tile ^ 1) + 36, 2);
                    GameContext.entities.spawnLaneRunner(row, 4, 765.0f, 0.0f, 213, 2);
                    continue;
                }
                case 17: {
                    int tile = GameState.random.nextInt() & 1;
                    GameContext.entities.spawnLaneRunner(row, 2, 1335.0f, 0.0f, tile + 36, 2);
                    GameContext.entities.spawnLaneRunner(row, 3, 835.0f, 0.0f, (tile ^ 1) + 36, 2);
                    GameContext.entities.spawnLaneRunner(row, 4, 835.0f, 0.0f, 213, 2);
                    continue;
                }
                case 18: {
                    // Trap tiles get decor for the lane, and in levelIndex 3 lasers whose x
                    // depends on the flag byte.
                    this.spawnRowDecor(column, row, 18);
                    if (LevelRenderer.levelIndex == 3) {
                        this.spawnLaser(row, column, flag != 0, 18);
                    }
                    continue;
                }
                case 19: {
                    this.spawnRowDecor(column, row, 19);
                    if (LevelRenderer.levelIndex == 3) {
                        this.spawnLaser(row, column, flag != 0, 19);
                    }
                    continue;
                }
                case 20: {
                    this.spawnRowDecor(column, row, 20);
                    if (LevelRenderer.levelIndex == 3) {
                        this.spawnLaser(row, column, flag != 0, 20);
                    }
                    continue;
                }
                case 21: {
                    this.spawnRowDecor(column, row, 21);
                    if (LevelRenderer.levelIndex == 3) {
                        this.spawnLaser(row, column, flag != 0, 21);
                    }
                    continue;
                }
                default: {
                }
            }
        }
    }
    
	/**
	 * Adds trap tiles 18–21 to the empty cells right above and below obstacle tiles, scanning rows
	 * 4 to rowCount - 9 so row - 1 and row + 1 stay between 3 and rowCount - 8. Tiles 7 or 10 in
	 * any lane try both outer lanes (18 and 19 before, 20 and 21 after); 17 and 9 try lane 1 with
	 * 18 and 20; 8 and 16 try lane 1 with 19 and 21. trySpawnTile may refuse each write.
	 */
	void refill() {
		 for(int row = 4; row < GameContext.track.rowCount - 8; row++) {
		      for(int column = 0; column < 3; column++) {
                  switch (GameContext.track.laneTiles[column][row] & 255) {
                      case 7: 
                      case 10: {
                          this.trySpawnTile(row - 1, 0, 18);
                          this.trySpawnTile(row - 1, 2, 19);
                          this.trySpawnTile(row + 1, 0, 20);
                          this.trySpawnTile(row + 1, 2, 21);
                          break;
                      }
                      case 17: {
                          this.trySpawnTile(row - 1, 1, 18);
                          this.trySpawnTile(row + 1, 1, 20);
                          break;
                      }
                      case 8: 
                      case 16: {
                          this.trySpawnTile(row - 1, 1, 19);
                          this.trySpawnTile(row + 1, 1, 21);
                          break;
                      }
                      case 9: {
                          this.trySpawnTile(row - 1, 1, 18);
                          this.trySpawnTile(row + 1, 1, 20);
                          break;
                      }
                      
                  }
                  
		      }
		 }
	}
	
    /**
     * Seeds obstacle tiles next to lanes holding tile 1 for rows 4 to rowCount - 5, after coin
     * placement in mode 1. Lane 0 tiles may put 8 into an empty lane 2 or turn into 5; lane 1
     * tiles put 7 or 10 into an empty outer lane, lane 0 first; lane 2 tiles mirror lane 0 with 9
     * and 4. Rows holding a marker 11–13 get no 7–10.
     */
    void updateBlocks() {
        if (GameState.gameOver) {
            return;
        }
        if (GameState.gameMode == 1) {
            // The placement tables hold difficulties 0-7; Time Challenge's 8 and 9 take the last.
            placeCoins(Math.min(GameState.worldIndex, 7));
        }
        // Out of 16: densityCapLeft 7 gives 8/16 for lane 1's 7 or 10 and densityCapDebris 3 gives
        // 4/16 for 8 or 9; above levelInWorld 9 these become 11/16 and 7/16, above 19 12/16 and
        // 8/16.
        int densityCapLeft = 7;
        int densityCapDebris = 3;
        if (GameState.levelInWorld > 9) {
            densityCapLeft = 10;
            densityCapDebris = 6;
        }
        if (GameState.levelInWorld > 19) {
            densityCapLeft = 11;
            densityCapDebris = 7;
        }
        // -10 lets the first 4 or 5 come at row 6; after one at row 20 the next may come at row
        // 27.
        int lastHazardRow = -10;
        int row = 4;
        while (row < GameContext.track.rowCount - 4) {
            int[][] laneTiles = GameContext.track.laneTiles;
            // Snapshot of the row taken before any lane writes; the tile-1 test reads the live
            // cell, so a lane that received 8 or 9 in this row is not processed again.
            int leftTile = laneTiles[0][row] & 255;
            int middleTile = laneTiles[1][row] & 255;
            int rightTile = laneTiles[2][row] & 255;
            for (int column = 0; column < 3; ++column) {
                if ((GameContext.track.laneTiles[column][row] & 255) != 1) continue;
                switch (column) {
                    case 0: {
                        if ((GameContext.trackGenerator.nextRawInt() & 15) <= densityCapDebris && !this.isSafeColumn(leftTile, middleTile, rightTile) && rightTile == 0) {
                            GameContext.track.laneTiles[2][row] = 8;
                            break;
                        }
                        // Tile 5 only in the first two-thirds of the track (rowCount 90 gives rows
                        // below 60), from row 6, at least 7 rows after the last one, outside mode
                        // 1, and on the getDebrisType roll.
                        if (!(row < GameContext.track.rowCount / 1.5) || row < 6 || row < lastHazardRow + 7 || GameState.gameMode == 1 || (GameContext.trackGenerator.nextRawInt() & 31) > this.getDebrisType()) break;
                        GameContext.track.laneTiles[0][row] = 5;
                        lastHazardRow = row;
                        break;
                    }
                    case 1: {
                        if (!this.isSafeColumn(leftTile, middleTile, rightTile) && (GameContext.trackGenerator.nextRawInt() & 15) <= densityCapLeft) {
                            // levelIndex 1 always uses 7; other levels 7 on 5 of 8 and 10 on 3 of
                            // 8.
                            int value = LevelRenderer.levelIndex == 1 || (GameContext.trackGenerator.nextRawInt() & 7) > 2 ? 7 : 10;
                            if (leftTile == 0) {
                                GameContext.track.laneTiles[0][row] = value;
                                break;
                            }
                            if (rightTile == 0) {
                                GameContext.track.laneTiles[2][row] = value;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if ((GameContext.trackGenerator.nextRawInt() & 15) <= densityCapDebris && !this.isSafeColumn(leftTile, middleTile, rightTile) && leftTile == 0) {
                            GameContext.track.laneTiles[0][row] = 9;
                            break;
                        }
                        if (!(row < GameContext.track.rowCount / 1.5) || row < 6 || row < lastHazardRow + 7 || GameState.gameMode == 1 || (GameContext.trackGenerator.nextRawInt() & 31) > this.getDebrisType()) break;
                        GameContext.track.laneTiles[2][row] = 4;
                        lastHazardRow = row;
                    }
                }
            }
            ++row;
        }
    }
}
