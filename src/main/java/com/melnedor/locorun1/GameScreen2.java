/*
 * Runs two game flows of the play screen as per-frame state machines keyed on
 * GameState.phaseState. updateLongHaul drives the level-by-level run and updateTrackChallenge
 * drives the timed tracks; initLongHaul and initTrackChallenge must run first, since they pick the
 * per-game options and set phase 0. Each phase usually calls updateTicks to step and draw the
 * world, then draws its own sprites and text on top. A phase moves on when a timer measured from
 * GameState.phaseTime runs out, on a tap, or on runner state such as onGround, stunned or
 * progressPercent. Shared state lives mostly in GameState and GameContext, and each logging site
 * clears the shared GameState.eventParams map before filling it for FlurryAgent. Pause,
 * continue-after-crash, the roulette reward and the on-screen tips all branch out of the running
 * phase and lead back into it.
 */
package com.melnedor.locorun1;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Locale;

////////////////////////////////////////////////////////////
//
//Long Haul and Time Challenge flows of the game screen
//
////////////////////////////////////////////////////////////

class GameScreen2 {

	/**
	 * Name of the timed analytics event. logGameStarted opens it, and logMiscGame and the quit
	 * path of runPauseMenu close it with endTimedEvent. All three read this one field, so renaming
	 * it in one place would leave the event open.
	 */
	static String gameStartedEvent = "RET_AGameStarted";
	static String offerEvent = "Mon12_Off_EOG1a_Cont";
	/**
	 * When set, updateTicks steps the world twice per drawn frame and adds one extra frameCounter
	 * tick. Every blink and animation mask that reads frameCounter then runs at double rate as
	 * well.
	 */
	static boolean doubleStep;
	/**
	 * Set only by initLongHaul for chosen runs. While it is on, logDeathStage calls
	 * drawCheckpointMarker each running frame and may log the HELP variant of the stage events.
	 */
	static boolean checkpointEnabled;
	/**
	 * Set by drawCheckpointMarker once the runner reaches the checkpoint stage. It is cleared at
	 * the start of every logDeathStage call and by resetRun, so it only reports the current frame.
	 * isActive reads it.
	 */
	private static boolean checkpointHit;
	/**
	 * Set by initTrackChallenge to whether the runner mode is 0. drawTrackBanner draws nothing and
	 * clears trackActive when it is false.
	 */
	static boolean isFirstWorld;
	static int[] stageIds = {1, 2};
	static int[] longCodeTable = {16094, 16100, 16050, 16053, 16096, 16089, 16003, 16058, 16091, 16080, 16099, 16051, 16048, 16063,
			16000, 16004, 16056, 16092, 16061, 15999, 16090, 16058, 16061, 16068, 16082, 16103, 16096, 16103, 16002,
			16057, 15994, 16085, 16101, 16087, 16055, 16069, 16061, 16087, 16059, 16062, 16093, 16082, 16000, 16069,
			16104, 16050, 16105, 16061, 16056, 16055, 16058, 16051, 15998, 16103, 16071, 16093, 16103, 16087, 16093,
			16053, 16052, 16046, 15998, 15990, 16084, 16073, 16098, 16092, 16090, 16066, 16104, 16099, 16000, 16069,
			16001, 16098, 16063, 16096, 16005, 16066, 16096, 16046, 16052, 16054, 16088, 16087, 16099, 16069, 16079,
			16056, 16068, 16083, 16091, 16058, 16082, 16087, 16004, 16083, 16073, 16069, 16046, 16002, 16096, 16093,
			16096, 16104, 16064, 16082, 16057, 16063, 16047, 16059, 16055, 16096, 16004, 16099, 16054, 16087, 16105,
			16008, 16002, 16054, 16063, 16104, 16089, 15998, 16053, 16009, 16063, 16066, 16088, 16085, 16080, 16096,
			16080, 16079};
	static int[] shortCodeTable = {16000, 16048, 16003, 15999, 16048, 16053, 16046, 16002, 16005, 16003, 16047, 16052, 15999, 16048,
			16046, 16005};

	/**
	 * Largest distance already handled by logDeathStage in this game. Phase 0 of the long haul
	 * seeds it with the start distance, so the start point itself never logs and each later
	 * distance logs at most once.
	 */
	private int furthestProgress;
	/**
	 * Stage number counted from 1 at which the checkpoint marker starts. Code compares the runner
	 * column minus 1 against checkpointStage minus 1. initLongHaul picks it from getSafeStage,
	 * getMidStage, getLowStage or computeStageLimit.
	 */
	private int checkpointStage;
	/**
	 * Last stage index seen by drawCheckpointMarker. When the stage changes it clears
	 * GameState.trackReady, so the marker for the new stage is drawn again.
	 */
	private int lastCheckpointStage;
	/**
	 * Same role as lastCheckpointStage, but for drawTrackBanner in the track challenge.
	 */
	private int lastTrackStage;
	/**
	 * True while drawTrackBanner is past the first three stage indexes of the first world.
	 * isHolding reports it.
	 */
	private boolean trackActive;
	/**
	 * Set in phase 0 and cleared when the ready phase ends. Only the first attempt of a game shows
	 * the intro screen; later attempts go straight to the ready phase.
	 */
	private boolean introPending;
	/**
	 * Coins still to pay out in the roulette. Phase 15 moves one coin per frame into the step
	 * count until this reaches 0.
	 */
	private int coinBonus;
	/**
	 * Roulette frame counter, loaded with 170 in phase 14. Fireworks spawn while it is above 120,
	 * and the roulette ends once it drops below 0.
	 */
	private int countdown;
	/**
	 * Debris pieces still to spawn on the long-haul game-over screen. Phase 2 sets 20 per level,
	 * and phase 21 spends one on each odd frame.
	 */
	private int flyCount;
	private boolean adSkipped;
	/**
	 * True only for the first pass through phase 1 after phase 0. It is handed to showLevelMap and
	 * then cleared.
	 */
	private boolean firstLevelStart;
	/**
	 * Set when a level or track is set up and consumed by the next attempt setup. The speed
	 * adjustment therefore runs once per level, not on every respawn that passes through attempt
	 * setup again.
	 */
	private boolean needsReset;
	/**
	 * Chosen by initLongHaul. When set, the game start also saves and syncs achievements, and the
	 * running phase diverts once to the tap tutorial in phase 24 after 3 percent progress.
	 */
	private boolean bonusRound;
	/**
	 * Frame counter for the tutorial hand. It steps by 2 per frame and wraps to 0 at 178.
	 */
	private int spinCounter;
	/**
	 * 0 means no tip is pending. In the long haul, 1 waits for the first track-change tip and 2
	 * for the second. In the track challenge, 1 waits for the three-page tip. isBlocked and
	 * isActive report it.
	 */
	private int tipMode;
	/**
	 * 0 while a long-haul tip page still waits for its tap, 1 after the tap is taken.
	 */
	private int tapCount;
	/**
	 * In phases 25 and 26, frames since the tip tap. On the track-challenge tip pages it drives
	 * the hand animation, cycling from 10 to 62.
	 */
	private int tapTimer;
	/**
	 * This flag and the next keep their Special2 events to one log per attempt. resetRun clears
	 * both.
	 */
	private boolean pp31Logged;
	private boolean pp20Logged;
	/**
	 * Counts track-challenge exits. On every even count, fadeOut is cleared before startNewGame.
	 */
	private int retryCount;
	/**
	 * Runner speed at the moment of a track-challenge crash: velocityY times 4, truncated.
	 * logObjectDeath and logTrackObstacleDeath send it as Speed. Example: velocityY 12.6 gives 50.
	 */
	private int currentSpeed;
	private int tapSubState;
	/**
	 * Side of the screen where the hand shows on tip pages 12 and 13. It flips each time tapTimer
	 * wraps.
	 */
	private boolean sideIsLeft;

	/**
	 * Logged by long-haul phase 6 when a level reaches 99 percent. The event-name fields below it
	 * are analytics names; phase 16 reads doubleLifeEvent through GameContext.game.
	 */
	String levelCompletedEvent = "RET_LevelCompleted";
	String videoEventName = "Mon13_Acc_EOG1a_Cont";
	String buyEventName = "Mon15_Acc_EOG1b_Creds";
	String doubleLifeEvent = "Mon05_Acc_EOL2_DblFrLife";
	String topUpEvent = "Mon19_Acc_Cred_TopUp";
	String cabooseEvent = "Mon_Acc_Caboose";
	String cabooseDoubleEvent = "Mon_Acc_CabooseDBL";
	String secretStringB = "SaveSlotKeyTextB";
	String secretStringC = "SaveSlotKeyTextC2";
	String seedA = "GameProgressSeedTextA";
	String seedB = "SeedB7";

	/**
	 * Texture per level, indexed by levelInWorld modulo 10. Example: level 15 reads entry 5, which
	 * is texture 3.
	 */
	private int[] levelTextures = {0, 1, 2, 1, 0, 3, 0, 2, 1, 3};
	/**
	 * 64 entries, read as 8 rows of 8. getDifficultyIndex reads entry mode * 8 + levelInWorld.
	 * Example: mode 1 with track 3 gives index 11, value 2.
	 */
	private int[] difficultyByStage = {0, 0, 1, 1, 2, 2, 3, 4, 1, 1, 2, 2, 3, 4, 5, 5, 2, 2, 3, 3, 4, 5, 6, 6, 3, 3, 4, 4, 5, 6, 7, 7,
			5, 5, 6, 6, 7, 7, 8, 8, 6, 6, 7, 7, 8, 8, 9, 9, 8, 8, 8, 8, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 9};
	/**
	 * 0 shows the pause menu page. A positive value counts down the saved-game notice page in
	 * runPauseMenu. Every pause entry resets it to 0.
	 */
	private int menuFrames = 0;
	/**
	 * Indexed by distance minus 100. A nonzero value picks one of the 23 RET_DiedFinal events in
	 * logDeathStage, and 0 logs nothing. Example: distance 108 reads index 8, which is id 1.
	 */
	private int[] eventIdByStage = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0, 0, 6, 0, 0, 7, 0,
			8, 0, 0, 9, 0, 10, 0, 0, 11, 0, 0, 0, 12, 0, 0, 13, 0, 0, 14, 0, 0, 0, 15, 0, 0, 0, 0, 16, 0, 0, 17, 0, 18,
			0, 0, 0, 0, 0, 0, 0, 19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 21, 0, 22, 0, 0, 23, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Set by a level 0 crash at or past the checkpoint stage while the checkpoint is on. The next
	 * initLongHaul then turns the checkpoint on at getSafeStage and clears this flag.
	 */
	private boolean diedNearCheckpoint = false;
	/**
	 * Marker x for each stage index, as a fraction of screen width; 0 means the stage has no
	 * marker. Example: index 8 holds 0.85, so its marker sits at 85 percent of the width.
	 */
	private float[] checkpointMarkers = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.85F, 0.6F, 0.0F, 0.0F, 0.0F, 0.25F, 0.0F,
			0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.35F, 0.0F, 0.0F, 0.0F, 0.0F, 0.6F, 0.0F, 0.0F, 0.0F,
			0.25F, 0.0F, 0.0F, 0.6F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.25F, 0.35F, 0.0F, 0.85F,
			0.0F, 0.35F, 0.85F, 0.0F, 0.0F, 0.6F, 0.0F, 0.0F, 0.25F, 0.0F, 0.0F, 0.6F, 0.0F, 0.0F, 0.25F, 0.35F, 0.0F,
			0.0F, 0.85F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
	/**
	 * Cue per stage index for one track. 0 means no cue. A value below 1 is a still hand at that
	 * fraction of the width, with banner text. A value from 1 to below 2 is a rising hand at the
	 * value minus 1, with the up alert. A value of 2 or more is a falling hand at the value minus
	 * 2, with the down alert. Example: 1.85 gives a rising hand at 85 percent.
	 */
	private float[] trackBanners0 = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.85F, 0.25F, 0.35F, 0.0F, 0.85F, 0.0F, 0.0F,
			0.0F, 0.85F, 0.6F, 1.85F, 0.0F, 0.0F, 0.25F, 2.25F, 2.25F, 0.6F, 0.0F, 0.25F, 0.0F, 0.35F, 0.0F, 0.0F,
			0.85F, 0.0F, 0.0F, 1.25F, 1.25F, 0.0F, 0.35F, 0.0F, 0.85F, 2.85F, 2.85F, 0.0F, 0.6F, 0.25F, 0.0F, 1.25F,
			1.25F, 0.85F, 0.35F, 0.0F, 0.0F, 0.85F, 0.0F, 0.35F, 0.0F, 0.85F, 0.0F, 0.35F, 0.85F, 1.85F, 1.85F, 0.35F,
			1.25F, 0.0F, 0.0F, 0.0F, 0.85F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
	private float[] trackBanners1 = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.85F, 0.25F, 0.35F, 0.0F, 0.85F, 0.6F, 1.85F, 0.25F,
			0.35F, 0.0F, 0.0F, 2.25F, 2.25F, 0.6F, 0.25F, 0.0F, 0.85F, 0.35F, 0.0F, 0.85F, 0.6F, 0.0F, 0.0F, 0.0F,
			1.25F, 1.25F, 0.0F, 0.25F, 0.0F, 0.35F, 0.0F, 0.0F, 1.85F, 0.85F, 0.0F, 0.35F, 0.85F, 2.85F, 0.0F, 0.6F,
			0.0F, 0.25F, 0.0F, 0.6F, 0.0F, 1.85F, 1.85F, 0.25F, 0.0F, 0.25F, 2.6F, 2.25F, 0.0F, 0.35F, 0.0F, 0.85F,
			0.6F, 0.0F, 0.25F, 1.25F, 1.25F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
	private float[] trackBanners2 = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.25F, 0.35F, 0.0F, 0.85F, 0.0F, 0.0F, 0.25F,
			0.0F, 0.85F, 0.35F, 0.0F, 0.85F, 0.6F, 0.0F, 0.0F, 0.0F, 0.25F, 0.0F, 0.0F, 0.35F, 0.0F, 0.85F, 0.0F, 0.6F,
			0.25F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.6F, 0.25F, 0.0F, 0.35F, 0.85F, 0.6F, 0.25F, 0.0F, 0.6F, 0.25F, 0.0F,
			0.0F, 0.6F, 0.25F, 0.0F, 0.35F, 0.0F, 0.85F, 0.6F, 0.0F, 0.25F, 0.0F, 0.0F, 0.35F, 0.0F, 0.85F, 0.0F, 0.0F,
			1.25F, 1.25F, 0.85F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
	private float[] trackBanners3 = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.6F, 0.25F, 0.0F, 0.6F, 0.0F, 0.25F, 0.0F,
			0.0F, 0.25F, 0.35F, 0.0F, 0.85F, 0.0F, 0.0F, 0.0F, 0.35F, 0.0F, 0.85F, 0.6F, 0.0F, 0.0F, 0.35F, 0.0F, 0.85F,
			0.0F, 0.85F, 0.35F, 0.0F, 0.0F, 0.85F, 0.6F, 0.0F, 0.25F, 0.0F, 0.6F, 0.0F, 0.0F, 0.35F, 0.0F, 0.85F, 0.6F,
			0.0F, 0.25F, 0.0F, 0.35F, 0.0F, 0.85F, 0.0F, 0.6F, 0.0F, 0.0F, 0.25F, 0.0F, 0.0F, 0.25F, 0.6F, 0.0F, 0.25F,
			0.35F, 0.0F, 0.85F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
	private float[] trackBanners4 = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.35F, 0.0F, 0.85F, 0.6F, 0.0F, 0.0F, 0.35F,
			0.0F, 0.0F, 0.85F, 0.0F, 0.35F, 0.0F, 0.85F, 0.0F, 0.85F, 0.35F, 0.85F, 0.6F, 0.25F, 0.35F, 0.0F, 0.85F,
			0.6F, 0.0F, 0.25F, 0.35F, 0.85F, 0.0F, 0.0F, 0.85F, 0.0F, 0.0F, 0.25F, 0.6F, 0.0F, 0.0F, 0.25F, 0.0F, 0.0F,
			0.0F, 0.0F, 0.35F, 0.0F, 0.85F, 0.6F, 0.0F, 0.25F, 0.35F, 0.0F, 0.0F, 0.0F, 0.0F, 0.6F, 0.0F, 0.25F, 0.35F,
			0.0F, 0.85F, 0.6F, 0.25F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
	private float[] trackBanners5 = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.85F, 0.6F, 0.25F, 0.0F, 0.6F, 0.25F, 0.0F,
			0.85F, 0.35F, 0.85F, 0.0F, 0.35F, 0.85F, 0.0F, 0.35F, 0.85F, 0.0F, 0.0F, 0.0F, 0.25F, 0.35F, 0.0F, 0.85F,
			0.6F, 0.0F, 0.0F, 0.25F, 0.0F, 0.0F, 0.0F, 0.0F, 0.25F, 0.35F, 0.0F, 0.85F, 0.6F, 0.25F, 0.35F, 0.0F, 0.0F,
			0.85F, 0.6F, 0.25F, 0.35F, 0.85F, 0.0F, 0.85F, 0.35F, 0.85F, 0.0F, 0.0F, 0.6F, 0.0F, 0.0F, 0.25F, 0.0F,
			0.35F, 0.0F, 0.85F, 0.6F, 0.25F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
	private float[] trackBanners6 = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.25F, 0.35F, 0.85F, 0.85F, 0.25F, 0.6F,
			0.0F, 0.0F, 0.25F, 0.25F, 0.6F, 0.0F, 0.0F, 0.35F, 0.85F, 0.6F, 0.25F, 0.0F, 0.0F, 0.0F, 0.0F, 0.25F, 0.6F,
			0.0F, 0.0F, 0.25F, 0.35F, 0.0F, 0.0F, 0.85F, 0.6F, 0.0F, 0.0F, 0.0F, 0.0F, 0.25F, 0.35F, 0.0F, 0.85F, 0.85F,
			0.35F, 0.0F, 0.0F, 0.6F, 0.25F, 0.0F, 0.6F, 0.25F, 0.35F, 0.85F, 0.6F, 0.0F, 0.25F, 0.0F, 0.85F, 0.35F,
			0.85F, 0.0F, 0.35F, 0.85F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
	private float[] trackBanners7 = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.35F, 0.0F, 0.85F, 0.6F, 0.25F, 0.35F, 0.0F, 0.0F,
			0.85F, 0.0F, 0.6F, 0.0F, 0.25F, 0.35F, 0.85F, 0.6F, 0.0F, 0.25F, 0.35F, 0.0F, 0.85F, 0.6F, 0.0F, 0.0F,
			0.35F, 0.0F, 0.0F, 0.0F, 0.6F, 0.0F, 0.0F, 0.35F, 0.0F, 0.85F, 0.0F, 0.35F, 0.85F, 0.85F, 0.35F, 0.85F,
			0.0F, 0.6F, 0.25F, 0.25F, 0.6F, 0.25F, 0.0F, 0.6F, 0.25F, 0.0F, 0.0F, 0.0F, 0.85F, 0.6F, 0.25F, 0.35F, 0.0F,
			0.0F, 0.0F, 0.0F, 0.85F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
	/**
	 * Indexed by GameState.trackIndex. The last five entries all reuse trackBanners7, so tracks 7
	 * to 11 share one cue layout.
	 */
	private float[][] obstacleTables = {trackBanners0, trackBanners1, trackBanners2, trackBanners3, trackBanners4,
			trackBanners5, trackBanners6, trackBanners7, trackBanners7, trackBanners7, trackBanners7, trackBanners7};


	/**
	 * Keeps nothing from ctx. Every field takes its value from its initializer or from the init
	 * methods.
	 */
	GameScreen2(Context ctx) {
	}

	/**
	 * Logs a Died_Obj event for a crash, with the crash flag and progress always included. kind 0
	 * is the long haul and adds Level, Dist and topPlayer. kind 1 is the track challenge and adds
	 * Track but no distance.
	 */
	private void logObjectDeath(int kind, int crashFlag, int level, int trackNo) {
		GameState.eventParams.clear();
		GameState.eventParams.put("CrashedBuffer", "" + crashFlag);
		if (kind == 0) {
			GameState.eventParams.put("Level", "" + level);
		} else if (kind == 1) {
			GameState.eventParams.put("Track", "" + trackNo);
		}

		GameState.eventParams.put("PercentComp", "" + GameContext.runner.progressPercent);
		if (kind != 1) {GameState.eventParams.put("Dist", "" + GameState.distance);}
		GameState.eventParams.put("NM", "" + GameContext.games.getBonus());
		// Game mode 1 logs currentSpeed, which updateTrackChallenge fills in just before calling.
		// Every other mode logs the game service speed as PSL.
		if (GameState.gameMode != 1) {GameState.eventParams.put("PSL", "" + GameContext.games.getSpeed());}
		else {GameState.eventParams.put("Speed", "" + this.currentSpeed);}
		if (kind == 0) {GameState.eventParams.put("topPlayer", "" + GameState.topPlayer);}
		FlurryAgent.logEvent("Died_Obj", GameState.eventParams);

	}

	/**
	 * Logs the final-stage analytics event the first time a run reaches a new distance. It is
	 * called on every running frame, and furthestProgress makes each distance log at most once.
	 * The first call resets checkpointHit; drawCheckpointMarker() may set it again in the same call.
	 * Distances of 200 or more return at once, so only level 0 ever logs here, since it starts at
	 * distance 100.
	 */
	private void logDeathStage(int stageProgress) {
		checkpointHit = false;
		if (stageProgress >= 200) {
			return;
		}

		if (checkpointEnabled) {
			drawCheckpointMarker();
		}

		if (stageProgress > this.furthestProgress) {

			this.furthestProgress = stageProgress;
			// The event table starts at distance 100, so distance 108 reads index 8. The clamp
			// below maps distances under 100 to index 0.
			int safeIndex = stageProgress - 100;
			boolean helpVariant = false;
			if (safeIndex < 0) {safeIndex = 0;}

			if (checkpointEnabled) {

				// At or past the checkpoint stage, or at index 32 (distance 132), the HELP variant
				// of the same event is logged.
				if ((GameContext.track.getPlayerColumn() - 1 >= (checkpointStage - 1)) || (safeIndex == 32)) {
					helpVariant = true;
				}

			}

			int eventId = eventIdByStage[safeIndex];

			if (!helpVariant) {

				if (eventId != 0) {

					// Each logged stage uses up one help credit. The guard keeps helpCount from
					// going below 0.
					if (GameState.helpCount > 0) {
						GameState.helpCount--;
					}

					switch (eventId) {
						case 1:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg1");
							break;
						case 2:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg2");
							break;
						case 3:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg3");
							break;
						case 4:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg4");
							break;
						case 5:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg5");
							break;
						case 6:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg6");
							break;
						case 7:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg1");
							break;
						case 8:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg2");
							break;
						case 9:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg3");
							break;
						case 10:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg4");
							break;
						case 11:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg5");
							break;
						case 12:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg6");
							break;
						case 13:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg1");
							break;
						case 14:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg2");
							break;
						case 15:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg3");
							break;
						case 16:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg4");
							break;
						case 17:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg5");
							break;
						case 18:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg6");
							break;
						case 19:
							FlurryAgent.logEvent("RET_DiedFinal_Lev4Stg6");
							break;
						case 20:
							FlurryAgent.logEvent("RET_DiedFinal_Lev4Stg2");
							break;
						case 21:
							FlurryAgent.logEvent("RET_DiedFinal_Lev4Stg3");
							break;
						case 22:
							FlurryAgent.logEvent("RET_DiedFinal_Lev4Stg4");
							break;
						case 23:
							FlurryAgent.logEvent("RET_DiedFinal_Lev4Stg5");
							break;
					}
				}
			} else {

				if (eventId != 0) {

					if (GameState.helpCount > 0) {
						GameState.helpCount--;
					}

					// An empty HELP key is the only parameter, which tells these deaths apart from
					// the plain ones.
					GameState.eventParams.clear();
					GameState.eventParams.put("HELP", "");

					switch (eventId) {
						case 1:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg1", GameState.eventParams);
							break;
						case 2:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg2", GameState.eventParams);
							break;
						case 3:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg3", GameState.eventParams);
							break;
						case 4:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg4", GameState.eventParams);
							break;
						case 5:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg5", GameState.eventParams);
							break;
						case 6:
							FlurryAgent.logEvent("RET_DiedFinal_Lev1Stg6", GameState.eventParams);
							break;
						case 7:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg1", GameState.eventParams);
							break;
						case 8:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg2", GameState.eventParams);
							break;
						case 9:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg3", GameState.eventParams);
							break;
						case 10:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg4", GameState.eventParams);
							break;
						case 11:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg5", GameState.eventParams);
							break;
						case 12:
							FlurryAgent.logEvent("RET_DiedFinal_Lev2Stg6", GameState.eventParams);
							break;
						case 13:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg1", GameState.eventParams);
							break;
						case 14:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg2", GameState.eventParams);
							break;
						case 15:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg3", GameState.eventParams);
							break;
						case 16:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg4", GameState.eventParams);
							break;
						case 17:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg5", GameState.eventParams);
							break;
						case 18:
							FlurryAgent.logEvent("RET_DiedFinal_Lev3Stg6", GameState.eventParams);
							break;
						case 19:
							FlurryAgent.logEvent("RET_DiedFinal_Lev4Stg6", GameState.eventParams);
							break;
						case 20:
							FlurryAgent.logEvent("RET_DiedFinal_Lev4Stg2", GameState.eventParams);
							break;
						case 21:
							FlurryAgent.logEvent("RET_DiedFinal_Lev4Stg3", GameState.eventParams);
							break;
						case 22:
							FlurryAgent.logEvent("RET_DiedFinal_Lev4Stg4", GameState.eventParams);
							break;
						case 23:
							FlurryAgent.logEvent("RET_DiedFinal_Lev4Stg5", GameState.eventParams);
							break;
					}
				}
			}
		}
	}

	/**
	 * Logs the end-of-game Misc_Game summary and then closes the timed game-started event. kind 0
	 * is the long haul, 1 the track challenge, and 2 and 3 the other game types. Each kind reads
	 * only the arguments it reports, and every kind adds the coin and NM values.
	 */
	private void logMiscGame(int kind, int distance, int minutes, int seconds, float fractionSeconds, boolean newBest, boolean completedAll, boolean won, boolean trackCompleted) {
		GameState.eventParams.clear();
		switch(kind) {
		case 0:
			GameState.eventParams.put("Game", "gameLH");
			GameState.eventParams.put("Dist", "" + distance);
			GameState.eventParams.put("PSLmaxDist", "" + GameState.pslMaxDist);
			GameState.eventParams.put("pslCalc", "" + GameState.pslCalc);
			GameState.eventParams.put("LHGames", "" + GameState.lhGames);
			GameState.eventParams.put("PSL", "" + GameContext.games.getSpeed());
			break;
		case 1:
			GameState.eventParams.put("Game", "gameTC");
			GameState.eventParams.put("Track", "" + GameState.trackIndex);
			// Locale.US keeps the digits and separators fixed. The fraction is seconds times 100,
			// truncated: 1 minute, 5 seconds and 0.237 gives 1:05.23.
			GameState.eventParams.put("Time", String.format(Locale.US, "%d:%02d.%02d", minutes, seconds, (int)(fractionSeconds*100)));
			GameState.eventParams.put("BeatBest?", "" + newBest);
			if (trackCompleted) {
				// Only the presence of the key matters; its value is empty.
				GameState.eventParams.put("TCcompleted", "");
			}
			break;
		case 2:
			GameState.eventParams.put("Game", "gameAM");
			break;
		case 3:
			GameState.eventParams.put("Game", "gameMP");
			GameState.eventParams.put("Won?", "" + won);
			break;

		}

		GameState.eventParams.put("Coins", "" + GameContext.games.getStepCount());
		GameState.eventParams.put("NM", "" + GameContext.games.getBonus());

		FlurryAgent.logEvent("Misc_Game", GameState.eventParams);

		FlurryAgent.endTimedEvent(gameStartedEvent);


	}

	/**
	 * Logs the timed game-started event. It adds one to the per-type play counter (lhGames,
	 * challengePlays, amGames or mpGames) and to startedCount. mode is the runner mode and is sent
	 * as Engine.
	 */
	private void logGameStarted(int kind, int mode, int level, int trackNo) {
		GameState.eventParams.clear();
		switch(kind) {
		case 0:

			GameState.eventParams.put("Game", "gameLH");
			GameState.eventParams.put("StartStation", "" + level);
			GameState.eventParams.put("PSL", "" + GameContext.games.getSpeed());
			GameState.eventParams.put("PSLmaxDist", "" + GameState.pslMaxDist);
			GameState.eventParams.put("LHGames", "" + GameState.lhGames);
			if (GameState.easyFlag) {GameState.eventParams.put("easyGame", "" + GameState.easyGame);}
			if (GameContext.games.getCheatTier() != 0) {GameState.eventParams.put("MnSpdTabInx", "" + GameContext.games.getCheatTier());}
			// lhGames is raised after it has been logged, so the logged value leaves out this
			// game. The easy-game checks in initLongHaul use lhGames + 1 for the same reason.
			GameState.lhGames++;
			break;
		case 1:
			GameState.eventParams.put("Game", "gameTC");
			GameState.eventParams.put("Track", "" + trackNo);
			GameState.challengePlays++;
			break;
		case 2:
			GameState.eventParams.put("Game", "gameAM");
			GameState.amGames++;
			break;
		case 3:
			GameState.eventParams.put("Game", "gameMP");

			if (GameContext.games.isSignedIn()) {
				GameState.eventParams.put("Opponent", "" + GameContext.games.getToken());
			}

			GameState.mpGames++;
			break;
		}
		GameState.eventParams.put("Engine", "" + mode);
		GameState.eventParams.put("NM", "" +  GameContext.games.getBonus());
		if (GameState.savedGame)  { GameState.eventParams.put("PlayingSavedGame", "");}
		// true makes this a timed event. logMiscGame or the quit path in runPauseMenu ends it.
		FlurryAgent.logEvent(gameStartedEvent, GameState.eventParams, true);
		GameState.startedCount++;
	}

	/**
	 * Clears per-attempt runner, HUD, tutorial and flag state before each new attempt in both
	 * flows. The world entities, the runner and the HUD flashes are reset through their own calls
	 * at the end.
	 */
	private void resetRun() {
		GameState.inputLocked = false;
		GameContext.runner.pendingLevel = 0;
		GameContext.runner.airborne = GameContext.runner.onGround = GameContext.runner.stunned = GameContext.runner.hitGround = GameContext.runner.boosted = false;
		GameState.pendingMusic = GameState.pendingSfx = GameState.halted = GameState.frozen = false;
		GameState.pauseTicks = 0;
		GameState.trackFrame = false;
		// The tap tutorial needs three taps.
		GameState.tutorialTaps = 3;
		// MAX_VALUE parks the tutorial tap timer. Phase 24 counts it down each frame, and only a
		// tap loads a real 21-frame window.
		GameState.tutorialTimer = Integer.MAX_VALUE;
		GameState.tutorialDone = false;
		GameState.readyFlag = checkpointHit = false;
		pp31Logged = false;
		pp20Logged = false;

		GameContext.entities.reset();
		GameContext.runner.resetState();
		GameContext.hud.resetFlashes();
		GameContext.runner.setPendingFlag(false);
	}

	/**
	 * Plays queued sounds, then steps the world. When input is locked, only the entity slots and
	 * the character sprite advance, or just the background when the pause menu has set skipUpdate.
	 * Otherwise the stage, runner, entities and timed bonus all advance.
	 */
	private void updateWorldTick() {
		GameContext.sounds.playPendingSounds();
        if (GameState.inputLocked) {
			if (!GameState.skipUpdate) {
			    GameContext.entities.updateAllSlots();
			    GameContext.runner.drawCharacterSprite();
			}
			else {GameContext.entities.updateBackground();}
			return;
		}
	    GameContext.track.resetStage();
	    GameContext.runner.updateFrame();
	    GameContext.entities.updateAllSlots();
	    GameContext.hud.awardBonusByTimer();
	}

	/**
	 * Marks the checkpoint stage. Once the runner's stage index reaches checkpointStage minus 1,
	 * or equals 51, it sets checkpointHit. Unless a tip blocks it or the special countdown runs,
	 * it also raises bestDistance. On a stage that has a marker entry, it then draws a blinking
	 * hand at that fraction of the width, with banner text 84 below it.
	 */
	private void drawCheckpointMarker() {

		int eventStage = GameContext.track.getPlayerColumn() - 1;
		// Example: checkpointStage 57 lets indexes 56 and up through. Index 51 always passes.
		if (eventStage < checkpointStage - 1  && eventStage != 51) return;
		checkpointHit = true;
		if (eventStage != lastCheckpointStage) {
            lastCheckpointStage = eventStage;
            GameState.trackReady = false;
        }
		// While a tip sequence is active, stages from index 64 on get no marker. While
		// the countdown runs, bestDistance is also left alone.
		if (tipMode != 0 && eventStage >= 63) return;
		if (GameState.countdownFrames != 0) {return;}

        // bestDistance only ever grows here. It follows the current distance while the runner
        // stays past the checkpoint.
        if (GameState.distance > GameState.bestDistance) {
            GameState.bestDistance = GameState.distance;
        }

		// trackReady is cleared on each stage change above. The marker therefore shows on every
		// stage that has a nonzero entry until other code sets trackReady again.
		if (checkpointMarkers[eventStage] != 0 && !GameState.trackReady) {
			float markerX = checkpointMarkers[eventStage] * GameState.screenWidth;

			// frameCounter & 12 equals 12 on 4 of every 16 frames (12 to 15), so the hand is
			// hidden a quarter of the time.
			if ((GameState.frameCounter & 12) != 12) {
				GameContext.renderer.setTileCoordScaled(77);
				// The hand is drawn at 3.7 times the size left in scaleW and scaleH by the tile
				// call just before.
				GameState.scaleW *= 3.7f;
				GameState.scaleH *= 3.7f;
				GameContext.renderer.addSpriteQuad(77, markerX - GameState.scaleW/2, (GameState.screenHeight)*.5f - GameState.scaleH/2, GameState.scaleW, GameState.scaleH, false, false);


			}

			float yOffset = 0;

			// Shifts the banner text left by 200 scaled units for stage types 5 and 10, and by 100
			// for types 1, 2 and 14. Other types get no shift. The value is subtracted from x.
			switch (GameState.stageType) {
				case 5:
					yOffset = GameState.scale*200;
					break;
				case 10:
					yOffset = GameState.scale*200;
					break;
				case 2:
					yOffset = GameState.scale*100;
					break;
				case 1:
					yOffset = GameState.scale*100;
					break;
				case 14:
					yOffset = GameState.scale*100;
					break;

			}
            float size = GameState.scale*95;
			String bannerText = GameContext.hud.getLocalizedText(84);
			// Subtracting half the text width centres the text on the marker, at size per
			// character. Example: 6 characters at 95 scaled units start 285 units left of the
			// marker.
			drawTextBanner(bannerText, markerX - bannerText.length() * size/2 - yOffset, (GameState.screenHeight)*.5f + GameState.scale*200,  size );
		}


	}

	/**
	 * Draws the track-challenge cue for the runner's current stage from obstacleTables, using the
	 * three value ranges described for trackBanners0. It also sets trackActive, which isHolding
	 * reads.
	 */
	private void drawTrackBanner() {

        int eventStage = GameContext.track.getPlayerColumn() - 1;

		// banners are only shown on the first world once past the opening stages
		if (!isFirstWorld||eventStage < 3) {trackActive = false; return;}

		trackActive = true;

		if (eventStage != lastTrackStage) {
            lastTrackStage = eventStage;
            GameState.trackReady = false;
        }

        // Row by track, column by the runner's stage index.
        float bannerPercent = obstacleTables[GameState.trackIndex][eventStage];

		if (bannerPercent != 0 && !GameState.trackReady) {

			// The integer part of the value selects the cue style, and the fractional part is the
			// x position as a share of the screen width.
			if (bannerPercent < 1) {
				float markerX = bannerPercent * GameState.screenWidth;

				if ((GameState.frameCounter & 12) != 12) {
					GameContext.renderer.setTileCoordScaled(77);
					GameState.scaleW *= 3.7f;
					GameState.scaleH *= 3.7f;
					GameContext.renderer.addSpriteQuad(77, markerX - GameState.scaleW / 2, (GameState.screenHeight) * .5f - GameState.scaleH / 2, GameState.scaleW, GameState.scaleH, false, false);

				}

				float yOffset = 0;

				switch (GameState.stageType) {
					case 5:
						yOffset = GameState.scale * 200;
						break;
					case 10:
						yOffset = GameState.scale * 200;
						break;
					case 2:
						yOffset = GameState.scale * 100;
						break;
					case 1:
						yOffset = GameState.scale * 100;
						break;
					case 14:
						yOffset = GameState.scale * 100;
						break;

				}
				float size = GameState.scale * 95;
				String bannerText = GameContext.hud.getLocalizedText(84);
				drawTextBanner(bannerText, markerX - bannerText.length() * size / 2 - yOffset, (GameState.screenHeight) * .5f + GameState.scale * 200, size);
			} else if (bannerPercent < 2) {
				float markerX = (bannerPercent - 1) * GameState.screenWidth;

				GameContext.renderer.setTileCoordScaled(77);
				GameState.scaleW *= 3.7f;
				GameState.scaleH *= 3.7f;
				// (frameCounter & 31) runs from 0 to 31. The hand is hidden for values 0 to 4,
				// then climbs 8 pixels per step, reaching 248 above centre at 31.
				if ((GameState.frameCounter & 31) >= 5) {
					GameContext.renderer.addSpriteQuad(77, markerX - GameState.scaleW / 2, (GameState.screenHeight) * .5f - GameState.scaleH / 2 - (GameState.frameCounter & 31) * 8, GameState.scaleW, GameState.scaleH, false, false);
				}

				drawAlertIcon(false);

			} else {
				float markerX = (bannerPercent - 2) * GameState.screenWidth;

				GameContext.renderer.setTileCoordScaled(77);
				GameState.scaleW *= 3.7f;
				GameState.scaleH *= 3.7f;
				if ((GameState.frameCounter & 31) >= 5) {
					// Here the offset is (31 - value) * 24. The hand first shows 624 above centre
					// at value 5 and drops to centre at 31.
					GameContext.renderer.addSpriteQuad(77, markerX - GameState.scaleW / 2, (GameState.screenHeight) * .5f - GameState.scaleH / 2 - (31-(GameState.frameCounter & 31)) * 24, GameState.scaleW, GameState.scaleH, false, false);
				}

                drawAlertIcon(true);
            }

		}
	}

	/**
	 * Draws one frame of the play scene in layer order: stage, entity layers, track view, player
	 * and HUD. The top entity layer is drawn only for runner modes 0, 6 and 7.
	 */
	void draw() {
        if (!GameState.frozen) {
            GameContext.track.loadStage();
            GameContext.entities.drawLowerLayers();
            GameContext.track.updateStageView();
            GameContext.runner.drawPlayerAndTrail();
            int mode = GameContext.runner.mode;
            if (mode == 0 || mode == 6 || mode == 7) {GameContext.entities.drawTopLayer();}
            GameContext.hud.drawHud();
        }
        else {
            GameContext.track.loadStage();
            GameContext.track.updateStageView();
            GameContext.runner.drawPlayerAndTrail();
            // When frozen and halted, the lower layers are not drawn. In the frozen branch, they
            // are drawn after the player rather than before.
            if (!GameState.halted) {
                GameContext.entities.drawLowerLayers();
            }
            int mode = GameContext.runner.mode;
            if (mode == 0 || mode == 6 || mode == 7) {GameContext.entities.drawTopLayer();}
            GameContext.hud.drawHud();
        }
	}

	/**
	 * Shows "pausing in:" with the seconds left, computed as pauseTicks / 60 + 1. 119 ticks shows
	 * 2 and 59 shows 1, so the number never reads 0.
	 */
	private void drawPauseCountdown() {
		float size = GameState.scale*90;
		float xPos = GameState.screenWidth/2-size*13/2;
		float yPos = GameState.scale*550;
		GameContext.screen.drawScaledBanner(yPos - size*2, (size/GameState.scale)*18,(size/GameState.scale)*5);
		GameContext.hud.drawText("pausing in:", xPos, yPos,size, size);
		GameContext.hud.drawNumber78(GameState.pauseTicks/60+1, xPos+size*12, yPos,size, size);
	}

	/**
	 * Runs one frame of the pause screen. It returns 0 to stay paused, 1 to give up and 2 to
	 * resume. With menuFrames at 0 it shows the menu, with logo, quit and resume buttons, volume
	 * slider and sound toggle. A positive menuFrames shows the saved-game notice instead, until a
	 * tap or the end of the count. It freezes world updates through inputLocked and skipUpdate,
	 * and only the resume path clears them.
	 */
	private int runPauseMenu(Context ctx) {
		int result = 1;
        GameState.gamePaused = true;
        GameState.inputLocked = true;
		GameState.skipUpdate = true;
		updateTicks();
        GameContext.hud.drawScoreHeader();
		float bannerY = GameContext.screen.drawTopDialog();

		if (menuFrames == 0) {

			GameContext.renderer.setTileCoordScaled(62);
			GameState.scaleW *= 1.5f;
			GameState.scaleH *= 1.5f;
			GameContext.renderer.addSpriteQuad(62, GameState.screenWidth / 2 - GameState.scaleW / 2, GameState.scale * 140 + bannerY, GameState.scaleW, GameState.scaleH, false, false);

			GameContext.renderer.setTileCoordScaled(72);
			GameState.scaleW *= 1.5f;
			GameState.scaleH *= 1.5f;
			// Quit sits 350 scaled units left of centre and resume 350 right of it. Both boxes are
			// kept for the tap tests below.
			float quitX = GameState.screenWidth / 2 - GameState.scale * 350 - GameState.scaleW / 2;
			float quitY = GameState.scale * 470 + bannerY;
			float quitW = GameState.scaleW;
			float quitH = GameState.scaleH;
			GameContext.renderer.addSpriteQuad(72, quitX, quitY, quitW, quitH, false, false);

			GameContext.renderer.setTileCoordScaled(71);
			GameState.scaleW *= 1.5f;
			GameState.scaleH *= 1.5f;
			float resumeX = GameState.screenWidth / 2 + GameState.scale * 350 - GameState.scaleW / 2;
			float resumeY = GameState.scale * 470 + bannerY;
			float resumeW = GameState.scaleW;
			float resumeH = GameState.scaleH;
			GameContext.renderer.addSpriteQuad(71, resumeX, resumeY, resumeW, resumeH, false, false);

			if (GameState.gameMode == 0) {
				float fontSize = GameState.scale * 55;
				String saveNotice = GameContext.hud.getLocalizedText(1);
				GameContext.hud.drawText(saveNotice, GameState.screenWidth / 2 - saveNotice.length() * fontSize / 2, bannerY + GameState.scale * 770, fontSize, fontSize);
			}

			GameContext.screen.drawScaledBanner(GameState.scale*930 + bannerY, 1350, 500);

			if (GameContext.menu.drawVolumeSlider(GameState.scale*300, GameState.scale*1080 + bannerY)) {
				GameContext.sounds.playClick();
			}

			GameContext.menu.drawSoundToggle(GameState.scale*300,  bannerY + GameState.scale*1280);

			// While fastForward is set, the menu ignores taps until cycleCount counts down.
			// checkPause loads cycleCount with 30 when the countdown pause opens.
			if (GameState.fastForward && --GameState.cycleCount > 0) {
				GameContext.hud.clearSpecialFlags();
				return 0;
			}

			if (GameState.screenTapped) {

				if (GameContext.hud.isTapIn(quitX, quitY, quitW, quitH)) {
					GameState.screenTapped = false;

					GameContext.sounds.playClick();
					GameContext.hud.clearSpecialFlags();
					FlurryAgent.endTimedEvent(gameStartedEvent);
					GameState.eventParams.clear();
					GameState.eventParams.put("NM", "" + GameContext.games.getBonus());
					GameState.eventParams.put("PSL", "" + GameContext.games.getSpeed());
					switch (GameState.gameMode) {
						case 3:
							GameState.eventParams.put("MPDist", "" + GameState.distance);
							break;
						case 2:
							GameState.eventParams.put("AMDist", "" + GameState.distance);
							break;
						case 1:
							GameState.eventParams.put("TCDist", "" + GameState.distance);
							break;
						case 0:
							GameState.eventParams.put("LHDist", "" + GameState.distance);
							break;
					}

					FlurryAgent.logEvent("RET_QuitGame", GameState.eventParams);

					// A quit in game type 0 saves state and switches to the countdown page for 160
					// frames, or 100 frames after more than 10 such games, by returning 0. Every
					// other game type keeps result 1 and gives up at once.
					if (GameState.gameMode == 0) {
						GameContext.hud.saveStateArray(ctx, 1, 0, 0, (int) GameContext.runner.worldX, 0);

						menuFrames = 160;
						if (GameState.lhGames > 10) {
							menuFrames = 100;
						}

						result = 0;
					}

				} else {
					// A tap on resume, or a latched tap, sets tapHeld. Any tapHeld still set turns
					// the result into 2 below.
					if (GameContext.hud.isTapIn(resumeX, resumeY, resumeW, resumeH) || GameState.tapLatched) {
						GameState.screenTapped = false;
						GameState.tapHeld = true;
					}
					result = 0;
				}

			} else {
				result = 0;
			}

			if (GameState.tapHeld) {
				result = 2;
			}

			// Resume replays the click, prepares the stage, clears the tap flags and both update
			// locks. Past 3 percent progress it also calls the runner's handleRightLanding.
			if (result == 2) {
				GameContext.sounds.playClick();
				GameContext.track.prepareStage();
				GameState.screenTapped = false;
				GameState.tapHeld = false;

				GameState.inputLocked = false;
				GameState.skipUpdate = false;
				GameContext.hud.clearSpecialFlags();

				if (GameContext.runner.progressPercent > 3) {
					GameContext.runner.handleRightLanding();
				}
			}

			return result;
		}

		float fontSize = GameState.scale*80;

		GameContext.screen.drawScaledBanner(GameState.screenHeight/2 - GameState.scale*500, 1350,1000);
		String savedTitle = GameContext.hud.getLocalizedText(2);

		GameContext.hud.drawText(savedTitle, GameState.screenWidth/2 - savedTitle.length()*fontSize/2,  GameState.screenHeight/2 - GameState.scale*300,fontSize, fontSize);

		float textSize = GameState.scale*64;
		float smallTextSize = GameState.scale*58;

		String resumeHint = GameContext.hud.getLocalizedText(3);

		// Stage type 5 uses the smaller centred text. Other types use the larger size for hints
		// under 19 characters and the smaller one otherwise.
		if (GameState.stageType == 5) {
			GameContext.hud.drawTextCentered(resumeHint, GameState.screenWidth/2 - (resumeHint.length()-2)*smallTextSize/2,  GameState.screenHeight/2 - GameState.scale*50, smallTextSize, smallTextSize);
		} else if (resumeHint.length() < 19) {
			GameContext.hud.drawText(resumeHint, GameState.screenWidth / 2 - resumeHint.length() * textSize / 2, GameState.screenHeight / 2 - GameState.scale * 50, textSize, textSize);
		} else {
			GameContext.hud.drawText(resumeHint, GameState.screenWidth/2 - resumeHint.length()*smallTextSize/2,  GameState.screenHeight/2 - GameState.scale*50, smallTextSize, smallTextSize);
		}

		String resumeHintEnd = GameContext.hud.getLocalizedText(4);

		GameContext.hud.drawText(resumeHintEnd, GameState.screenWidth/2 - resumeHintEnd.length()*textSize/2, GameState.screenHeight/2 + GameState.scale*50, textSize, textSize);

		GameContext.renderer.setTileCoordPacked(14);
		GameState.scaleW *= 1.9f;
		GameState.scaleH *= 1.9f;
		GameContext.renderer.addTile(14, GameState.screenWidth/2 - GameState.scaleW/2, GameState.screenHeight/2 + GameState.scale*170, GameState.scaleW, GameState.scaleH, false, false);

		// A tap, or menuFrames running out, returns 1. The saved page therefore always ends in
		// give-up, for example 160 frames after the quit tap if nothing is tapped.
		if (GameState.screenTapped) {
			GameState.screenTapped = false;
			return 1;
		}
		if (--menuFrames <= 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Draws the up or down alert below the screen centre. Most stage types get localized text 98
	 * (up) or 99 (down). Types 8, 12, 17 and 0 get an arrow tile followed by a "!" glyph, with the
	 * pair centred across the screen.
	 */
	private void drawAlertIcon(boolean down) {

		float yPos = GameState.screenHeight*.5f + GameState.scale*200;

		if (GameState.stageType != 8 && GameState.stageType != 12 && GameState.stageType != 17 && GameState.stageType != 0) {
            float size = GameState.scale*95;
            float yOffset = 0;

            // The size is 95 scaled units for every type. For types 7, 11 and 4 the negative
            // offset moves the text right by one glyph.
            if (GameState.stageType == 2)
            {
                size = GameState.scale*95;
            }
            else if (GameState.stageType == 7)
            {
                size = GameState.scale*95;
                yOffset = -size;
            }
            else if (GameState.stageType == 11)
            {
                size = GameState.scale*95;
                yOffset = -size;
            }
            else if (GameState.stageType == 4)
            {
                size = GameState.scale*95;
                yOffset = -size;
            }
            else if (GameState.stageType == 5)
            {
                size = GameState.scale*95;
            }

            String bannerText = GameContext.hud.getLocalizedText(98);
            if (down) {bannerText = GameContext.hud.getLocalizedText(99);}
            GameContext.hud.drawTextCentered(bannerText, GameState.screenWidth/2.0f - bannerText.length()*size/2 - yOffset, yPos,  size,size );
		}
		else {
			float exclaimSize = GameState.scale*160;
			float gap = GameState.scale*20;

			// The default tiles 75 and 223 at scale 3.5 apply to type 8. Type 12 uses 76 and 224
			// at 3.8, with a smaller glyph and gap. Types 17 and 0 use 74 and 222 at 3.2, with a
			// larger glyph.
			int textureIndex = down ? 223 : 75;
            float scale;

            if (GameState.stageType == 12) {
                exclaimSize = GameState.scale*100;
                gap = GameState.scale*2;

                if (down) {
                    textureIndex = 224;
                }
                else {
                    textureIndex = 76;
                }

                scale = 3.8f;
            }
            else if (GameState.stageType != 8) {
                exclaimSize = GameState.scale*200;
                gap = GameState.scale*20;

                if (down) {
                    textureIndex = 222;
                }
                else {
                    textureIndex = 74;
                }

                scale = 3.2f;
            }
            else {
                scale = 3.5f;
            }

			GameContext.renderer.setTileCoordScaled(textureIndex);
			GameState.scaleW *= scale;
			GameState.scaleH *= scale;
			// Centres the combined width of tile, gap and glyph.
			float xPos = GameState.screenWidth/2.0f - (GameState.scaleW + gap + exclaimSize)/2;

			GameContext.renderer.addSpriteQuad(textureIndex, xPos, yPos, GameState.scaleW, GameState.scaleH, false, false);
			GameContext.hud.drawTextCentered("!", xPos + GameState.scaleW + gap, yPos, exclaimSize, exclaimSize);
		}

	}

	/**
	 * Draws banner text at the given point. For stage types 8, 12, 17 and 0 it draws a sign tile
	 * plus "!" instead. The sign starts 180 scaled units left of xPos, is adjusted per type, and
	 * is pushed back inside the screen.
	 */
	private void drawTextBanner(String bannerText, float xPos, float yPos, float size) {
		if (GameState.stageType != 8 && GameState.stageType != 12 && GameState.stageType != 17 && GameState.stageType != 0) {
			GameContext.hud.drawTextCentered(bannerText, xPos, yPos, size, size);
		}
		else {
			float xStart = xPos - GameState.scale*180;
			float exclaimSize = GameState.scale*160;
			float gap = GameState.scale*20;

			int textureIndex;
            float scale;

            if (GameState.stageType == 12) {
                xStart -= GameState.scale*10;
                gap = GameState.scale*2;
                exclaimSize = GameState.scale*100;
                scale = 3.6f;
                textureIndex = 247;
            }
            else if (GameState.stageType != 8) {
                xStart += GameState.scale*80;
                gap = GameState.scale*20;
                exclaimSize = GameState.scale*200;
                scale = 3.2f;
                textureIndex = 245;
            }
            else {
                scale = 3.5f;
                textureIndex = 246;
            }

            GameContext.renderer.setTileCoordScaled(textureIndex);
            GameState.scaleW *= scale;
            GameState.scaleH *= scale;

            // Clamps the left edge first, then the right. Example: width 1080 with a sign 400 + 20
            // + 200 = 620 wide at xStart 600 reaches 1220, so xStart becomes 460.
            if (xStart < 0) {xStart = 0;}

            float wide = GameState.scaleW + xStart + gap + exclaimSize;

            // keep the sign inside the screen
            if (wide > GameState.screenWidth) {
                xStart = GameState.screenWidth - (GameState.scaleW + gap + exclaimSize);
            }

			GameContext.renderer.addSpriteQuad(textureIndex, xStart, yPos, GameState.scaleW, GameState.scaleH, false, false);
			GameContext.hud.drawTextCentered("!", xStart + GameState.scaleW + gap, yPos, exclaimSize, exclaimSize);
		}
	}

	/**
	 * Default checkpoint stage. It is used for a player's first game, for low stage values, after
	 * a crash near the checkpoint, and when computeStageLimit sees 122 or less.
	 */
	private int getSafeStage() {
		return 57;
	}

	/**
	 * Checkpoint stage for the first run of a session when stageValues[0] is 200 or more.
	 */
	private int getMidStage() {
		return 60;
	}

	/**
	 * Checkpoint stage for a forced level when stageValues[0] is 200 or more.
	 */
	private int getLowStage() {
		return 52;
	}

	/**
	 * Maps stageValues[0] to a checkpoint stage. 122 or less gives getSafeStage. Above that the
	 * result is 72 - (value - 100) / 100 * 69 + 1, truncated. Example: 150 gives 72 - 34.5 + 1 =
	 * 38.5, so 38, and 123 gives 57. initLongHaul calls it only below 200, where the lowest result
	 * is 4.
	 */
	private int computeStageLimit() {
		int idx = 0;
		int val = GameState.stageValues[0];
		if (val <= 122) {
			return getSafeStage();
		} else {
			int pivot = 72;
			int delta = 69;
			val -= 100;
			if (val >= 0) {
				idx = val;
			}
			float ratio = idx / 100.0f;
			return (int) (pivot - ratio * delta + 1);
		}
	}

	/**
	 * Reads the difficulty table at row runner mode and column levelInWorld. The track challenge
	 * stores its track in levelInWorld before calling this.
	 */
	private int getDifficultyIndex() {
        return difficultyByStage[GameContext.runner.mode * 8 + GameState.levelInWorld];
	}

	/**
	 * Shared pause check for the running phases. With no pause ticks, a held tap while
	 * runner.isTimedOut() opens the menu straight away. With ticks pending, it shows "pausing in:" and
	 * opens the menu when they run out. In both cases returnPhase and pauseStart are recorded so
	 * the resume can go back and correct the timers.
	 */
	private void checkPause(int returnPhase, int nextPhase) {
		if (GameState.pauseTicks == 0) {
			if (GameState.tapHeld) {
				GameState.tapHeld = false;

				// A held tap opens the pause only when runner.isTimedOut() holds; otherwise the
				// tap is dropped.
				if (GameContext.runner.isTimedOut()) {
					menuFrames = 0;
					GameState.returnPhase = returnPhase;
					GameState.pauseStart = System.currentTimeMillis();
					GameState.phaseState = nextPhase;
				}
			}
		}
		else {

			drawPauseCountdown();

			if (--GameState.pauseTicks <= 0) {
				GameState.tapHeld = false;
				GameState.screenTapped = false;

				menuFrames = 0;
				GameState.cycleCount = 30;
				GameState.returnPhase = returnPhase;
				GameState.pauseStart = System.currentTimeMillis();
				GameState.phaseState = nextPhase;
			}
		}
	}

	/**
	 * Draws the saved-game resume dialog: title text 5, tip text 6 only in special mode 2, and a
	 * seconds countdown. The resume countdown phases call it every frame and end their wait once
	 * countdownSeconds have passed.
	 */
	private void drawLevelInfo() {

	    updateTicks();
		GameState.inputLocked = true;
		float bannerY = GameContext.screen.drawTopDialog();
        GameContext.hud.drawScoreHeader();
		float scaleWidth = GameState.scale*60;
		float yOffset = GameState.scale*550 + bannerY - (scaleWidth/2) - (scaleWidth*2);

		GameContext.screen.drawScaledBanner(yOffset, 1350, (scaleWidth/GameState.scale)*9);

        String infoTitle = GameContext.hud.getLocalizedText(5);
        // Long titles step down in size: 20 characters or more use 55 scaled units, and 26 or more
        // use 49.
        if (infoTitle.length() >= 20) {scaleWidth = GameState.scale*55;}
        if (infoTitle.length() >= 26) {scaleWidth = GameState.scale*49;}

        if (GameState.stageType != 5 && GameState.stageType != 2) {
            GameContext.hud.drawText(infoTitle,GameState.screenWidth/2 - infoTitle.length()*scaleWidth/2,  bannerY + GameState.scale*550,  scaleWidth, scaleWidth);
        }
        else {
            GameContext.hud.drawTextCentered(infoTitle,GameState.screenWidth/2 - (infoTitle.length()-2)*scaleWidth/2,  bannerY + GameState.scale*550,  scaleWidth, scaleWidth);
        }

        if (GameState.specialMode == 2) {

            scaleWidth = GameState.scale*55;

            String tipText = GameContext.hud.getLocalizedText(6);

            if (GameState.stageType == 7) {
                float narrowWidth = GameState.scale*52;
                GameContext.hud.drawText(tipText, GameState.screenWidth/2 - tipText.length()*narrowWidth/2, bannerY + GameState.scale*650,  narrowWidth, narrowWidth);
            }
            else {
                GameContext.hud.drawText(tipText, GameState.screenWidth/2 - tipText.length()*scaleWidth/2, bannerY + GameState.scale*650,  scaleWidth, scaleWidth);
            }

        }

	    scaleWidth = GameState.scale*80;
	    // Counts from countdownSeconds - 1 down to 0. Example: with 3 seconds and 1.5 s elapsed it
	    // shows 3 - 1 - 1 = 1.
	    GameContext.hud.drawNumber78(GameState.countdownSeconds - 1 - (int)((System.currentTimeMillis() - GameState.phaseTime)/1000L), GameState.screenWidth/2 - 1.0f*scaleWidth/2, bannerY + GameState.scale*750, scaleWidth, scaleWidth);

	}

	private void setFurthestProgress(int value) {
		furthestProgress = value;
	}

	/**
	 * Same test as the gate in drawCheckpointMarker(): the runner is at or past the checkpoint stage,
	 * or on stage index 52.
	 */
	private boolean isNearCheckpoint() {

        int stageProgress = GameContext.track.getPlayerColumn() - 1;

        return stageProgress >= (checkpointStage - 1) || stageProgress == 51;
    }

	/**
	 * Logs Died_Bg when the long-haul runner is stunned. It sends deathMode, level, progress and
	 * the NM value, and adds DMShelp when deathMode is 0.
	 */
	private void logBackgroundDeath(int runnerState, int level, int bufferId) {

		GameState.eventParams.clear();
		GameState.eventParams.put("DMSd", "" + GameState.deathMode);
		GameState.eventParams.put("Level", "" + level);
		GameState.eventParams.put("PercentComp", "" + GameContext.runner.progressPercent);
		GameState.eventParams.put("NM", "" + GameContext.games.getBonus());
		if (GameState.deathMode == 0) {GameState.eventParams.put("DMShelp", "");}

		FlurryAgent.logEvent("Died_Bg", GameState.eventParams);

	}

	/**
	 * Logs Died_BgObj for a track-challenge crash into an obstacle. It sends currentSpeed, which
	 * is set just before the call.
	 */
	private void logTrackObstacleDeath(int trackId) {

        GameState.eventParams.clear();
		GameState.eventParams.put("CrashedTCObstacle", "");
		GameState.eventParams.put("Track", "" + trackId);
		GameState.eventParams.put("PercentComp", "" + GameContext.runner.progressPercent);
		GameState.eventParams.put("NM", "" + GameContext.games.getBonus());
		GameState.eventParams.put("Speed", "" + this.currentSpeed);
		FlurryAgent.logEvent("Died_BgObj", GameState.eventParams);

	}

	/**
	 * Loads the level's texture from levelTextures. Levels past 9 wrap around through the modulo.
	 */
	void loadLevelTexture() {
        GameContext.renderer.loadLevelTexture(levelTextures[GameState.levelInWorld%10]);
	}

	/**
	 * Prepares a level in both flows. It clears allowCheckpoint and helpCount, flags the last
	 * level of a world, resets effects, track, spawns and HUD timers, and marks the runner active
	 * again in mode 7.
	 */
	void resetStageState() {
        GameState.allowCheckpoint = false;
		GameContext.runner.lastLevelOfWorld = false;
		// lastLevelOfWorld marks the last level of a world. After the roulette this sends the flow
		// to the end-of-world screen in phase 20 instead of the next level in phase 1.
		if (GameState.levelInWorld == GameState.levelMax){
			GameContext.runner.lastLevelOfWorld = true;
		}
		GameContext.entities.resetEffects();
		GameContext.track.reset();
        GameContext.runner.updateLaneState();
		GameContext.track.hideStage();

		GameContext.entities.resetSpawnState();

		GameContext.hud.resetAll();

		GameContext.hud.resetTimers();

		if (GameContext.runner.mode == 7) {
			GameContext.runner.markActive();
		}

        GameState.helpCount = 0;

	}

	void onPause(Context ctx) {

	}

	/**
	 * Runs one long-haul frame, switching on GameState.phaseState. The main path is 0 game setup,
	 * 1 level map, 2 level setup, 3 attempt setup, 4 intro, 5 ready and 6 running. From 6, a crash
	 * leads to 8 and 9 and the continue offer, a stun leads to 10 to 12, completion leads to 13
	 * and the roulette in 14 and 15, pausing leads to 7, and tips lead to 24 to 26. Phases marked
	 * fall through finish their work in the same frame.
	 */
	void updateLongHaul(Context ctx) {

		switch (GameState.phaseState) {
		case 0:
			// Start game initialize
            GameState.busy = true;
			introPending = true;
            GameState.readyFlag = false;
            firstLevelStart = true;
            GameState.sessionFlag = false;
	        GameState.stageReady = true;

			// World start and end levels come from the runner mode: mode m starts at level 10 * m.
			// Modes 0 to 4 end at 10 * m + 9. Modes 5 to 7 use Integer.MAX_VALUE, so levelInWorld
			// never equals levelMax and lastLevelOfWorld stays false there.
			if (!GameState.savedGame) {
                switch(GameContext.runner.mode) {
                    case 0:
                        GameState.levelInWorld = 0;
                        GameState.levelMax = 9;
                        GameState.worldIndex = 0;
                        break;

                    case 1:
                        GameState.levelInWorld = 10;
                        GameState.levelMax = 19;
                        GameState.worldIndex = 1;
                        break;

                    case 2:
                        GameState.levelInWorld = 20;
                        GameState.levelMax = 29;
                        GameState.worldIndex = 2;
                        break;

                    case 3:
                        GameState.levelInWorld = 30;
                        GameState.levelMax = 39;
                        GameState.worldIndex = 3;
                        break;

                    case 4:
                        GameState.levelInWorld = 40;
                        GameState.levelMax = 49;
                        GameState.worldIndex = 4;
                        break;

                    case 5:
                        GameState.levelInWorld = 50;
                        GameState.levelMax = Integer.MAX_VALUE;
                        GameState.worldIndex = 5;
                        break;

                    case 6:
                        GameState.levelInWorld = 60;
                        GameState.levelMax = Integer.MAX_VALUE;
                        GameState.worldIndex = 6;
                        break;

                    case 7:
                        GameState.levelInWorld = 70;
                        GameState.levelMax = Integer.MAX_VALUE;
                        GameState.worldIndex = 7;
                        break;
                }

                GameState.offsetX = GameState.offsetY = GameState.deathFlag = GameState.crashFlag = GameState.coinTally = 0;
            }
            // Distance is 100 per level plus 100: level 0 starts at 100 and level 20 at 2100.
            GameState.distance = (GameState.levelInWorld * 100) + 100;

            GameContext.games.resetProgress(GameState.levelInWorld);

			// skipLog suppresses the start event, and with it the lhGames increment inside
			// logGameStarted.
			if (!GameState.skipLog) {
                logGameStarted(0, GameContext.runner.mode, GameState.levelInWorld, 0);
                if (bonusRound) {
                    GameContext.hud.saveAll(ctx);
                    GameContext.games.syncAchievements(ctx);
                }
            }

			GameContext.hud.resetRenderTimers();
			GameContext.screen.restoreScroll();

            if (GameState.savedGame) {
				// A save taken at the reward step (special mode 2, stage 4) begins the run from
				// the runner's end distance, then puts savedDistance back. It also steps
				// levelInWorld back to the completed level, and phase 3 steps it forward again.
				// Example: 5 becomes 4 here and 5 again in phase 3.
				if (GameState.specialMode == 2 && GameState.specialStage == 4) {
					int bak = GameState.savedDistance;
					GameState.savedDistance = (int) GameContext.runner.getEndDistance();
					GameContext.screen.beginRun();
					GameState.savedDistance = bak;
					if(GameState.levelInWorld != 0) {
                        GameState.levelInWorld--;
					}

				}
				else {
					GameContext.screen.beginRun();
				}

            }

            // The start distance becomes the first value logDeathStage has seen, so only distances
            // beyond it log.
            setFurthestProgress(GameState.distance);

			GameState.phaseState = 1;
			// fall through
		case 1:
			// A special-mode save skips the level map and goes straight to level setup. Otherwise
			// the map is shown, and this code leaves the phase at 1.
			if (GameState.savedGame && GameState.specialMode == 2 ) {
				if (GameState.specialStage == 4)
				{
					GameState.skipMenu = false;
		            GameState.showMenu = false;
					GameState.phaseState = 2;
				}
				else
				{
					GameState.skipMenu = false;
	                GameState.showMenu = false;
					GameState.phaseState = 2;
				}
			}
			else {
        	    GameContext.screen.showLevelMap(0, firstLevelStart);
            }

			firstLevelStart = false;
			break;
		case 2:
			// Reset screen stuff

			loadLevelTexture();
			resetStageState();

            GameState.runFlag = true;
			flyCount = 20;
            adSkipped = false;

            // This is for resuming a game
			if (GameState.savedGame && !(GameState.specialMode == 2 && GameState.specialStage == 4)) {
				// The resume save restores the runner position. The reward-step save does not,
				// because it resumes after the level has ended.
				GameContext.runner.initPosition();
			}

	        GameState.firstFrame = false;

			GameContext.resetLevelState();

			if (GameContext.runner.mode == 7){
                // Queues sound flag bit 16 for runner mode 7.
                SoundManager.pendingFlags |= (1<<16);
			}

			// Lets the following phase 3 run adjustSpeed once for this level.
			needsReset = true;
			GameState.phaseState = 3;
			// fall through
		case 3:
			// Do every stage stuff

            GameContext.track.resetView();
			// Every attempt, including one after a continue, starts from cleared runner and flag
			// state.
			resetRun();

	        GameContext.runner.markInactive();
	        // phaseTime starts the intro and ready timers.
	        GameState.phaseTime = System.currentTimeMillis();
	        GameContext.sounds.reset();

			GameContext.hud.clearCountdown();
			GameState.inputLocked = false;

			updateTicks();

			// A continue returns here from phase 19 with needsReset already false, so adjustSpeed
			// does not run again.
			if (needsReset) {
                GameContext.games.adjustSpeed(GameContext.runner.progressPercent);
				needsReset = false;
			}

			// Routing: the reward-step save goes to 23, with adResult forced to 1 so phase 17 pays
			// out. Other saves go to the countdown in 22, the first attempt goes to the intro, and
			// later attempts go straight to ready.
			if (GameState.savedGame && (GameState.specialMode == 2 && GameState.specialStage == 4)) {

				GameState.savedGame = false;
				GameScreen.adResult = 1;
				GameState.inputLocked = true;
				// Checked before the increment, so it tests the completed level against levelMax.
				if (GameState.levelInWorld == GameState.levelMax){GameContext.runner.lastLevelOfWorld = true;}
				GameState.levelInWorld++;

				GameState.phaseState = 23;
				break;
			}
			else if (GameState.savedGame) {
			    GameState.phaseState = 22;
			    break;
            }
            else if (introPending) {
				GameState.phaseState = 4;
                break;
			}

            GameState.phaseState = 5;
			break;
		case 4:
			// Do introductory stuff
            updateTicks();
            GameContext.hud.drawScoreHeader();
			GameContext.hud.drawScoreCard(4, true, false, false);
			GameState.inputLocked = true;
			GameContext.beginFrame();
			GameContext.renderer.setTileCoordScaled(172);
			GameState.scaleW *= 1.8f;
			GameState.scaleH *= 1.8f;
			GameContext.renderer.addSpriteQuad(172, GameState.screenWidth/2 - GameState.scaleW/2, (GameState.screenHeight/2) - GameState.scaleH - GameState.scaleH/1f, GameState.scaleW, GameState.scaleH, false, false);
			GameContext.renderer.setTileCoordScaled(173);
			GameState.scaleW *= 1.8f;
			GameState.scaleH *= 1.8f;
			GameContext.renderer.addSpriteQuad(173, (GameState.screenWidth/2) - GameState.scaleW/2, (GameState.screenHeight/2) - GameState.scaleH/4, GameState.scaleW, GameState.scaleH, false, false);

			// Same test as the no-tick branch of checkPause, with phase 4 as the return phase.
			if (GameState.tapHeld) {
				GameState.tapHeld = false;

				if (GameContext.runner.isTimedOut()) {
					menuFrames = 0;
					GameState.returnPhase = 4;
					GameState.pauseStart = System.currentTimeMillis();
                    GameState.phaseState = 7;
					break;
				}
			}

			// After one second the intro hands over to the ready phase with a fresh phaseTime.
			if (System.currentTimeMillis() > GameState.phaseTime + 1000) {
				GameState.inputLocked = false;
				GameState.phaseTime = System.currentTimeMillis();

				GameState.phaseState = 5;
			}

			break;
		case 5:
			updateTicks();

            GameContext.beginFrame();
			// Progress is reported on every frame of the ready and running phases.
			GameContext.games.markPercent(GameContext.runner.progressPercent);

            GameContext.hud.drawScoreHeader();
			GameContext.hud.drawScoreCard(4, true, false, false);

			GameContext.renderer.setTileCoordScaled(178);
			GameState.scaleW *= 1.8f;
			GameState.scaleH *= 1.8f;
			GameContext.renderer.addSpriteQuad(178, (GameState.screenWidth/2) - GameState.scaleW/2, (GameState.screenHeight/2) - GameState.scaleH, GameState.scaleW, GameState.scaleH, false, false);

			if (GameState.tapHeld) {
				GameState.tapHeld = false;

				if (GameContext.runner.isTimedOut()) {
					menuFrames = 0;
					GameState.returnPhase = 5;
					GameState.pauseStart = System.currentTimeMillis();
                    GameState.phaseState = 7;
					break;
				}
			}

            // From 750 ms on, handleLeftLanding runs every frame while allowCheckpoint is set,
            // until the 1500 ms mark.
            if (System.currentTimeMillis() > GameState.phaseTime + 750 && GameState.allowCheckpoint) {
                GameContext.runner.handleLeftLanding();
			}

			// At 1500 ms the run starts. Clearing savedGame and introPending makes later attempts
			// skip both the saved countdown and the intro.
			if (System.currentTimeMillis() > GameState.phaseTime + 1500) {
				GameState.savedGame = false;
				introPending = false;
				GameState.showDialog = false;
				GameState.flashFrames = 0;
				GameContext.hud.clearCountdown();
				GameState.phaseState = 6;
			}

			break;
		case 6:
			// Testing for level completeness results

			updateTicks();

			GameContext.beginFrame();
			GameContext.games.markPercent(GameContext.runner.progressPercent);
			GameContext.games.updateStats();
			GameState.gamePaused = false;

			GameState.readyFlag = true;

			// Called on every running frame with the current distance.
			logDeathStage(GameState.distance);

			// bonusRound is cleared here, so the tutorial runs at most once per game. No break
			// follows, so the checks below still run this frame and can set a different phase.
			if (bonusRound && GameContext.runner.progressPercent > 3) {
		        GameState.inputLocked = true;
		        bonusRound = false;
		        spinCounter = 0;
		        GameState.phaseState = 24;
            }

			// tipMode 1 fires the first track-change tip past 4.52 percent; phase 25 then leaves
			// tipMode at 2. tipMode 2 fires the second tip past 8.82 percent; phase 26 then leaves
			// it at 0.
			if (tipMode != 0) {
				if (tipMode == 1) {

					if (GameContext.runner.progressPercent > 4.52f) {
						GameState.eventParams.clear();
						GameState.eventParams.put("ChgTrkOB1", "");
						FlurryAgent.logEvent("Special2", GameState.eventParams);

						GameContext.track.markHitTiles(0);
						GameState.inputLocked = true;
						GameContext.runner.setPendingFlag(true);
						tapCount = 0;
						GameState.phaseState = 25;
					}

				} else if (GameContext.runner.progressPercent > 8.82f) {
					GameState.eventParams.clear();
					GameState.eventParams.put("ChgTrkOB2", "");
					FlurryAgent.logEvent("Special2", GameState.eventParams);

					GameContext.track.markHitTiles(1);
					GameState.inputLocked = true;
					GameContext.runner.setPendingFlag(true);
					tapCount = 0;
					GameState.phaseState = 26;
				}
			}

            // After three or more deaths at distances 129 to 132, reaching 126 to 128 grants one
            // help credit and logs PP31 once per attempt. The streakB block below works the same
            // way, for deaths at 119 to 122 and distance 117 to 119.
            if (GameState.streakA >=3) {

                if (GameState.distance >= 126 && GameState.distance <= 128) {
                    GameState.helpCount = 1;
                    if (!pp31Logged) {
                        pp31Logged = true;
                        GameState.eventParams.clear();
                        GameState.eventParams.put("PP31", "" + GameState.streakA);
                        FlurryAgent.logEvent("Special2", GameState.eventParams);
                    }

                }
            }

            if (GameState.streakB >=3) {

                if (GameState.distance >= 117 && GameState.distance <= 119) {
                    GameState.helpCount = 1;
                    if (!pp20Logged) {
                        pp20Logged = true;
                        GameState.eventParams.clear();
                        GameState.eventParams.put("PP20", "" + GameState.streakB);
                        FlurryAgent.logEvent("Special2", GameState.eventParams);
                    }
                }
            }

			if (GameState.showDialog) {
				GameContext.hud.drawScoreHeader();
				GameState.showDialog = false;
			}

            // flashFrames counts down while the score card flashes. When it reaches 65, the value
            // 1024 (bit 10) replaces whatever sound flags were queued.
            if (GameState.flashFrames != 0) {
                GameContext.hud.drawScoreCard(4, false, false, true );
                if (--GameState.flashFrames == 65) {
                    SoundManager.pendingFlags = 1024;
                }
            }

			// While the special countdown runs, each new track column calls updateProgress once.
			// The countdown is cleared when its frames reach 0.
			if (GameState.countdownFrames != 0){

				if (GameState.lastStageValue != GameContext.track.getCurrentColumn()) {
					GameState.lastStageValue = GameContext.track.getCurrentColumn();

					GameContext.runner.updateProgress();

				}

                if (--GameState.countdownFrames == 0) {
                    GameContext.hud.clearCountdown();
                }

			}

			// A crash. It logs the death, sets deathFlag and waits in phase 8 for the runner to
			// settle. The streak counters below feed initLongHaul and the help rules above.
			if (GameContext.runner.onGround) {

				logObjectDeath(0, 0, GameState.levelInWorld, 0);
				GameContext.hud.clearCountdown();
				GameState.deathFlag = 1;
                GameState.phaseState = 8;

				// streakC counts level 0 deaths at 22 percent or less. Any other death clears
				// streakC and streakD.
				if ((GameState.levelInWorld == 0) && (GameContext.runner.progressPercent <= 22)) {
					GameState.streakC++;
				}
				else {
					GameState.streakC = 0;
					GameState.streakD = 0;
				}

				diedNearCheckpoint = false;

				if (checkpointEnabled && GameState.levelInWorld == 0 && isNearCheckpoint()) {
					diedNearCheckpoint = true;
				}

				// streakLevel counts level 0 deaths at 53 percent or less, but a new streak only
				// starts with a death between 42 and 53 percent. Example: 45 then 30 gives 2, and
				// a following 60 gives 0. Deaths on other levels reset it.
				if (GameState.levelInWorld == 0) {

				    if (GameState.streakLevel == 0) {

				        if ((GameContext.runner.progressPercent >= 42) && (GameContext.runner.progressPercent <= 53))
	                    {
	                        GameState.streakLevel++;
	                    }

                    }
				    else {

                        if (GameContext.runner.progressPercent <= 53) {
                            GameState.streakLevel++;
                        } else {
                            GameState.streakLevel = 0;
                        }

                    }

				}
				else {

                    GameState.streakLevel = 0;
                }

				// On level 1, a death between 14 and 16 percent sets streakFlag and one past 16
				// clears it. Level 2 and later clear it, and level 0 leaves it alone.
				if (GameState.levelInWorld == 1) {
					if (GameState.streakFlag) {

						if (GameContext.runner.progressPercent > 16)
	                        GameState.streakFlag = false;

					}
					else
	                {

	                    if ((GameContext.runner.progressPercent >= 14) && (GameContext.runner.progressPercent <= 16))
	                    {
	                        GameState.streakFlag = true;
	                    }
	                }
				}
				else if (GameState.levelInWorld >= 2) {
					GameState.streakFlag = false;
				}

				// Deaths at distance 129 to 132 count up, 133 or more resets the count, and
				// anything below 129 leaves it unchanged.
				if ( (GameState.distance >= 129) && (GameState.distance <= 132)) {
	                GameState.streakA++;
				}
				else if (GameState.distance >= 133) {
					GameState.streakA = 0;
				}

				if ( (GameState.distance >= 119) && (GameState.distance <= 122)) {
	                GameState.streakB++;
				}
				else if (GameState.distance >= 123) {
					GameState.streakB = 0;
				}

				// A death during the special countdown in mode 1 (AutoTrack) raises the reward
				// level by one.
				if ((GameState.countdownFrames != 0) && (GameState.countdownMode == 1)) {
                    GameContext.games.setRewardLevel(GameContext.games.getRewardLevel() + 1);
				}

				break;
			}
			// A background stun. It logs the death, queues sound bit 9 and starts the settle timer
			// for phase 10.
			if (GameContext.runner.stunned) {

				logBackgroundDeath(0, GameState.levelInWorld, 0);

                SoundManager.pendingFlags |=  (1<<9);

				GameState.phaseState = 10;
				GameState.phaseTime = System.currentTimeMillis();
				break;
			}
			// 99 percent counts as complete. Completing level 1 or later clears easyFlag;
			// completing level 0 keeps it.
			if (GameContext.runner.progressPercent >= 99) {
				GameState.eventParams.clear();
				GameState.eventParams.put("Level", "" + GameState.levelInWorld);
				GameState.eventParams.put("Coins", "" + GameContext.games.getStepCount());
				GameState.eventParams.put("NM", "" + GameContext.games.getBonus());
                GameState.eventParams.put("PSL", "" + GameContext.games.getSpeed());
				FlurryAgent.logEvent(levelCompletedEvent, GameState.eventParams);

                GameContext.games.decreaseSpeed();
				if (GameState.levelInWorld >= 1) {
					GameState.easyFlag = false;
                }

                GameContext.runner.boosted = true;

				GameContext.hud.clearCountdown();

				// subPhase 0 lets phase 13 start the score countdown exactly once.
				GameState.subPhase = 0;

				GameState.phaseTime = System.currentTimeMillis();
				GameState.phaseState = 13;
				break;
			}

			checkPause(6,7);
			break;
		case 7:
			GameContext.beginFrame();

			int result = runPauseMenu(ctx);

			if (result == 0) {
                GameContext.hud.drawScoreCard(4, true, false, false);
			} else if (result == 1) { // give up
				GameContext.menu.startNewGame(ctx, true);
			} else if (result == 2) { // resume
				// Moves phaseTime forward by the time spent paused, so timed phases keep their
				// elapsed time. Example: paused 400 ms into a phase for 3000 ms, the phase still
				// reads 400 ms elapsed on return.
				GameState.phaseTime += (System.currentTimeMillis() - GameState.pauseStart);
				GameState.phaseState = GameState.returnPhase;
			}
			break;
		case 8:

			updateTicks();
			// Waits until the runner has nearly stopped before showing the death screen.
			if (GameContext.runner.velocityY <= 0.5f) {
			    GameState.phaseTime = System.currentTimeMillis();
			    GameState.phaseState = 9;
			}
			break;
		case 9:

			updateTicks();

			// After one second, held taps are dropped every frame, so only fresh input counts.
			if (System.currentTimeMillis() > GameState.phaseTime + 1000) {
				GameState.tapHeld = false;
			}

			GameState.screenTapped = false;
            // With no continue available, the flow goes straight to the game-over phase 21.
            if (!GameContext.screen.canContinue()) {

                GameState.phaseTime = System.currentTimeMillis();

                GameState.phaseState = 21;
                break;
            }

            // Otherwise the distance is ranked and submitted, and the continue ad starts. Phase 19
            // reads GameScreen.pendingOutcome to continue or end.
            GameState.lastResult = GameContext.hud.rankHighScore(GameState.distance);
            GameContext.games.submitScore(GameState.distance);

            GameContext.screen.startVideoAd(4, 19, 2);

			break;
		case 10:
			updateTicks();
			if (GameContext.runner.velocityY <= 0.5f) {
				GameState.phaseTime = System.currentTimeMillis();
				if (GameContext.hud.hasPanel()) {
					GameState.phaseState = 11;
					break;
				}
				GameState.phaseState = 12;
            }
			break;
		case 11:

			updateTicks();
			GameState.inputLocked = true;
			// The panel appears after 400 ms and closes on a tap, or 4 s after it appeared.
			if (System.currentTimeMillis() > GameState.phaseTime + 400) {
                GameContext.hud.drawPanel();
                if (GameState.screenTapped || GameState.tapHeld || System.currentTimeMillis() > GameState.phaseTime + 400 + 4000) {
                    GameState.inputLocked = false;
                    GameState.tapHeld = false;
                    GameState.screenTapped = false;
                    // Back-dating phaseTime by 500 ms shortens phase 12's 750 ms wait to 250 ms.
                    GameState.phaseTime = System.currentTimeMillis() - 500;
                    GameState.phaseState = 12;
                }
			}

			break;

		case 12:
			updateTicks();
			if (System.currentTimeMillis() > GameState.phaseTime + 750){

                // subMode 1 treats the stun like a crash, leading to the continue offer or game
                // over. Otherwise the runner recovers and running resumes in phase 6.
                if (GameState.subMode == 1) {

                    GameState.tapHeld = false;
                    GameState.screenTapped = false;
                    if (!GameContext.screen.canContinue()) {

                        GameState.phaseTime = System.currentTimeMillis();

                        GameState.phaseState = 21;
                        break;
                    }

                    GameState.lastResult = GameContext.hud.rankHighScore(GameState.distance);
                    GameContext.games.submitScore(GameState.distance);

                    GameContext.screen.startVideoAd(4, 19, 2);
                    break;
                }

                GameContext.runner.stunned = false;
                GameContext.hud.startDelay = false;
                GameContext.runner.hitGround = true;
                GameState.phaseState = 6;
			}

			break;

        case 13:

			updateTicks();

        	GameContext.hud.drawScoreHeader();

            // While velocityY is above 16 the 2 s timer keeps restarting, so it only counts once
            // the runner slows down.
            if (GameContext.runner.velocityY > 16) {
                GameState.phaseTime = System.currentTimeMillis();
                break;
            }

			if (GameState.subPhase == 0){

				GameContext.hud.startCountdown(GameState.levelInWorld);
                GameState.subPhase = 1;

			}

            GameContext.renderer.setTileCoordScaled(174);
            GameState.scaleW *= 1.8f;
            GameState.scaleH *= 1.8f;
            GameContext.renderer.addSpriteQuad(174, GameState.screenWidth/2 - GameState.scaleW/2, (GameState.screenHeight/2) - GameState.scaleH - GameState.scaleH/2f, GameState.scaleW, GameState.scaleH, false, false);
            GameContext.renderer.setTileCoordScaled(175);
            GameState.scaleW *= 1.8f;
            GameState.scaleH *= 1.8f;
            GameContext.renderer.addSpriteQuad(175, (GameState.screenWidth/2) - GameState.scaleW/2, (GameState.screenHeight/2) - GameState.scaleH/4, GameState.scaleW, GameState.scaleH, false, false);

            // After 2 s, the level result and progress are saved and levelInWorld moves to the
            // next level. worldIndex is raised but capped at 9.
            if (System.currentTimeMillis() > GameState.phaseTime + 2000) {

            	GameContext.games.saveLevelResult(ctx, GameState.levelInWorld, GameState.deathFlag == 1, GameState.crashFlag == 1);
            	// The level is done: submitScore takes distances into the next level only with its flag.
            	GameContext.games.markProgress(GameState.levelInWorld);
                GameContext.hud.computeTargetScore();
                GameContext.games.logBoughtApsEvent(GameState.levelInWorld);
            	GameState.levelInWorld++;
            	GameState.transitionFlag = true;
            	GameState.coinTally = 0;

            	if (++GameState.worldIndex > 9) {
            		GameState.worldIndex = 9;
				}

                GameState.phaseState = 14;
            }
            break;

		case 14:
			// Roulette
			countdown = 170;
		    // coinBonus holds the number of coins to pay out, one per frame.
		    coinBonus = GameContext.ads.rollCoinBonus();

            GameState.frozen = true;
            GameState.phaseTime = System.currentTimeMillis();
            GameState.phaseState = 15;
			// fall through
		case 15: {
			updateTicks();

            GameContext.hud.drawScoreHeader();

			float size = GameState.scale*300;
			float xPos = GameState.screenWidth/2;
			float halfSize = size/2;
            GameContext.hud.drawNumberWithSeparator(GameContext.ads.rollCoinBonus(), xPos + halfSize, GameState.screenHeight/2 - GameState.scale*200 - halfSize, size, size, false);

            // Fireworks spawn on odd frames while countdown is above 120, about 25 in all. speedX
            // ranges from -40 to -9 and speedY from 25 to 32.
            if (countdown > 120 && (GameState.frameCounter & 1) == 1) {

                float speedX = (GameState.random.nextInt() & 31) - 40;
                float speedY = (GameState.random.nextInt() & 7) + 25;
                GameContext.entities.spawnFirework(1400, GameContext.track.scrollX + ((GameState.screenHeight - 50)/ GameState.scale), speedX, speedY);
            }

			// Coins arrive one per frame, so the step count visibly ticks up during the roulette.
			if (coinBonus != 0)
			{
				GameContext.games.setStepCount(GameContext.games.getStepCount() + 1);
				coinBonus--;
			}

			// The roulette lasts 171 frames, counting 170 down past 0. When it ends, shouldOfferBonus()
			// decides between the double-up offer in phase 16 and moving on.
			if (--countdown < 0) {
                GameState.phaseTime = System.currentTimeMillis();

                GameState.frozen = false;

                // shouldOfferBonus() sends the flow to the double-up offer instead of straight on.
                if (GameContext.ads.shouldOfferBonus()) {

                    GameState.phaseState = 16;

					GameState.eventParams.clear();
					GameState.eventParams.put("Coins", "" + GameContext.games.getStepCount());
					FlurryAgent.logEvent("Mon04_Off_EOL2_DblFrLife", GameState.eventParams);

					break;
                }

                GameContext.sounds.reset();

                // Without the end-of-world flag, the flow returns to phase 1 for the next level's
                // map.
                if (!GameContext.runner.lastLevelOfWorld) {
                    GameState.phaseState = 1;
                    break;
                }

				// The last level of a world goes to the end-of-world screen with subPhase 0 and
				// sound bit 11 queued. Phases 16 to 18 end the same way.
				GameState.subPhase = 0;
				GameState.phaseState = 20;
                SoundManager.pendingFlags |= (1<<11);
			}

			break;
		}
		case 16: {
            updateTicks();

            float bannerY = GameContext.screen.drawTopDialog();

            GameContext.hud.drawScoreHeader();
			GameContext.screen.drawBackButton();

			float size = GameState.scale*80;
            String doubleFrameText = GameContext.hud.getLocalizedText(88);
			float xPos = GameState.screenWidth/2 - doubleFrameText.length()*size/2;
			float yPos = bannerY + GameState.scale*200;

			GameContext.hud.drawText(doubleFrameText, xPos, yPos, size, size);

			float xEnd = xPos + doubleFrameText.length()*size;

			// frameCounter >> 2 & 7 advances every 4 frames and 7 is folded to 0. Tiles 41 to 47
			// play in turn, with tile 41 held for 8 frames.
			int frame = GameState.frameCounter >> 2 & 7;

			if (frame == 7){frame = 0;}
			frame += 41;

       		GameContext.renderer.setTileCoordScaled(frame);
       		GameState.scaleW *= 1.4f;
       		GameState.scaleH *= 1.4f;

       		GameContext.renderer.addSpriteQuad(frame, xEnd - size*2 - GameState.scaleW/2, yPos + size/2 - GameState.scaleH/2, GameState.scaleW, GameState.scaleH , false, false);

       		GameContext.renderer.setTileCoordScaled(253);
       		// The buy button is 2.3 times the tile size left by the preceding tile call.
       		float buyW = GameState.scaleW * 2.3f;
       		float buyH = GameState.scaleH * 2.3f;

       		float xStart = GameState.screenWidth/2 - buyW/2;
       		float halfBuyH = buyH/2;
			float yStart = GameState.screenHeight/2 - halfBuyH - GameState.screenHeight/12;

       		GameContext.renderer.addSpriteQuad(253, xStart, yStart, buyW, buyH, false, false);

       		GameContext.renderer.setTileCoordScaled(41);
       		GameState.scaleW *= 1.5f;
       		GameState.scaleH *= 1.5f;
       		GameContext.renderer.addSpriteQuad(41, xStart + GameState.scale*580, yStart - GameState.scaleH/2 + halfBuyH, GameState.scaleW, GameState.scaleH , false, false);

       		GameContext.renderer.setTileCoordScaled(319);
       		GameState.scaleW *= 2.2f;
       		GameState.scaleH *= 2.2f;

			float halfW = GameState.scaleW/2;
			float halfH = GameState.scaleH/2;
       		float xOffset = 0 + xStart - halfW + GameState.scale*880;
			float yOffset = yStart - halfH + halfBuyH;
			// The angle rocks between -16 and 16 over a 64-frame cycle, running 10 frames ahead of
			// frameCounter.
			int angle = GameContext.hud.pingPong(GameState.frameCounter + 10 & 63, -16, 16);
			GameContext.renderer.addRotatedTile(319, xOffset, yOffset, GameState.scaleW, GameState.scaleH, angle, xOffset + halfW, yOffset + halfH, false, false);

       		GameContext.renderer.setTileCoordScaled(277);
       		float skipW = GameState.scaleW * 2.3f;
       		float skipH = GameState.scaleH * 2.3f;

       		float skipX = GameState.screenWidth/2 - skipW/2;
			float skipY = yStart + buyH + GameState.scale*250;

       		GameContext.renderer.addSpriteQuad(277, skipX, skipY, skipW, skipH, false, false);

			// check for touch to initiate double frequency boost
			if (GameContext.hud.isTapIn(xStart, yStart, buyW, buyH)) {

				// A tap on the buy button logs the offer acceptance and starts the rewarded video.
				// Phase 17 later reads GameScreen.adResult.
				GameState.screenTapped = false;

				GameContext.sounds.playClick();

                GameState.eventParams.clear();
                GameState.eventParams.put("Coins", "" + GameContext.games.getStepCount());
                FlurryAgent.logEvent(GameContext.game.doubleLifeEvent, GameState.eventParams);
				GameContext.screen.startRewardedVideo(4, 17, 4);
				break;
			}

			// Back, a held or latched tap, or a tap on the skip button declines. Otherwise the
			// offer stays up for another frame.
			if (!GameState.backTapped && !GameState.tapHeld && !GameState.tapLatched && !GameContext.hud.isTapIn(skipX, skipY, skipW, skipH)) {
				break;
			}

			GameState.tapHeld = false;
		    GameState.screenTapped = false;

			GameContext.sounds.playClick();
			GameContext.sounds.reset();

			if (!GameContext.runner.lastLevelOfWorld) {
				GameState.phaseState = 1;
				break;
			}

			GameState.subPhase = 0;
			GameState.phaseState = 20;
			SoundManager.pendingFlags |= (1<<11);

			break;
		}
		case 17:

			updateTicks();
			GameContext.screen.drawTopDialog();
            GameContext.hud.drawScoreHeader();
			GameContext.screen.drawBackButton();

			// A watched video pays the roll a second time, doubling the roulette coins, and shows
			// phase 18.
			if (GameScreen.adResult == 1) {

			    GameContext.games.setStepCount(GameContext.games.getStepCount() + GameContext.ads.rollCoinBonus());

			    GameState.phaseTime = System.currentTimeMillis();
                GameState.phaseState = 18;
                break;
			}

			GameContext.sounds.reset();

			if (!GameContext.runner.lastLevelOfWorld) {
                GameState.phaseState = 1;
                break;
			}

			GameState.subPhase = 0;
			GameState.phaseState = 20;
		    SoundManager.pendingFlags |= (1<<11);

			break;

		case 18: {

			updateTicks();
			GameContext.screen.drawTopDialog();
            GameContext.hud.drawScoreHeader();
			GameContext.screen.drawBackButton();

			GameContext.renderer.setTileCoordScaled(48);
			// Sizes the icon to 1210 scaled units wide: multiplying scaleW by 1210 / (scaleW /
			// scale) leaves scaleW equal to 1210 * scale.
			float iconSize = 1210f/(GameState.scaleW/GameState.scale);
			GameState.scaleW *= iconSize;
			GameState.scaleH *= iconSize;
			GameContext.renderer.addSpriteQuad(48, GameState.screenWidth/2 - GameState.scaleW/2, GameState.screenHeight/2 - GameState.scaleH/2, GameState.scaleW, GameState.scaleH, false, false);

			if (System.currentTimeMillis() > GameState.phaseTime + 2000) {
				GameContext.sounds.reset();

				if (!GameContext.runner.lastLevelOfWorld) {
	                GameState.phaseState = 1;
	                break;
				}

				GameState.subPhase = 0;
				GameState.phaseState = 20;
			    SoundManager.pendingFlags |= (1<<11);
			}

			break;
		}
		case 19:

			updateTicks();
			// pendingOutcome 1 means the continue was taken.
			if (GameScreen.pendingOutcome == 1)
			{
				GameState.inputLocked = false;
				GameState.screenTapped = false;
				GameState.tapHeld = false;

				GameContext.games.capSpeedByScore(GameState.distance);

				// After a crash, the run continues from RunnerController.lastCheckpoint through
				// phase 3, which resets the attempt. After a stun, the runner simply recovers and
				// running resumes.
				if (!GameContext.runner.stunned) {
					GameContext.sounds.reset();
					GameContext.runner.spawnAtRow(RunnerController.lastCheckpoint);
					GameContext.hud.stopTimer();
		            GameContext.entities.releaseKnocked();
		            GameState.phaseState = 3;
		            break;
				}

                GameContext.runner.stunned = false;
                GameState.subMode = 0;
                GameContext.hud.startDelay = false;
				GameContext.runner.hitGround = true;
				GameState.phaseState = 6;
				break;
			}

			// A declined or failed continue records adSkipped and goes to game over.
			adSkipped = true;

			GameState.phaseTime = System.currentTimeMillis();

			GameState.phaseState = 21;

			break;
		case 20: {
			// fade in and transition to next level
			updateTicks();
			// In subPhase 1, a new game starts 1.5 s after the tap. The phase is then set to 10,
			// unless it reads 15 after startNewGame, in which case pendingEnd is raised instead.
			if (GameState.subPhase != 0) {

				if (System.currentTimeMillis() > GameState.phaseTime + 1500) {

					GameState.alpha = 255;
					GameState.fadeOut = true;
					GameContext.menu.startNewGame(ctx, true);
                    GameState.trackRecord = 0;
                    GameState.recordCounter = 0;
					if (GameState.phaseState == 15) {
						GameState.pendingEnd = true;
					} else {
                        GameState.phaseState = 10;
					}
				}

		        GameContext.hud.drawScoreHeader();

				break;
			}

			float bannerY2 = GameContext.screen.drawTallDialog();

       		GameContext.renderer.setTileCoordScaled(190);
       		// Sizes the artwork to 1355 by 630 scaled units, using the same division trick as the
       		// reward icon.
       		GameState.scaleW *= (1355f/(GameState.scaleW/GameState.scale));
       		GameState.scaleH *= (630f/(GameState.scaleH/GameState.scale));

       		GameContext.renderer.addSpriteQuad(190, GameState.screenWidth/2 - GameState.scaleW/2, bannerY2 + GameState.scale*400, GameState.scaleW, GameState.scaleH , false, false);

       		float GSize =  GameState.scale*55;
       		float NSize =  GameState.scale*52;
       		float YSize =  GameState.scale*53;
       		float DSize =  GameState.scale*50;

			String promptText = GameContext.hud.getLocalizedText(26);
			if (GameState.stageType == 5) {
                GameContext.hud.drawTextCentered(promptText, GameState.screenWidth/2 - (promptText.length() - 2)*YSize/2,  bannerY2 + GameState.scale*525, YSize, YSize);
            }
            else {
                GameContext.hud.drawText(promptText, GameState.screenWidth / 2 - promptText.length() * GSize / 2, bannerY2 + GameState.scale * 525, GSize, GSize);
            }

			promptText = GameContext.hud.getLocalizedText(27);
			if (GameState.stageType == 2) {
                GameContext.hud.drawTextCentered(promptText, GameState.screenWidth/2 - (promptText.length() - 2)*DSize/2,  bannerY2 + GameState.scale*660, DSize, DSize);
            }
            else {
                GameContext.hud.drawText(promptText, GameState.screenWidth / 2 - promptText.length() * GSize / 2, bannerY2 + GameState.scale * 660, GSize, GSize);
            }

			promptText = GameContext.hud.getLocalizedText(28);
			if (GameState.stageType == 2) {
                GameContext.hud.drawText(promptText, GameState.screenWidth/2 - promptText.length()*DSize/2,  bannerY2 + GameState.scale*765, DSize, DSize);
            }
            else {
                GameContext.hud.drawText(promptText, GameState.screenWidth/2 - promptText.length()*GSize/2,  bannerY2 + GameState.scale*765, GSize, GSize);
            }

			promptText = GameContext.hud.getLocalizedText(29);
            if (GameState.stageType != 4 && GameState.stageType != 11 && GameState.stageType != 7 && GameState.stageType != 2) {
                GameContext.hud.drawText(promptText, GameState.screenWidth/2 - promptText.length()*GSize/2,  bannerY2 + GameState.scale*870, GSize, GSize);
            }
            else {
                GameContext.hud.drawTextCentered(promptText, GameState.screenWidth/2 - (promptText.length() - 2)*NSize/2,  bannerY2 + GameState.scale*870, NSize, NSize);
            }

       		GameContext.renderer.setTileCoordScaled(192);

       		// Reads tile 192's size to get a 230-unit icon, then switches to tile 193 at 800
       		// units. The two are placed side by side, about 30 units apart.
       		float iconSize = 230f/(GameState.scaleW/GameState.scale);
       		float size = GameState.scaleW * iconSize;
       		float size2 = GameState.scaleH * iconSize;

       		GameContext.renderer.setTileCoordScaled(193);
       		iconSize = 800f/(GameState.scaleW/GameState.scale);
       		GameState.scaleW *= iconSize;
       		GameState.scaleH *= iconSize;

       		float halfSize = size/2;
            GameContext.renderer.addSpriteQuad(193, GameState.screenWidth / 2 - GameState.scaleW / 2 - halfSize - 30 * GameState.scale / 2
                    , bannerY2 + GameState.scale * 80, GameState.scaleW, GameState.scaleH, false, false);

            GameContext.renderer.addSpriteQuad(192, GameState.screenWidth / 2 + GameState.scaleW / 2 - halfSize + 30 * GameState.scale
                    , bannerY2 + GameState.scale * 65, size, size2, false, false);

			GameContext.screen.drawBackButton();

			// Back, or a held or latched tap, moves to subPhase 1 and starts its 1.5 s timer.
			if (!GameState.backTapped && !GameState.tapHeld && !GameState.tapLatched) {
				break;
			}

			GameContext.sounds.playClick();

            GameState.subPhase = 1;
			GameState.phaseTime = System.currentTimeMillis();

			break;
		}
        case 21:

			updateTicks();
            GameContext.hud.drawScoreHeader();

			GameContext.renderer.setTileCoordScaled(171);
            GameState.scaleW *= 1.8f;
            GameState.scaleH *= 1.8f;

            GameContext.renderer.addSpriteQuad(171, (GameState.screenWidth / 2) - GameState.scaleW / 2, GameState.screenHeight / 2 - GameState.scaleH, GameState.scaleW, GameState.scaleH, false, false);

            // Debris: 20 pieces, one per odd frame. speedX runs from 2 to 9.75 and flips sign when
            // the runner is drawn right of x 800; speedY runs from 4 to 11.75.
            if (flyCount > 0 && (GameState.frameCounter & 1) == 1) {

                float speedX = (GameState.random.nextInt() & 31)/4f + 2;
                float speedY = (GameState.random.nextInt() & 31)/4f + 4;
                if (GameContext.runner.drawX > 800) {speedX = 0 - speedX;}
                GameContext.entities.spawnDebris(GameContext.runner.drawX, GameContext.track.scrollX + ((GameState.screenHeight /2 + GameState.screenHeight/4)/ GameState.scale), speedX, speedY);
                flyCount--;
            }

            // A tap after one second moves phaseTime back 10 s, which trips the 2.5 s check on
            // this same frame.
            if (System.currentTimeMillis() > GameState.phaseTime + 1000 && GameState.tapHeld) {
                GameState.tapHeld = false;
                GameState.phaseTime -= 10000;
            }

            // Ends the game: ranks, submits and syncs, records the distance and cheat tier, logs
            // the summary, then shows the rate prompt or the game-over map.
            if (System.currentTimeMillis() > GameState.phaseTime + 2500) {

                GameState.tapHeld = false;

                GameState.lastResult = GameContext.hud.rankHighScore(GameState.distance);

                GameContext.games.submitScore(GameState.distance);

                GameContext.games.syncAchievements(ctx);
                GameContext.games.setDistance(GameState.distance);
                GameContext.games.updateCheatTier();

                GameState.easyGame = false;
                // Marks an easy game when easyFlag was on and the distance stayed at 127 or less.
                // initLongHaul then keeps easyFlag on for the next game.
                if (GameState.easyFlag && GameState.distance <= 127) {
                    GameState.easyGame = true;
                }

                GameState.playCount++;

                logMiscGame(0, GameState.distance, 0, 0, 0, false, false, false, false);
                if (!GameContext.screen.checkRatePrompt()) {
	                showGameOver(ctx);
                }
            }

			break;

		case 22:

			// Saved game resume countdown

			drawLevelInfo();

			// Waits countdownSeconds, then starts the run through the ready phase 5.
			if (System.currentTimeMillis() < GameState.phaseTime + GameState.countdownSeconds * 1000) {
				break;
			}

			GameState.tapHeld = false;
			GameState.inputLocked = false;
			GameState.screenTapped = false;

            GameState.phaseTime = System.currentTimeMillis();
            GameState.phaseState = 5;

			break;

		case 23:

			drawLevelInfo();

			// Reward-step save: after the countdown, phase 17 pays the reward, because phase 3 set
			// adResult to 1.
			if (System.currentTimeMillis() < GameState.phaseTime + GameState.countdownSeconds * 1000) {
				break;
			}

			GameState.tapHeld = false;
			GameState.screenTapped = false;

			GameState.phaseTime = System.currentTimeMillis();

			GameState.phaseState = 17;

			break;

		case 24: {

            // tap tutorial
            updateTicks();
            GameContext.beginFrame();

            float bannerY = GameContext.screen.drawTopDialog();
            GameContext.renderer.setTileCoordPacked(GameContext.screen.getAvatarId());
            GameState.scaleW *= 3f;
            GameState.scaleH *= 3f;
            GameContext.renderer.addTile(GameContext.screen.getAvatarId(), (GameState.screenWidth/2) - GameState.scaleW/2, bannerY + GameState.scale*100, GameState.scaleW, GameState.scaleH, false, false);

            float size = GameState.scale*70;
            float size2 = GameState.scale*60;
            float YSize = GameState.scale*60;
            float DSize = GameState.scale*60;

            if (GameState.stageType == 2)
            {
                size = GameState.scale*70;
                size2 = GameState.scale*60;
                DSize = GameState.scale*60;
            }
            else if (GameState.stageType == 7)
            {
                size = GameState.scale*65;
                size2 = GameState.scale*45;
                DSize = GameState.scale*53;
            }
            else if (GameState.stageType == 11)
            {
                size = GameState.scale*70;
                size2 = GameState.scale*60;
                DSize = GameState.scale*56;
            }
            else if (GameState.stageType == 4)
            {
                size = GameState.scale*65;
                size2 = GameState.scale*60;
                DSize = GameState.scale*50;
            }
            else if (GameState.stageType == 5)
            {
                size = GameState.scale*70;
                size2 = GameState.scale*60;
                DSize = GameState.scale*60;
            }

            String quickStartText = GameContext.hud.getLocalizedText(78);
            GameContext.hud.drawTextCentered(quickStartText, GameState.screenWidth/2 - quickStartText.length()*size/2, bannerY + GameState.scale*400, size, size);

            String receiveText = GameContext.hud.getLocalizedText(41);
            String autoTracksText = GameContext.hud.getLocalizedText(42);

            // Centres one line made of receiveText, two glyph slots for the green reward count,
            // and autoTracksText.
            float xPos = GameState.screenWidth/2 - (receiveText.length() + autoTracksText.length() + 2)*size2/2;

            float yPos = GameState.scale*670 + bannerY;
            GameContext.hud.drawTextCentered(receiveText, xPos, yPos, size2, size2);

            GameContext.renderer.setTileCoordScaled(78);
            GameState.scaleW *= 1.2f;
            GameState.scaleH *= 1.2f;
            GameContext.hud.drawCountGreen(GameContext.games.getRewardLevel(), xPos + receiveText.length()*size2, yPos - GameState.scale*16, GameState.scaleW, GameState.scaleH);

            GameContext.hud.drawTextCentered(autoTracksText, xPos + (receiveText.length() + 2)*size2, bannerY + GameState.scale*670, size2, size2);

            quickStartText = GameContext.hud.getLocalizedText(81);
            GameContext.hud.drawTextCentered(quickStartText, GameState.screenWidth/2 - (quickStartText.length() - 2)*DSize/2, bannerY + GameState.scale*920, DSize, DSize);

            // The lower lines blink off on 4 of every 16 frames.
            if ((GameState.frameCounter & 12) != 12) {

                quickStartText = GameContext.hud.getLocalizedText(82);
                GameContext.hud.drawTextCentered(quickStartText, GameState.screenWidth / 2 - (quickStartText.length() - 0) * YSize / 2 , bannerY + GameState.scale * 1110, YSize, YSize);
                quickStartText = GameContext.hud.getLocalizedText(79);
                GameContext.hud.drawTextCentered(quickStartText, GameState.screenWidth / 2 - (quickStartText.length() - 2) * YSize / 2, bannerY + GameState.scale * 1245, YSize, YSize);
                quickStartText = GameContext.hud.getLocalizedText(80);
                GameContext.hud.drawTextCentered(quickStartText, GameState.screenWidth / 2 - (quickStartText.length() - 2) * YSize / 2, bannerY + GameState.scale * 1345, YSize, YSize);

            }

            float handX = GameState.screenWidth/2 + 160*GameState.scale;
            float yOffset = bannerY + GameState.scale*1800;

            GameContext.renderer.setTileCoordScaled(77);
            GameState.scaleW *= 2.9f;
            GameState.scaleH *= 2.9f;
            int num = spinCounter;

            // animated tapping hand
            if (num < 96) {

                // spinCounter runs from 0 to 176 in steps of 2, so a cycle is 89 frames, and the
                // hand shows while num is below 96, for 48 frames. The tap sound plays when the
                // angle reaches 0, which happens when pingPong returns 16.
                int angle = 64 - GameContext.hud.pingPong(num & 31, 0, 16)*4;
                GameContext.renderer.addRotatedTile(77, handX - GameState.scaleW / 2, yOffset - GameState.scaleH / 2, GameState.scaleW, GameState.scaleH, angle, handX + GameState.scale * 100, yOffset, false, false);
                if (angle == 0) {
                    SoundManager.pendingFlags = (1 << 19);
                    GameContext.sounds.playPendingSounds();
                }
            }

            if ((spinCounter += 2) >= 178) {spinCounter = 0;}

            num = spinCounter;
            // tapNumber is the count shown beside the hand. num 22 to 53 shows 1, 54 to 85 shows
            // 2, 86 to 111 shows 3, and nothing is shown outside that range.
            int tapNumber = (num + 10)/32;
            if (num < 112 && tapNumber != 0) {

                GameContext.renderer.setTileCoordScaled(145);
                GameState.scaleW *= 2.2f;
                GameState.scaleH *= 2.2f;

                GameContext.hud.drawCountWithLabel(tapNumber, GameState.screenWidth/2 - GameState.scale*270, yOffset - GameState.scaleH/2 + GameState.scale*70, GameState.scaleW, GameState.scaleH);
            }

            float runnerX = GameContext.runner.drawX * GameState.scale;
            float tapWidth = GameState.scale*310;
            // The tap zone is a column 310 scaled units wide, centred on the runner's drawn x. It
            // starts at (worldX - scrollX) * scale and is the full screen height tall.
            if (GameContext.hud.isTapIn(runnerX - tapWidth/2, (GameContext.runner.worldX - GameContext.track.scrollX)*GameState.scale, tapWidth, GameState.screenHeight)) {

                GameState.screenTapped = false;

                // Each of the first two taps opens a 21-frame window for the next tap and logs
                // TapTut 1, then 2. The third tap finishes the tutorial, starts countdown 1, logs
                // the reward level and returns to running.
                if (--GameState.tutorialTaps != 0) {
                    GameState.tutorialTimer = 21;

                    if (GameState.tutorialTaps < 2) {
                        SoundManager.pendingFlags = (1 << 19);
                    }
                    if (GameState.tutorialTaps == 1) {
                        GameContext.entities.showLastTapHint();
                    }

                    GameState.eventParams.clear();
                    GameState.eventParams.put("TapTut", "" + (3 - GameState.tutorialTaps));
                    FlurryAgent.logEvent("Special1", GameState.eventParams);
                }
                else {

                    GameState.tutorialTaps = 3;
                    GameState.tutorialTimer = Integer.MAX_VALUE;

                    SoundManager.pendingFlags = (1 << 19) | (1 << 11);

                    GameContext.hud.startCountdown(1);

                    GameState.tutorialDone = true;

                    GameContext.runner.updateProgress();

                    GameState.eventParams.clear();
                    GameState.eventParams.put("UsedBAPTut", "" + GameContext.games.getRewardLevel());

                    FlurryAgent.logEvent("Special1", GameState.eventParams);

                    GameState.tapHeld = false;
                    GameState.phaseState = 6;
                    GameState.inputLocked = false;
                }
            }

            // taps must follow each other quickly
            int timer = GameState.tutorialTimer;
            // If the window runs out before the next tap, the count goes back to 3 taps and the
            // timer is parked again.
            if (timer != 0 && (GameState.tutorialTimer = timer - 1) == 0) {
                GameState.tutorialTaps = 3;
                GameState.tutorialTimer = Integer.MAX_VALUE;
            }

			break;
		}
		case 25: {

			// Draw backdrop image for the track change instructions
            updateTicks();
            GameContext.beginFrame();

            GameContext.renderer.setTileCoordPacked(GameContext.screen.getAvatarId());
            GameState.scaleW *= 3.9f;
            GameState.scaleH *= 3.9f;
            GameContext.renderer.addTile(GameContext.screen.getAvatarId(), GameState.screenWidth/2 - GameState.scaleW/2, 0, GameState.scaleW, GameState.scaleH, false, false);

            if ((GameState.frameCounter & 12) != 12) {
                GameContext.renderer.setTileCoordScaled(77);
                GameState.scaleW *= 3.7f;
                GameState.scaleH *= 3.7f;

                float xPos = (GameState.screenWidth)*.85f;
                GameContext.renderer.addSpriteQuad(77, xPos - GameState.scaleW/2, (GameState.screenHeight)*.5f - GameState.scaleH/2, GameState.scaleW, GameState.scaleH, false, false);
            }

            float xOffset = 0;

            switch (GameState.stageType) {
                case 5:
                    xOffset = GameState.scale*200;
                    break;
                case 10:
                    xOffset = GameState.scale*200;
                    break;
                case 2:
                    xOffset = GameState.scale*100;
                    break;
                case 1:
                    xOffset = GameState.scale*100;
                    break;
                case 14:
                    xOffset = GameState.scale*100;
                    break;
            }

            float size3 = GameState.scale*95;

            String bannerText = GameContext.hud.getLocalizedText(84);
            drawTextBanner(bannerText,(GameState.screenWidth)*.85f - bannerText.length()*size3/2 - xOffset, (GameState.screenHeight)*.5f + GameState.scale*200,  size3 );

			// instruction text
			if (GameState.doNotTapShown && GameState.stageValues[0] < 237 && (GameState.frameCounter & 28) != 28) {

			    // These instructions show only while doNotTapShown is set and stageValues[0] is
			    // below 237. They hide on 4 of every 32 frames, when frameCounter & 28 equals 28.
			    float size = GameState.scale*75;
			    float size2 = GameState.scale*95;
			    float size4;

                if (GameState.stageType == 2) {
                    size = GameState.scale*65;
                    size4 = GameState.scale*62;
                } else if (GameState.stageType == 5) {
                    size4 = GameState.scale*70;
                } else {
                    size4 = size;
                }

                GameContext.renderer.setTileCoordScaled(203);
                // Stretches the backing tile to 1400 by 365 scaled units.
                GameState.scaleW *= (1400f / (GameState.scaleW / GameState.scale));
                GameState.scaleH *= (365f / (GameState.scaleH / GameState.scale));
                GameContext.renderer.addSpriteQuad(203, GameState.screenWidth / 2 - GameState.scaleW / 2, GameState.screenHeight * .77f, GameState.scaleW, GameState.scaleH, false, false);

			    String instructionText = GameContext.hud.getLocalizedText(85);
			    float lineY = GameState.screenHeight * .78f;
			    GameContext.hud.drawTextCentered(instructionText, GameState.screenWidth/2 - instructionText.length()*size2/2, lineY, size2, size2);
			    instructionText = GameContext.hud.getLocalizedText(86);
			    lineY = lineY + (size2 + GameState.scale*32);
			    GameContext.hud.drawTextCentered(instructionText, GameState.screenWidth/2 - (instructionText.length() - 2)*size/2, lineY, size, size);
			    instructionText = GameContext.hud.getLocalizedText(87);
			    GameContext.hud.drawTextCentered(instructionText, GameState.screenWidth / 2 - (instructionText.length() - 2) * size4 / 2, lineY + size + GameState.scale * 28, size4, size4);
			}

			if (tapCount == 0) {

				float xPos = GameContext.runner.drawX * GameState.scale;
				int height = GameState.screenHeight;

				// Tap zone: from the runner's drawn x to the right edge, across the middle half of
				// the screen height.
				if (GameContext.hud.isTapIn(xPos, height/2 - height/4, GameState.screenWidth - xPos, GameState.screenHeight/2)) {
                    GameContext.track.markHitTiles(1);

					SoundManager.pendingFlags |= (1<<4);

					GameState.screenTapped = false;
					tapCount++;
					tapTimer = 0;

				    GameState.eventParams.clear();
				    GameState.eventParams.put("ChgTrkOB1 tapped", "");
				    FlurryAgent.logEvent("Special2", GameState.eventParams);
				}
				break;
			}

			// 46 frames after the tap, running resumes with tipMode 2 and a runner cooldown of 50.
			if (++tapTimer > 45) {
				GameState.tapHeld = false;
				GameContext.runner.setPendingFlag(false);

				tipMode = 2;
                GameState.phaseState = 6;
				GameState.inputLocked = false;
				GameContext.runner.setCooldown(50);
			}

            break;
		}
		case 26: {

			// Draw backdrop image for the track change instructions
            updateTicks();
            GameContext.beginFrame();
            GameContext.renderer.setTileCoordPacked(GameContext.screen.getAvatarId());
            GameState.scaleW *= 3.9f;
            GameState.scaleH *= 3.9f;
            GameContext.renderer.addTile(GameContext.screen.getAvatarId(), GameState.screenWidth/2 - GameState.scaleW/2, 0, GameState.scaleW, GameState.scaleH, false, false);

            if ((GameState.frameCounter & 12) != 12) {
                GameContext.renderer.setTileCoordScaled(77);
                GameState.scaleW *= 3.7f;
                GameState.scaleH *= 3.7f;

                float xPos = (GameState.screenWidth)*.45f;
                GameContext.renderer.addSpriteQuad(77, xPos - GameState.scaleW/2, (GameState.screenHeight)*.5f - GameState.scaleH/2, GameState.scaleW, GameState.scaleH, false, false);
            }

            float size3 = GameState.scale*95;

            String bannerText = GameContext.hud.getLocalizedText(84);
            drawTextBanner(bannerText,(GameState.screenWidth)*.45f - bannerText.length()*size3/2, (GameState.screenHeight)*.5f + GameState.scale*200,  size3 );

            // instruction text
			if (GameState.doNotTapShown && GameState.stageValues[0] < 237 && (GameState.frameCounter & 28) != 28) {

			    float size = GameState.scale*75;
			    float size2 = GameState.scale*95;
			    float size4;

                if (GameState.stageType == 2) {
                    size = GameState.scale*65;
                    size4 = GameState.scale*62;
                } else if (GameState.stageType == 5) {
                    size4 = GameState.scale*70;
                } else {
                    size4 = size;
                }

                GameContext.renderer.setTileCoordScaled(203);
                GameState.scaleW *= (1400f / (GameState.scaleW / GameState.scale));
                GameState.scaleH *= (365f / (GameState.scaleH / GameState.scale));
                GameContext.renderer.addSpriteQuad(203, GameState.screenWidth / 2 - GameState.scaleW / 2, GameState.screenHeight * .77f, GameState.scaleW, GameState.scaleH, false, false);

			    String instructionText = GameContext.hud.getLocalizedText(85);
			    float lineY = GameState.screenHeight * .78f;
			    GameContext.hud.drawTextCentered(instructionText, GameState.screenWidth/2 - instructionText.length()*size2/2, lineY, size2, size2);
			    instructionText = GameContext.hud.getLocalizedText(86);
			    lineY = lineY + (size2 + GameState.scale*32);
			    GameContext.hud.drawTextCentered(instructionText, GameState.screenWidth/2 - (instructionText.length() - 2)*size/2, lineY, size, size);
			    instructionText = GameContext.hud.getLocalizedText(87);
			    GameContext.hud.drawTextCentered(instructionText, GameState.screenWidth / 2 - (instructionText.length() - 2) * size4 / 2, lineY + size + GameState.scale * 28, size4, size4);
			}

			if (tapCount == 0) {

				float xOffset = GameContext.runner.drawX * GameState.scale;
				int height = GameState.screenHeight;

				// Tap zone: from the left edge to the runner's drawn x, across the middle half of
				// the screen height.
				if (GameContext.hud.isTapIn(0, height/2 - height/4, xOffset, height/2)) {

                    GameContext.track.markHitTiles(0);

					SoundManager.pendingFlags |= (1<<4);

					GameState.screenTapped = false;
					tapCount++;
					tapTimer = 0;

					GameState.eventParams.clear();
					GameState.eventParams.put("ChgTrkOB2 tapped", "");
					GameState.eventParams.put("ShowedDoNotTap", "" + GameState.doNotTapShown);
					FlurryAgent.logEvent("Special2", GameState.eventParams);
                	// Cleared after it is logged, so the do-not-tap instructions stop showing once
                	// this tap is made.
                	GameState.doNotTapShown = false;
				}
				break;
			}

			if (++tapTimer > 45) {
				GameState.tapHeld = false;
				GameContext.runner.setPendingFlag(false);

				tipMode = 0;
                GameState.phaseState = 6;
				GameState.inputLocked = false;
				GameContext.runner.setCooldown(50);
			}

            break;
		}
		default:
			break;
		}
	}

	void onResume(Context ctx) {

	}

	/**
	 * Runs one track-challenge frame, switching on phaseState. 0 is game setup, 1 track setup, 2
	 * attempt setup, 3 and 4 intro and ready, 5 the timed run, 6 pause, 7 and 8 crash and continue
	 * offer, 9 the finish screen, 10 the continue outcome, 11 the saved-game countdown, and 12 to
	 * 14 the tip pages. textOffset starts at 0 each call and only the tip pages change it.
	 */
	void updateTrackChallenge(Context ctx) {
		float textOffset = 0;

		switch (GameState.phaseState) {
		case 0:
			GameState.busy = true;
			introPending = true;
			// A saved game keeps its track in levelInWorld. A new game copies trackIndex there,
			// then takes worldIndex from getDifficultyIndex.
			if (GameState.savedGame) {
				GameState.trackIndex = GameState.levelInWorld;
			} else {
				GameState.levelInWorld = GameState.trackIndex;
				GameState.worldIndex = getDifficultyIndex();
				GameState.offsetX = 0;
				GameState.offsetY = 0;
			}
			if (!GameState.skipLog) {
				logGameStarted(1, GameContext.runner.mode, 0, GameState.trackIndex);
			}
			GameContext.hud.resetRenderTimers();
			GameState.phaseState = 1;
			// fall through
		case 1:
			// The texture index is trackIndex & 3, always 0 to 3.
			GameContext.renderer.loadLevelTexture(GameState.trackIndex & 3);
			resetStageState();
			GameContext.resetLevelState();
			needsReset = true;
			GameState.phaseState = 2;
			// fall through
		case 2:
			GameContext.track.resetView();
			resetRun();
			GameState.trackRecord = 0;
			GameContext.runner.markInactive();
			GameState.phaseTime = System.currentTimeMillis();
			GameContext.sounds.reset();
			GameState.inputLocked = false;
			GameState.trackFrame = false;
			updateTicks();
			if (needsReset) {
				GameContext.games.resetPercent(GameContext.runner.progressPercent);
				needsReset = false;
			}
			// A saved game acts like a taken continue. Phase 10 sees pendingOutcome 1, respawns at
			// the saved checkpoint and goes to the countdown in 11. Phase 11 returns here with
			// savedGame and introPending cleared, which leads to phase 4.
			if (GameState.savedGame) {
				RunnerController.respawnType = RunnerController.savedRespawnType;
				GameScreen.pendingOutcome = 1;
				GameState.phaseState = 10;
			} else if (introPending) {
				GameState.phaseState = 3;
			} else {
				GameState.phaseState = 4;
			}
			break;
		case 3:
			updateTicks();
			GameState.inputLocked = true;
			GameContext.beginFrame();
			GameContext.hud.drawScoreHeader();
			GameContext.renderer.setTileCoordScaled(169);
			GameState.scaleW *= 1.6f;
			GameState.scaleH *= 1.6f;
			GameContext.renderer.addSpriteQuad(169, GameState.screenWidth/2 - GameState.scaleW/2, (GameState.screenHeight/2) - GameState.scaleH - GameState.scaleH*0.7f, GameState.scaleW, GameState.scaleH, false, false);
			GameContext.renderer.setTileCoordScaled(170);
			GameState.scaleW *= 1.6f;
			GameState.scaleH *= 1.6f;
			GameContext.renderer.addSpriteQuad(170, GameState.screenWidth/2 - GameState.scaleW/2, GameState.screenHeight/2 - GameState.scaleH/4, GameState.scaleW, GameState.scaleH, false, false);
			if (GameState.tapHeld) {
				GameState.tapHeld = false;
				if (GameContext.runner.isTimedOut()) {
					menuFrames = 0;
					GameState.returnPhase = 3;
					GameState.pauseStart = System.currentTimeMillis();
					GameState.phaseState = 6;
					break;
				}
			}
			if (System.currentTimeMillis() > GameState.phaseTime + 1000) {
				GameState.phaseTime = System.currentTimeMillis();
				GameState.phaseState = 4;
			}
			break;
		case 4:
			updateTicks();
			GameState.inputLocked = true;
			GameContext.beginFrame();
			GameContext.games.updateStats();
			GameContext.hud.drawScoreHeader();
			GameContext.renderer.setTileCoordScaled(178);
			GameState.scaleW *= 1.8f;
			GameState.scaleH *= 1.8f;
			GameContext.renderer.addSpriteQuad(178, GameState.screenWidth/2 - GameState.scaleW/2, GameState.screenHeight/2 - GameState.scaleH, GameState.scaleW, GameState.scaleH, false, false);
			if (GameState.tapHeld) {
				GameState.tapHeld = false;
				if (GameContext.runner.isTimedOut()) {
					menuFrames = 0;
					GameState.returnPhase = 4;
					GameState.pauseStart = System.currentTimeMillis();
					GameState.phaseState = 6;
					break;
				}
			}
			// handleLeftLanding runs every frame from 625 ms until the run starts at 1250 ms.
			if (System.currentTimeMillis() > GameState.phaseTime + 625 && GameState.allowCheckpoint) {
				GameContext.runner.handleLeftLanding();
			}
			if (System.currentTimeMillis() > GameState.phaseTime + 1250) {
				GameState.savedGame = false;
				GameState.inputLocked = false;
				introPending = false;
				GameState.phaseState = 5;
			}
			break;
		case 5: {
			// trackFrame is true only during this frame's world update.
			GameState.trackFrame = true;
			updateTicks();
			GameState.trackFrame = false;
			GameContext.games.updateStats();
			GameState.gamePaused = false;
			drawTrackBanner();
			if (tipMode == 1) {
				// Tip threshold in percent: 4.8 on track 0, 3.6 on tracks 1 to 7, and 4.0 on any
				// other track.
				float tipPercent = 3.6f;
				switch (GameState.trackIndex) {
					case 0:
						tipPercent = 4.8f;
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						break;
					default:
						tipPercent = 4.0f;
						break;
				}
				if (GameContext.runner.progressPercent >= tipPercent) {
					GameState.eventParams.clear();
					GameState.eventParams.put("TcOB1", "");
					FlurryAgent.logEvent("Special2", GameState.eventParams);
					GameState.inputLocked = true;
					GameContext.runner.setPendingFlag(true);
					tapCount = 0;
					tapSubState = 0;
					tapTimer = 0;
					GameContext.hud.resetTrackTip();
					GameState.phaseState = 12;
				}
			}
			if (GameContext.runner.onGround) {
				// (int)(velocityY * 4) equals 80 for velocityY from 20 up to 20.25. specialPending
				// then counts toward the tip streak in initTrackChallenge.
				currentSpeed = (int) (GameContext.runner.velocityY * 4.0f);
				GameState.specialPending = currentSpeed == 80;
				// hitObstacle picks which death event is logged. Both paths go to phase 7.
				if (!GameContext.runner.hitObstacle) {
					logObjectDeath(1, 0, 0, GameState.trackIndex);
					GameState.phaseState = 7;
					break;
				}
				logTrackObstacleDeath(GameState.trackIndex);
				GameState.phaseState = 7;
				break;
			}
			if (GameContext.runner.progressPercent >= 100) {
				GameContext.hud.finishTrack();
				// A time refused as too fast for this train and track (acceptsFinishTime) is set to
				// 1:15, slower than any best, before the record test and save.
				if (!GameContext.games.acceptsFinishTime(GameContext.runner.mode, GameState.trackIndex)) {
					GameState.timerMinutes = 1;
					GameState.timerSeconds = 15;
				}
				if (GameContext.hud.isNewTrackRecord(GameState.trackIndex)) {
					GameState.trackRecord = 1;
					GameState.lastResult = GameState.trackIndex;
				}
				// The time is saved in milliseconds, after any 1:15 substitution.
				GameContext.games.saveTrackTime(GameState.trackIndex, GameContext.hud.toMillis(GameState.timerMinutes, GameState.timerSeconds, GameState.timerFraction));
				GameContext.games.syncAchievements(ctx);
				GameContext.runner.boosted = true;
				GameState.subPhase = 0;
				GameState.phaseTime = System.currentTimeMillis();
				GameState.phaseState = 9;
				break;
			}
			checkPause(5, 6);
			break;
		}
		case 6: {
			GameContext.beginFrame();
			int result = runPauseMenu(ctx);
			if (result == 1) {
				// Every even exit count clears fadeOut before the new game: exit 1 keeps it and
				// exit 2 clears it.
				if ((++retryCount & 1) == 0) {
					GameState.fadeOut = false;
				}
				GameContext.menu.startNewGame(ctx, false);
				GameState.trackRecord = 0;
				// If phaseState reads 15 after startNewGame, pendingEnd is raised instead of
				// setting phase 10.
				if (GameState.phaseState == 15) {
					GameState.pendingEnd = true;
				} else {
					GameState.phaseState = 10;
				}
				GameState.specialPending = false;
				break;
			}
			if (result == 2) {
				// Adds the paused time to phaseTime so the phase timers resume where they stopped.
				GameState.phaseTime += System.currentTimeMillis() - GameState.pauseStart;
				GameState.phaseState = GameState.returnPhase;
			}
			break;
		}
		case 7:
			updateTicks();
			if (GameContext.runner.velocityY <= 0.5f) {
				GameState.phaseTime = System.currentTimeMillis();
				GameState.phaseState = 8;
			}
			break;
		case 8:
			updateTicks();
			if (System.currentTimeMillis() > GameState.phaseTime + 1000) {
				GameState.tapHeld = false;
			}
			GameState.screenTapped = false;
			if (!GameContext.screen.canContinue()) {
				// trackRecord is kept across startNewGame and restored after it.
				int record = GameState.trackRecord;
				if ((++retryCount & 1) == 0) {
					GameState.fadeOut = false;
				}
				GameContext.menu.startNewGame(ctx, false);
				GameState.trackRecord = record;
				GameState.recordCounter = 0;
				logMiscGame(1, 0, GameState.timerMinutes, GameState.timerSeconds, GameState.timerFraction, false, false, false, false);
				if (GameState.phaseState == 15) {
					GameState.pendingEnd = true;
					break;
				}
				GameState.phaseState = 10;
				break;
			}
			// The continue offer is shown from here. Phase 10 reads GameScreen.pendingOutcome.
			GameContext.screen.showContinueOffer(5, 10, 3);
			break;
		case 9: {
			updateTicks();
			// While velocityY is above 1 the timer restarts, so the finish screen waits for the
			// runner to slow down.
			if (GameContext.runner.velocityY > 1.0f) {
				GameState.phaseTime = System.currentTimeMillis();
				break;
			}
			if (GameState.subPhase == 0) {
				GameState.subPhase = 1;
			}
			GameState.trackCompleted = true;
			int extraDelay;
			// A new record shows tiles 176 and 177. Otherwise a banner with texts 100 and 98 is
			// shown and stays up 1 s longer.
			if (GameState.trackRecord != 0) {
				GameContext.renderer.setTileCoordScaled(176);
				GameState.scaleW *= 1.8f;
				GameState.scaleH *= 1.8f;
				GameContext.renderer.addSpriteQuad(176, GameState.screenWidth/2 - GameState.scaleW/2, (GameState.screenHeight/2) - GameState.scaleH - GameState.scaleH/2f, GameState.scaleW, GameState.scaleH, false, false);
				GameContext.renderer.setTileCoordScaled(177);
				GameState.scaleW *= 1.8f;
				GameState.scaleH *= 1.8f;
				GameContext.renderer.addSpriteQuad(177, GameState.screenWidth/2 - GameState.scaleW/2, GameState.screenHeight/2 - GameState.scaleH/4, GameState.scaleW, GameState.scaleH, false, false);
				GameState.fadeOut = false;
				extraDelay = 0;
			} else {
				float bannerY = GameState.screenHeight * 0.5f - 300 * GameState.scale;
				GameContext.screen.drawWideBanner(bannerY, 1550, GameState.scale * 520);
				float size = GameState.scale * 75;
				float offset = -size;
				if (GameState.stageType == 2) {
					size = GameState.scale * 57;
					offset = -size;
				} else if (GameState.stageType == 7) {
					size = GameState.scale * 61;
					offset = -size;
				} else if (GameState.stageType == 11) {
					size = GameState.scale * 61;
					offset = -size;
				} else if (GameState.stageType == 4) {
					size = GameState.scale * 68;
					offset = -size;
				} else if (GameState.stageType == 5) {
					size = GameState.scale * 64;
					offset = -size;
				}
				String finishText = GameContext.hud.getLocalizedText(100);
				float halfSize = size / 2;
				GameContext.hud.drawTextCentered(finishText, GameState.screenWidth/2 - finishText.length()*size/2 - offset, GameState.scale*190 + bannerY - halfSize, size, size);
				String tipText = GameContext.hud.getLocalizedText(98);
				GameContext.hud.drawTextCentered(tipText, GameState.screenWidth/2 - tipText.length()*size/2 - offset, bannerY + GameState.scale*340 - halfSize, size, size);
				extraDelay = 1000;
			}
			// A tap after one second back-dates phaseTime by 10 s, so the exit check below passes
			// at once.
			if (System.currentTimeMillis() > GameState.phaseTime + 1000 && GameState.tapHeld) {
				GameState.tapHeld = false;
				GameState.phaseTime -= 10000;
			}
			// Ends 2 s after the finish with a record, or 3 s after it without one, and logs the
			// completed track.
			if (System.currentTimeMillis() > GameState.phaseTime + 2000 + extraDelay) {
				logMiscGame(1, 0, GameState.timerMinutes, GameState.timerSeconds, GameState.timerFraction, GameState.trackRecord != 0, false, false, true);
				GameState.tapHeld = false;
				int record = GameState.trackRecord;
				if ((++retryCount & 1) == 0) {
					GameState.fadeOut = false;
				}
				GameContext.menu.startNewGame(ctx, false);
				GameState.trackRecord = record;
				GameState.recordCounter = 0;
				if (GameState.phaseState == 15) {
					GameState.pendingEnd = true;
					break;
				}
				GameState.phaseState = 10;
			}
			break;
		}
		case 10: {
			if (!GameState.savedGame) {
				updateTicks();
			}
			if (GameScreen.pendingOutcome == 1) {
				GameState.inputLocked = false;
				GameState.screenTapped = false;
				GameState.tapHeld = false;
				int trackTime = GameContext.hud.toMillis(GameState.timerMinutes, GameState.timerSeconds, GameState.timerFraction);
				// A continue adjusts the clock before it is restored: 3610 ms off for respawn type
				// 0 and 2270 ms otherwise. Example: 65,000 ms at type 0 becomes 61,390.
				if (RunnerController.respawnType == 0) {
					trackTime -= 3610;
				} else {
					trackTime -= 2270;
				}
				GameContext.hud.setTrackTime(trackTime);
				GameContext.sounds.reset();
				GameContext.runner.spawnAtRow(RunnerController.lastCheckpoint);
				GameContext.hud.stopTimer();
				// A saved game goes through the countdown in 11. A normal continue restarts the
				// attempt at phase 2.
				if (GameState.savedGame) {
					GameState.phaseState = 11;
					break;
				}
				GameState.phaseState = 2;
				break;
			}
			int record = GameState.trackRecord;
			if ((++retryCount & 1) == 0) {
				GameState.fadeOut = false;
			}
			GameContext.menu.startNewGame(ctx, false);
			GameState.trackRecord = record;
			GameState.recordCounter = 0;
			logMiscGame(1, 0, GameState.timerMinutes, GameState.timerSeconds, GameState.timerFraction, false, false, false, false);
			if (GameState.phaseState == 15) {
				GameState.pendingEnd = true;
				break;
			}
			GameState.phaseState = 10;
			break;
		}
		case 11:
			drawLevelInfo();
			if (System.currentTimeMillis() < GameState.phaseTime + GameState.countdownSeconds * 1000) {
				break;
			}
			GameState.tapHeld = false;
			GameState.inputLocked = false;
			GameState.screenTapped = false;
			GameState.phaseTime = System.currentTimeMillis();
			GameState.savedGame = false;
			introPending = false;
			GameState.phaseState = 2;
			break;
		case 12: {
			// track change tip, first page
			updateTicks();
			GameContext.beginFrame();
			GameContext.renderer.setTileCoordPacked(GameContext.screen.getAvatarId());
			GameState.scaleW *= 3.9f;
			GameState.scaleH *= 3.9f;
			GameContext.renderer.addTile(GameContext.screen.getAvatarId(), GameState.screenWidth/2 - GameState.scaleW/2, 0, GameState.scaleW, GameState.scaleH, false, false);
			GameContext.renderer.setTileCoordScaled(254);
			float backW = GameState.scaleW * 2.1f;
			float backH = GameState.scaleH * 2.1f;
			float backX = GameState.screenWidth - backW;
			GameContext.renderer.addSpriteQuad(254, backX, 0, backW, backH, true, false);
			// backTapped is recomputed every frame from the back-button box.
			GameState.backTapped = GameContext.hud.isTapIn(backX, 0, backW, backH);
			// tapTimer runs from 10 to 62, then wraps to 10 and flips the side. Starting from 0,
			// the first pass is longer.
			if (++tapTimer >= 63) {
				tapTimer = 10;
				sideIsLeft ^= true;
			}
			GameContext.renderer.setTileCoordScaled(77);
			GameState.scaleW *= 3.7f;
			GameState.scaleH *= 3.7f;
			// step is tapTimer clamped to 20..40, so the hand rises from 1000 to 2000 scaled units
			// above its base, then rests. Example: tapTimer 30 puts it 1500 units up.
			int step = tapTimer;
			if (step <= 20) {
				step = 20;
			} else if (step >= 40) {
				step = 40;
			}
			if (sideIsLeft) {
				GameContext.renderer.addSpriteQuad(77, GameState.screenWidth * 0.25f - GameState.scaleW/2, GameState.screenHeight * 0.85f - GameState.scaleH/2 - step * 50 * GameState.scale, GameState.scaleW, GameState.scaleH, false, false);
				// The lane sound only plays when markHitTiles returns true.
				if (GameContext.track.markHitTiles(0)) {
					SoundManager.pendingFlags |= (1<<4);
				}
			} else {
				GameContext.renderer.addSpriteQuad(77, GameState.screenWidth * 0.85f - GameState.scaleW/2, GameState.screenHeight * 0.85f - GameState.scaleH/2 - step * 50 * GameState.scale, GameState.scaleW, GameState.scaleH, false, false);
				if (GameContext.track.markHitTiles(1)) {
					SoundManager.pendingFlags |= (1<<4);
				}
			}
			GameContext.screen.drawWideBanner(GameState.screenHeight * 0.5f + 300 * GameState.scale - 100 * GameState.scale, 1550, GameState.scale * 550);
			float size = 80 * GameState.scale;
			float size2 = GameState.scale * 80;
			if (GameState.stageType == 2) {
				size = 56 * GameState.scale;
				size2 = GameState.scale * 67;
			} else if (GameState.stageType == 7) {
				size = GameState.scale * 64;
				size2 = GameState.scale * 70;
				textOffset = -size;
			} else if (GameState.stageType == 11) {
				size = GameState.scale * 52;
				size2 = GameState.scale * 65;
				textOffset = -size;
			} else if (GameState.stageType == 4) {
				size = GameState.scale * 52;
				size2 = GameState.scale * 65;
				textOffset = -size;
			} else if (GameState.stageType == 5) {
				size = GameState.scale * 58;
				size2 = GameState.scale * 70;
				textOffset = -size;
			}
			String tipText = GameContext.hud.getLocalizedText(90);
			GameContext.hud.drawTextCentered(tipText, GameState.screenWidth/2 - tipText.length()*size/2 - textOffset, GameState.screenHeight * 0.5f + GameState.scale*354 - size/2, size, size);
			tipText = GameContext.hud.getLocalizedText(92);
			GameContext.hud.drawTextCentered(tipText, GameState.screenWidth/2 - tipText.length()*size2/2 - textOffset, GameState.screenHeight * 0.5f + GameState.scale*594 - size2/2, size2, size2);
			if (!GameState.backTapped && !GameState.tapHeld) {
				break;
			}
			GameState.tapHeld = false;
			GameState.screenTapped = false;
			GameState.phaseState = 13;
			GameContext.sounds.reset();
			GameState.eventParams.clear();
			GameState.eventParams.put("TcOB1Tapped1", "");
			FlurryAgent.logEvent("Special2", GameState.eventParams);
			break;
		}
		case 13: {
			// track change tip, second page
			updateTicks();
			GameContext.beginFrame();
			GameContext.renderer.setTileCoordPacked(GameContext.screen.getAvatarId());
			GameState.scaleW *= 3.9f;
			GameState.scaleH *= 3.9f;
			GameContext.renderer.addTile(GameContext.screen.getAvatarId(), GameState.screenWidth/2 - GameState.scaleW/2, 0, GameState.scaleW, GameState.scaleH, false, false);
			GameContext.renderer.setTileCoordScaled(254);
			float backW = GameState.scaleW * 2.1f;
			float backH = GameState.scaleH * 2.1f;
			float backX = GameState.screenWidth - backW;
			GameContext.renderer.addSpriteQuad(254, backX, 0, backW, backH, true, false);
			GameState.backTapped = GameContext.hud.isTapIn(backX, 0, backW, backH);
			if (++tapTimer >= 63) {
				tapTimer = 10;
				sideIsLeft ^= true;
			}
			GameContext.renderer.setTileCoordScaled(77);
			GameState.scaleW *= 3.7f;
			GameState.scaleH *= 3.7f;
			int step = tapTimer;
			if (step <= 20) {
				step = 20;
			} else if (step >= 40) {
				step = 40;
			}
			if (sideIsLeft) {
				// Page 2 uses 63 - step, so the hand moves downward: 2150 units above its base at
				// step 20 and 1150 at step 40.
				GameContext.renderer.addSpriteQuad(77, GameState.screenWidth * 0.25f - GameState.scaleW/2, GameState.screenHeight * 0.95f - GameState.scaleH/2 - (63 - step) * 50 * GameState.scale, GameState.scaleW, GameState.scaleH, false, false);
				if (GameContext.track.markHitTiles(0)) {
					SoundManager.pendingFlags |= (1<<4);
				}
			} else {
				GameContext.renderer.addSpriteQuad(77, GameState.screenWidth * 0.85f - GameState.scaleW/2, GameState.screenHeight * 0.95f - GameState.scaleH/2 - (63 - step) * 50 * GameState.scale, GameState.scaleW, GameState.scaleH, false, false);
				if (GameContext.track.markHitTiles(1)) {
					SoundManager.pendingFlags |= (1<<4);
				}
			}
			GameContext.screen.drawWideBanner(GameState.screenHeight * 0.5f + 500 * GameState.scale - 100 * GameState.scale, 1550, GameState.scale * 550);
			float size = GameState.scale * 70;
			float size2 = GameState.scale * 70;
			if (GameState.stageType == 2) {
				size = 54 * GameState.scale;
				size2 = GameState.scale * 67;
			} else if (GameState.stageType == 7) {
				size = GameState.scale * 70;
				size2 = GameState.scale * 70;
			} else if (GameState.stageType == 11) {
				size = GameState.scale * 50;
				size2 = GameState.scale * 60;
				textOffset = -size2 / 2;
			} else if (GameState.stageType == 4) {
				size = GameState.scale * 50;
				size2 = GameState.scale * 60;
				textOffset = -size2 / 2;
			} else if (GameState.stageType == 5) {
				size = GameState.scale * 54;
				size2 = GameState.scale * 63;
				textOffset = -size2 / 2;
			}
			String tipText = GameContext.hud.getLocalizedText(91);
			GameContext.hud.drawTextCentered(tipText, GameState.screenWidth/2 - tipText.length()*size/2 - textOffset, GameState.screenHeight * 0.5f + GameState.scale*547 - size/2, size, size);
			tipText = GameContext.hud.getLocalizedText(92);
			GameContext.hud.drawTextCentered(tipText, GameState.screenWidth/2 - tipText.length()*size2/2 - textOffset, GameState.screenHeight * 0.5f + GameState.scale*787 - size2/2, size2, size2);
			if (!GameState.backTapped && !GameState.tapHeld) {
				break;
			}
			GameState.tapHeld = false;
			GameState.screenTapped = false;
			GameState.phaseState = 14;
			GameContext.sounds.reset();
			GameState.eventParams.clear();
			GameState.eventParams.put("TcOB1Tapped2", "");
			FlurryAgent.logEvent("Special2", GameState.eventParams);
			break;
		}
		case 14: {
			// track change tip, last page
			updateTicks();
			GameContext.beginFrame();
			GameContext.renderer.setTileCoordPacked(GameContext.screen.getAvatarId());
			GameState.scaleW *= 3.9f;
			GameState.scaleH *= 3.9f;
			GameContext.renderer.addTile(GameContext.screen.getAvatarId(), GameState.screenWidth/2 - GameState.scaleW/2, 0, GameState.scaleW, GameState.scaleH, false, false);
			GameContext.renderer.setTileCoordScaled(254);
			float backW = GameState.scaleW * 2.1f;
			float backH = GameState.scaleH * 2.1f;
			float backX = GameState.screenWidth - backW;
			GameContext.renderer.addSpriteQuad(254, backX, 0, backW, backH, true, false);
			GameState.backTapped = GameContext.hud.isTapIn(backX, 0, backW, backH);
			GameContext.screen.drawWideBanner(GameState.screenHeight * 0.3f, 1550, GameState.scale * 1050);
			float size = GameState.scale * 70;
			float size2 = GameState.scale * 70;
			if (GameState.stageType == 2) {
				size = GameState.scale * 70;
				size2 = GameState.scale * 70;
			} else if (GameState.stageType == 7) {
				size = GameState.scale * 70;
				size2 = GameState.scale * 65;
				textOffset = -size2;
			} else if (GameState.stageType == 11) {
				size = GameState.scale * 63;
				size2 = GameState.scale * 58;
				textOffset = -size2;
			} else if (GameState.stageType == 4) {
				size = GameState.scale * 65;
				size2 = GameState.scale * 61;
				textOffset = -size2;
			} else if (GameState.stageType == 5) {
				size = GameState.scale * 67;
				size2 = GameState.scale * 63;
				textOffset = -size2;
			}
			float halfSize = size / 2;
			float halfSize2 = size2 / 2;
			String tipText = GameContext.hud.getLocalizedText(93);
			GameContext.hud.drawTextCentered(tipText, GameState.screenWidth/2 - tipText.length()*size/2 - textOffset, GameState.screenHeight * 0.3f + GameState.scale*177 - halfSize, size, size);
			tipText = GameContext.hud.getLocalizedText(94);
			GameContext.hud.drawTextCentered(tipText, GameState.screenWidth/2 - tipText.length()*size2/2 - textOffset, GameState.screenHeight * 0.3f + GameState.scale*327 - halfSize2, size2, size2);
			tipText = GameContext.hud.getLocalizedText(95);
			GameContext.hud.drawTextCentered(tipText, GameState.screenWidth/2 - tipText.length()*size/2 - textOffset, GameState.screenHeight * 0.3f + GameState.scale*527 - halfSize, size, size);
			tipText = GameContext.hud.getLocalizedText(96);
			GameContext.hud.drawTextCentered(tipText, GameState.screenWidth/2 - tipText.length()*size2/2 - textOffset, GameState.screenHeight * 0.3f + GameState.scale*677 - halfSize2, size2, size2);
			int iconIndex;
			// altTapIcon picks between tiles 237 and 238 for the tap icon.
			if (GameState.altTapIcon) {
				iconIndex = 237;
			} else {
				iconIndex = 238;
			}
			GameContext.renderer.setTileCoordScaled(iconIndex);
			GameState.scaleW *= 2.0f;
			GameState.scaleH *= 2.0f;
			GameContext.renderer.addSpriteQuad(iconIndex, GameState.screenWidth/2 - GameState.scaleW/2, GameState.screenHeight * 0.3f + GameState.scale*710, GameState.scaleW, GameState.scaleH, false, false);
			GameContext.renderer.setTileCoordScaled(219);
			GameState.scaleW *= 1.3f;
			GameState.scaleH *= 1.3f;
			// The marker under the icon blinks off when frameCounter & 24 is 24, on 8 of every 32
			// frames.
			if ((GameState.frameCounter & 24) != 24) {
				GameContext.renderer.addSpriteQuad(219, GameState.screenWidth/2 - GameState.scaleW/2, GameState.screenHeight * 0.3f + 710 * GameState.scale + GameState.scale * 64, GameState.scaleW, GameState.scaleH, false, false);
			}
			float rightSize = GameState.scale * 85;
			if (GameState.stageType == 2) {
				rightSize = GameState.scale * 75;
			} else if (GameState.stageType == 7) {
				rightSize = GameState.scale * 75;
			} else if (GameState.stageType == 11) {
				rightSize = GameState.scale * 52;
			} else if (GameState.stageType == 4) {
				rightSize = GameState.scale * 54;
			} else if (GameState.stageType == 5) {
				rightSize = GameState.scale * 73;
			}
			String rightText = GameContext.hud.getLocalizedText(97);
			// The side labels show together during alternate 8-frame spans.
			if ((GameState.frameCounter & 8) == 8) {
				GameContext.hud.drawTextCentered(rightText, GameState.screenWidth - (rightText.length() * rightSize + 1.0f), GameState.screenHeight - GameState.scale*200 - rightSize/2, rightSize, rightSize);
			}
			float leftSize = GameState.scale * 85;
			if (GameState.stageType == 2) {
				leftSize = GameState.scale * 75;
			} else if (GameState.stageType == 7) {
				leftSize = GameState.scale * 73;
			} else if (GameState.stageType == 11) {
				leftSize = GameState.scale * 52;
			} else if (GameState.stageType == 4) {
				leftSize = GameState.scale * 54;
			} else if (GameState.stageType == 5) {
				leftSize = GameState.scale * 73;
			}
			String leftText = GameContext.hud.getLocalizedText(18);
			if ((GameState.frameCounter & 8) == 8) {
				GameContext.hud.drawTextCentered(leftText, 0, GameState.screenHeight - GameState.scale*200 - leftSize/2, leftSize, leftSize);
			}
			if (!GameState.backTapped && !GameState.tapHeld) {
				break;
			}
			GameState.tapHeld = false;
			GameState.screenTapped = false;
			// Leaving the last page clears the tip, resumes the run and marks lane 1 for tracks 0
			// to 3 and 6, lane 0 for all others.
			GameContext.runner.setPendingFlag(false);
			tipMode = 0;
			GameState.phaseState = 5;
			GameState.inputLocked = false;
			GameContext.sounds.reset();
			GameContext.runner.resumeRun();
			GameState.eventParams.clear();
			GameState.eventParams.put("TcOB1Tapped3", "");
			FlurryAgent.logEvent("Special2", GameState.eventParams);
			int lane;
			switch (GameState.trackIndex) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 6:
					lane = 1;
					break;
				default:
					lane = 0;
					break;
			}
			GameContext.track.markHitTiles(lane);
			break;
		}
		default:
			break;
		}
	}
	void updateGameOver(Context ctx) { }
	void updateResults(Context ctx) { }

	/**
	 * Plays queued sounds and refreshes the stage without stepping the runner or entities.
	 * drawSavedGameInfo uses it as its frame tick.
	 */
	void tickLevelTimer() {
		GameContext.sounds.playPendingSounds();
		GameContext.track.resetStage();
		GameContext.track.loadStage();
	}

	/**
	 * Chooses the options for the next long-haul game and arms phase 0 in start mode 4. A platform
	 * booster start skips the bonus-round, checkpoint and streak choices. The easy-game choice
	 * runs in every case.
	 */
	void initLongHaul(boolean isPlatBooster) {

		bonusRound = false;
		tipMode = 0;
		checkpointEnabled = false;
		GameState.noCheckpoint = false;

		if (!isPlatBooster)
		{
			GameState.sessionRuns++;
			// A bonus round needs introMode 0 and stageValues[0] above 237, and falls on lhGames
			// 15 or any multiple of 30 from 30. For example, 60 qualifies and 45 does not.
			if (GameState.introMode == 0 && GameState.lhGames == 15 && GameState.stageValues[0] > 237)
            {
                bonusRound = true;
            }
            else if (GameState.introMode == 0) {
                if ((GameState.lhGames >= 30) && (GameState.lhGames % 30 == 0) && (GameState.stageValues[0] > 237)) {
                    bonusRound = true;
                }
            }

			// In mode 0 without a bonus round, the first match wins. A forced level gets tip mode
			// 1 and a stage chosen by play history. Otherwise the checkpoint is turned on after a
			// crash near it last game, for stage values below 200, or on the first run of the
			// session. With none of these, checkpointEnabled stays false.
			if (!bonusRound && GameContext.runner.mode == 0) {

				if (GameState.forceLevel) {
					GameState.forceLevel = false;

					tipMode = 1;

					if (GameState.lhGames >= 2) {
						// From the third game on, a forced level also sets noCheckpoint.
						GameState.noCheckpoint = true;
					}

					checkpointEnabled = true;
					if (GameState.lhGames < 1) {
						checkpointStage = getSafeStage();
					} else if (GameState.stageValues[0] >= 200) {
                        checkpointStage = getLowStage();
                    }
				    else {
                        checkpointStage = computeStageLimit();
                    }

				} else if (diedNearCheckpoint) {
					checkpointEnabled = true;
					checkpointStage = getSafeStage();
				} else if (GameState.stageValues[0] < 200) {
			        checkpointEnabled = true;
                    checkpointStage = getSafeStage();
                } else if (GameState.sessionRuns == 1) {
                    checkpointEnabled = true;
                    checkpointStage = getMidStage();
                }
			}

			diedNearCheckpoint = false;

			GameState.streakStatus = false;

			// streakStatus needs a streakLevel of 2, or of 1 when stageValues[0] is below 200.
			int streakRequired = 2;
			if (GameState.stageValues[0] < 200) {streakRequired = 1;}

			if (GameState.streakLevel >= streakRequired) {
				GameState.streakStatus = true;
			}
		}

		GameState.easyFlag = false;

		// easyFlag: below 200 it falls on every game number divisible by 7 from 14; from 200 to
		// 299 it starts at 21. lhGames + 1 is the number the coming game gets, so lhGames 13 makes
		// game 14 an easy game.
		if (GameState.stageValues[0] < 200) {

		    if ((GameState.lhGames + 1) >= 14 && ((GameState.lhGames + 1)%7) == 0) {
		        GameState.easyFlag = true;
		    }

	    }

        if ((GameState.stageValues[0] >= 200) && (GameState.stageValues[0] < 300))
        {

            if ((GameState.lhGames + 1) >= 21 && ((GameState.lhGames + 1)%7) == 0)
            {
                GameState.easyFlag = true;
            }

        }

		if (GameState.easyGame) {
			GameState.easyFlag = true;
		}

        GameState.fadeOut = true;

        GameState.startMode = 4;
        GameState.phaseState = 0;

		GameState.subPhase = 0;

	}

	/**
	 * Arms the track challenge at phase 0 in start mode 5 and decides whether the tip shows. It
	 * always shows on the first challenge ever. Otherwise it shows on the fourth start in a row
	 * after a run that ended with specialPending set, and any start without that flag resets the
	 * streak.
	 */
	void initTrackChallenge() {

		isFirstWorld = GameContext.runner.mode == 0;
		tipMode = 0;

		if (GameState.challengePlays == 0) {
			tipMode = 1;
		} else if (GameState.specialPending) {

			// tcStreak counts 0, 1, 2 up to 3. At 3 the tip shows and the count restarts from 0.
			if (GameState.tcStreak >= 3) {
				tipMode = 1;
				GameState.tcStreak = 0;
			} else {
				GameState.tcStreak++;
			}

        }
        else {GameState.tcStreak = 0;}

        GameState.fadeOut = true;

        GameState.startMode = 5;
        GameState.phaseState = 0;

		GameState.subPhase = 0;

	}

	/**
	 * Steps the world once, then draws one frame. With doubleStep it steps twice, and the second
	 * step runs with extraStep set after an extra frameCounter tick. Every phase that shows the
	 * live scene calls this first.
	 */
	void updateTicks() {

		updateWorldTick();

		if (doubleStep) {

			GameState.frameCounter++;

			GameState.extraStep = true;
			updateWorldTick();
			GameState.extraStep = false;

		}

		draw();
	}

	/**
	 * Draws the same dialog as drawLevelInfo, but refreshes the stage through tickLevelTimer
	 * instead of a full tick and always shows tip text 6.
	 */
	void drawSavedGameInfo() {
		tickLevelTimer();
		float bannerY = GameContext.screen.drawTopDialog();
		GameContext.hud.drawScoreHeader();
		float scaleWidth = GameState.scale*60;
		GameContext.screen.drawScaledBanner(GameState.scale*550 + bannerY - scaleWidth/2 - scaleWidth*2, 1350, (scaleWidth/GameState.scale)*9);

		String infoTitle = GameContext.hud.getLocalizedText(5);
		if (infoTitle.length() >= 20) {scaleWidth = GameState.scale*55;}
		if (infoTitle.length() >= 26) {scaleWidth = GameState.scale*49;}

		if (GameState.stageType != 5 && GameState.stageType != 2) {
			GameContext.hud.drawText(infoTitle, GameState.screenWidth/2 - infoTitle.length()*scaleWidth/2, bannerY + GameState.scale*550, scaleWidth, scaleWidth);
		}
		else {
			GameContext.hud.drawTextCentered(infoTitle, GameState.screenWidth/2 - (infoTitle.length()-2)*scaleWidth/2, bannerY + GameState.scale*550, scaleWidth, scaleWidth);
		}

		float tipWidth = GameState.scale*55;
		String tipText = GameContext.hud.getLocalizedText(6);
		if (GameState.stageType == 7) {
			float narrowWidth = GameState.scale*52;
			GameContext.hud.drawText(tipText, GameState.screenWidth/2 - tipText.length()*narrowWidth/2, bannerY + GameState.scale*650, narrowWidth, narrowWidth);
		}
		else {
			GameContext.hud.drawText(tipText, GameState.screenWidth/2 - tipText.length()*tipWidth/2, bannerY + GameState.scale*650, tipWidth, tipWidth);
		}

		float numberSize = GameState.scale*80;
		GameContext.hud.drawNumber78(GameState.countdownSeconds - 1 - (int)((System.currentTimeMillis() - GameState.phaseTime)/1000L), GameState.screenWidth/2 - 1.0f*numberSize/2, bannerY + GameState.scale*750, numberSize, numberSize);
	}

	void showGameOver(Context ctx) {
        GameContext.screen.showLevelMap(1, true);
	}
	/**
	 * Stores GameState.rateState through setRateFlag, then shows the game-over map.
	 */
	void closeRatePrompt(Context ctx) { GameContext.games.setRateFlag(GameState.rateState); showGameOver(ctx); }

	/**
	 * True while any tip is pending, that is, tipMode is not 0.
	 */
	boolean isBlocked() { if (tipMode==0) {return false; } else {return true;}}
    /**
     * True while a tip is pending or the checkpoint marker was reached on the current frame.
     */
    boolean isActive() { if (tipMode==0 && !checkpointHit) {return false; } else {return true;}}
    /**
     * Reports whether drawTrackBanner last ran on the first world past the opening stages.
     */
    boolean isHolding() { if (trackActive) {return true; } else { return false;}}

}
