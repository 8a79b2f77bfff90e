/*
 * Moves a runner along a three-lane tile track read through GameContext.track and draws it; each
 * step lowers worldX by the current speed, so progress grows as worldX falls. Once per frame,
 * updateFrame advances the clock and lets stepPhysics move the speed toward a target, taken from
 * the speed tables or from speed-up and slow-down requests. It then turns touches into
 * markHitTiles calls, follows lane changes on tile types 2 to 5, and checks for a stop and for
 * special tiles. Position, lane and tile state live in instance fields, while static fields and
 * GameState hold values shared with other classes. initPosition must run before the first frame,
 * since it sets distanceLimit, the base of progressPercent, and then calls resetState;
 * searchSpawnRow and spawnAtRow place the runner at a tile of type 6.
 */
package com.melnedor.locorun1;

import android.content.Context;

import com.flurry.android.FlurryAgent;

/**
 * Holds one runner's state. The static fields are shared by every instance and read by other
 * classes, so resetState and spawnAtRow change them for all users.
 */
class RunnerController {
   /**
    * Used as a track column: updateFrame passes it to containsMarkedValue and clears the tile at
    * that column in the runner's lane.
    */
   static int lastCheckpoint;
   /**
    * Zero disables the speed-based stop in updateFrame. Otherwise the runner stops once
    * scaledSpeed exceeds this value.
    */
   static int bonusCount;
   static int bonusStep;
   /**
    * The speed times four, truncated, written by applyVelocity; for example, 21.3 gives 85.
    */
   static int scaledSpeed;
   static int scoreTicks;
   static int respawnType;
   static int savedRespawnType;
   float scaleMultiplier = 1.0F;
   /**
    * Base value per GameState.worldIndex for computeSpeedLimit. Its 16 entries cover world indexes
    * 0 to 15.
    */
   private float[] speedBase = new float[]{200.0F, 180.0F, 160.0F, 140.0F, 120.0F, 100.0F, 80.0F, 65.0F, 50.0F, 30.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
   /**
    * Counts down by one per frame in updateFrame. A touch switches tiles only while it is zero.
    */
   private int cooldown = 0;
   /**
    * Target speeds for the last ten percent in modes 1 and 3, indexed by (int)(progress - 90) / 2.
    * Since progress stays below 100 there, only indexes 0 to 4 are used.
    */
   private float[] fallSpeedTable = new float[]{24.0F, 24.0F, 23.0F, 21.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
   private float[] speedTier11;
   private float[] speedTier10;
   private float[] speedTier9;
   private float[] speedTier8;
   private float[] speedTier7;
   private float[] speedTier6;
   private float[] speedTier5;
   private float[] speedTier4;
   private float[] speedTier3;
   private float[] speedTier2;
   private float[] speedTier1;
   private float[] speedTier0;
   /**
    * Rows are chosen by getSpeedLevel; rows 12 to 15 reuse speedTier11, so levels 0 to 15 are all
    * valid.
    */
   private float[][] speedTiers;
   private float[] profile11;
   private float[] profile10;
   private float[] profile9;
   private float[] profile8;
   private float[] profile7;
   private float[] profile6;
   private float[] profile5;
   private float[] profile4;
   private float[] profile3;
   private float[] profile2;
   private float[] profile1;
   private float[] profile0;
   /**
    * 16 rows chosen by getSpeedLevel; rows 12 to 15 reuse profile11. Each row holds 50 speeds, in
    * blocks of five per tier of ten percent progress, picked within a block by worldIndex / 2.
    */
   private float[][] profileTable;
   /**
    * The runner's track position; it falls as the runner advances, and dividing by 1400 gives the
    * tile column.
    */
   float worldX;
   /**
    * Speed in world units per frame, subtracted from worldX by applyVelocity.
    */
   float velocityY;
   /**
    * Per-frame change in speed while approaching targetY: +0.1 when rising, -0.11 when falling, 0
    * once the target is reached.
    */
   float accelY;
   float targetY;
   float cameraOffset;
   float speedCap;
   /**
    * The start position, where progressPercent is 0; loadColumn never places the runner beyond it.
    */
   private float distanceLimit;
   /**
    * Horizontal screen position, before scaling, from track.resolveTile.
    */
   float drawX;
   float progressPercent;
   /**
    * Track position of the trail drawn in mode 3. tickIdle lowers it by scrollStep on each call.
    */
   float scrollOffset;
   float jitterX = 0.0F;
   float jitterY = 0.0F;
   /**
    * Horizontal position, before scaling, of the trail and of its off-screen markers.
    */
   private float baseX;
   /**
    * Calls of drawCharacterSprite left before the next smoke puff.
    */
   private int startDelay = 0;
   private boolean pendingFlag = false;
   /**
    * Smoke x offsets for a rotation angle shifted into 0 to 12; index 6 means no rotation.
    */
   private int[] angleOffsets;
   /**
    * Frames between smoke puffs, indexed by truncated speed 0 to 30, so puffs come faster as speed
    * rises.
    */
   private int[] frameDelays;
   /**
    * tileIndex and prevTileIndex are compared so that a turn on a type 2 or 3 tile is applied once
    * per tile.
    */
   int tileIndex;
   int prevTileIndex;
   /**
    * laneIndex is the lane the runner is in; nextLane is the lane it is moving into. The two
    * differ only during a change.
    */
   int laneIndex;
   int nextLane;
   int tileType;
   int spriteBase;
   private float scrollStep;
   private int idleFrames;
   private boolean idleReset;
   /**
    * The target speed before the ramp reduction in updateTargetSpeed. updateScaleCurve uses it in
    * easy mode while speedOverride is set.
    */
   float savedSpeed;
   private boolean speedOverride;
   private float[] speedLimits;
   int pendingLevel;
   /**
    * 1 when the tile just before the current turn, in nextLane, is type 6. The turn then moves the
    * runner one lane over. The value is only refreshed while GameState.checkBlockedLane is set.
    */
   int blockedRight;
   private boolean turnLatched;
   private boolean laneChangeLatched;
   boolean initialFrame;
   /**
    * thresholdMajor and thresholdMinor together give one goal time per tier, as minutes and
    * seconds. Times get shorter from tier 0 to tier 7.
    */
   private int[] thresholdMinor;
   private int[] thresholdMajor;
   private float[] speedStep;
   /**
    * 64 values read as 8 rows of 8: the row is a track index and the column a mode, as
    * getPerfectTime and rateBestTime index it.
    */
   private float[] speedMatrix;
   /**
    * Angles in degrees, indexed by the low four bits of a rotation code.
    */
   private int[] rotationAngles;
   private byte[] scratchBytes;
   private int rotationIndex;
   private float peakLimit;
   /**
    * Multipliers for truncated speeds 0 to 30; updateScaleCurve uses 1.7 outside that range.
    */
   private float[] scaleCurve;
   boolean hitGround;
   boolean airborne;
   /**
    * Once set, stepPhysics only brakes and skips the rest of each frame's update.
    */
   boolean onGround;
   boolean dead;
   boolean stunned;
   boolean boosted;
   boolean suspended;
   int rotationAngle;
   /**
    * Bits 0 to 3 pick an entry in rotationAngles. Any bit in 8 to 15 mirrors the angle to 360
    * minus it. -1 means no rotation.
    */
   int rotationCode;
   /**
    * Indexes speedLimits and speedStep and offsets the runner sprite. drawCharacterSprite makes
    * smoke only in modes 0 and 6.
    */
   int mode;
   /**
    * Seconds since the run began, one sixtieth added per updateFrame call.
    */
   float elapsedTime;
   boolean resumePending;
   float rate = 1.0F;
   boolean lastLevelOfWorld;
   boolean hitObstacle;
   boolean invincible;
   boolean changingLane;

   /**
    * Builds the speed and timing tables and starts in mode 0. The tables keep these values for the
    * object's whole life.
    */
   RunnerController(Context context) {
      this.speedTier11 = new float[]{24.0F, 24.0F, 23.0F, 21.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier10 = new float[]{24.0F, 24.0F, 23.0F, 21.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier9 = new float[]{24.0F, 24.0F, 23.0F, 21.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier8 = new float[]{24.0F, 24.0F, 23.0F, 21.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier7 = new float[]{23.0F, 23.0F, 23.0F, 21.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier6 = new float[]{21.0F, 21.0F, 21.0F, 21.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier5 = new float[]{20.0F, 20.0F, 20.0F, 20.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier4 = new float[]{19.5F, 19.5F, 19.5F, 19.5F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier3 = new float[]{18.5F, 18.5F, 18.5F, 18.5F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier2 = new float[]{18.0F, 18.0F, 18.0F, 18.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier1 = new float[]{18.0F, 18.0F, 18.0F, 18.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTier0 = new float[]{17.5F, 17.5F, 17.5F, 17.5F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
      this.speedTiers = new float[][]{this.speedTier0, this.speedTier1, this.speedTier2, this.speedTier3, this.speedTier4, this.speedTier5, this.speedTier6, this.speedTier7, this.speedTier8, this.speedTier9, this.speedTier10, this.speedTier11, this.speedTier11, this.speedTier11, this.speedTier11, this.speedTier11};
      this.profile11 = new float[]{22.5F, 23.0F, 23.5F, 24.0F, 24.5F, 23.0F, 23.5F, 24.0F, 24.5F, 25.0F, 23.0F, 23.5F, 24.0F,
            24.5F, 25.0F, 24.0F, 24.5F, 25.0F, 25.5F, 26.0F, 24.5F, 25.0F, 25.5F, 26.0F, 26.5F, 25.0F, 25.5F, 26.0F,
            26.5F, 27.0F, 26.0F, 26.5F, 27.0F, 27.5F, 28.0F, 26.5F, 27.0F, 27.5F, 28.0F, 28.5F, 27.0F, 27.5F, 28.0F,
            28.5F, 29.0F, 27.0F, 27.5F, 28.0F, 28.5F, 29.0F};
      this.profile10 = new float[]{21.5F, 22.0F, 22.5F, 23.0F, 23.5F, 22.0F, 22.5F, 23.0F, 23.5F, 24.0F, 22.0F, 22.5F, 23.0F,
            23.5F, 24.0F, 23.0F, 23.5F, 24.0F, 24.5F, 25.0F, 23.5F, 24.0F, 24.5F, 25.0F, 25.5F, 24.0F, 24.5F, 25.0F,
            25.5F, 26.0F, 25.0F, 25.5F, 26.0F, 26.5F, 27.0F, 25.5F, 26.0F, 26.5F, 27.0F, 27.5F, 26.0F, 26.5F, 27.0F,
            27.5F, 28.0F, 26.0F, 26.5F, 27.0F, 27.5F, 28.0F};
      this.profile9 = new float[]{20.5F, 21.0F, 21.5F, 22.0F, 22.5F, 21.0F, 21.5F, 22.0F, 22.5F, 23.0F, 21.0F, 21.5F, 22.0F,
            22.5F, 23.0F, 22.0F, 22.5F, 23.0F, 23.5F, 24.0F, 22.5F, 23.0F, 23.5F, 24.0F, 24.5F, 23.0F, 23.5F, 24.0F,
            24.5F, 25.0F, 24.0F, 24.5F, 25.0F, 25.5F, 26.0F, 24.5F, 25.0F, 25.5F, 26.0F, 26.5F, 25.0F, 25.5F, 26.0F,
            26.5F, 27.0F, 25.0F, 25.5F, 26.0F, 26.5F, 27.0F};
      this.profile8 = new float[]{20.0F, 20.5F, 21.0F, 21.5F, 22.0F, 20.5F, 21.0F, 21.5F, 22.0F, 22.5F, 21.0F, 21.5F, 22.0F,
            22.5F, 23.0F, 21.5F, 22.0F, 22.5F, 23.0F, 23.5F, 22.0F, 22.5F, 23.0F, 23.5F, 24.0F, 22.5F, 23.0F, 23.5F,
            24.0F, 24.5F, 23.0F, 23.5F, 24.0F, 24.5F, 25.0F, 23.5F, 24.0F, 24.5F, 25.0F, 25.5F, 24.0F, 24.5F, 25.0F,
            25.5F, 26.0F, 24.0F, 24.5F, 25.0F, 25.5F, 26.0F};
      this.profile7 = new float[]{19.5F, 20.0F, 20.5F, 21.0F, 21.5F, 20.0F, 20.5F, 21.0F, 21.5F, 22.0F, 20.5F, 21.0F, 21.5F,
            22.0F, 22.5F, 20.5F, 21.0F, 21.5F, 22.0F, 22.5F, 21.0F, 21.5F, 22.0F, 22.5F, 23.0F, 21.5F, 22.0F, 22.5F,
            23.0F, 23.5F, 22.0F, 22.5F, 23.0F, 23.5F, 24.0F, 22.5F, 23.0F, 23.5F, 24.0F, 24.5F, 23.0F, 23.5F, 24.0F,
            24.5F, 25.0F, 23.0F, 23.5F, 24.0F, 24.5F, 25.0F};
      this.profile6 = new float[]{19.0F, 19.0F, 19.0F, 19.5F, 20.0F, 19.0F, 19.0F, 19.0F, 19.5F, 20.0F, 19.5F, 19.5F, 19.5F,
            20.0F, 20.5F, 19.5F, 19.5F, 19.5F, 20.0F, 20.5F, 19.5F, 19.5F, 19.5F, 20.0F, 20.5F, 19.5F, 19.5F, 19.5F,
            20.0F, 20.5F, 20.0F, 20.0F, 20.0F, 20.5F, 21.0F, 20.5F, 20.5F, 20.5F, 21.0F, 21.5F, 21.0F, 21.0F, 21.0F,
            21.5F, 22.0F, 21.0F, 21.0F, 21.0F, 21.5F, 22.0F};
      this.profile5 = new float[]{18.5F, 18.5F, 18.5F, 19.0F, 19.5F, 18.5F, 18.5F, 18.5F, 19.0F, 19.5F, 19.0F, 19.0F, 19.0F,
            19.5F, 20.0F, 19.0F, 19.0F, 19.0F, 19.5F, 20.0F, 19.0F, 19.0F, 19.0F, 19.5F, 20.0F, 19.0F, 19.0F, 19.0F,
            19.5F, 20.0F, 19.5F, 19.5F, 19.5F, 20.0F, 20.5F, 19.5F, 19.5F, 19.5F, 20.0F, 20.5F, 20.0F, 20.0F, 20.0F,
            20.5F, 21.0F, 20.0F, 20.0F, 20.0F, 20.5F, 21.0F};
      this.profile4 = new float[]{18.0F, 18.0F, 18.0F, 18.5F, 19.0F, 18.0F, 18.0F, 18.0F, 18.5F, 19.0F, 18.5F, 18.5F, 18.5F,
            19.0F, 19.5F, 18.5F, 18.5F, 18.5F, 19.0F, 19.5F, 18.5F, 18.5F, 18.5F, 19.0F, 19.5F, 18.5F, 18.5F, 18.5F,
            19.0F, 19.5F, 19.0F, 19.0F, 19.0F, 19.5F, 20.0F, 19.0F, 19.0F, 19.0F, 19.5F, 20.0F, 19.5F, 19.5F, 19.5F,
            20.0F, 20.5F, 19.5F, 19.5F, 19.5F, 20.0F, 20.5F};
      this.profile3 = new float[]{17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 18.0F, 18.0F, 18.0F,
            18.5F, 19.0F, 18.0F, 18.0F, 18.0F, 18.5F, 19.0F, 18.0F, 18.0F, 18.0F, 18.5F, 19.0F, 18.0F, 18.0F, 18.0F,
            18.5F, 19.0F, 18.5F, 18.5F, 18.5F, 19.0F, 19.5F, 18.5F, 18.5F, 18.5F, 19.0F, 19.5F, 18.5F, 18.5F, 18.5F,
            19.0F, 19.5F, 18.5F, 18.5F, 18.5F, 19.0F, 19.5F};
      this.profile2 = new float[]{17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 17.5F, 17.5F, 17.5F,
            18.0F, 18.5F, 17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 17.5F, 17.5F, 17.5F,
            18.0F, 18.5F, 18.0F, 18.0F, 18.0F, 18.5F, 19.0F, 18.0F, 18.0F, 18.0F, 18.5F, 19.0F, 18.0F, 18.0F, 18.0F,
            18.5F, 19.0F, 18.0F, 18.0F, 18.0F, 18.5F, 19.0F};
      this.profile1 = new float[]{17.0F, 17.0F, 17.0F, 17.5F, 18.0F, 17.0F, 17.0F, 17.0F, 17.5F, 18.0F, 17.5F, 17.5F, 17.5F,
            18.0F, 18.5F, 17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 17.5F, 17.5F, 17.5F,
            18.0F, 18.5F, 17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 18.0F, 18.0F, 18.0F, 18.5F, 19.0F, 18.0F, 18.0F, 18.0F,
            18.5F, 19.0F, 18.0F, 18.0F, 18.0F, 18.5F, 19.0F};
      this.profile0 = new float[]{17.0F, 17.0F, 17.0F, 17.5F, 18.0F, 17.0F, 17.0F, 17.0F, 17.5F, 18.0F, 17.0F, 17.0F, 17.0F,
            17.5F, 18.0F, 17.0F, 17.0F, 17.0F, 17.5F, 18.0F, 17.0F, 17.0F, 17.0F, 17.5F, 18.0F, 17.0F, 17.0F, 17.0F,
            17.5F, 18.0F, 17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 17.5F, 17.5F, 17.5F, 18.0F, 18.5F, 17.5F, 17.5F, 17.5F,
            18.0F, 18.5F, 17.5F, 17.5F, 17.5F, 18.0F, 18.5F};
      this.profileTable = new float[][]{this.profile0, this.profile1, this.profile2, this.profile3, this.profile4, this.profile5, this.profile6, this.profile7, this.profile8, this.profile9, this.profile10, this.profile11, this.profile11, this.profile11, this.profile11, this.profile11};
      this.scaleCurve = new float[]{0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F,
            0.55F, 0.6F, 0.65F, 0.7F, 0.75F, 0.8F, 0.85F, 0.9F, 0.95F, 1.0F, 1.1F, 1.2F, 1.3F, 1.4F, 1.5F, 1.6F};
      this.angleOffsets = new int[]{-120, -100, -80, -60, -40, -20, 0, 20, 40, 60, 80, 100, 120, 0, 0, 0};
      this.frameDelays = new int[]{30, 30, 30, 30, 29, 28, 27, 26, 25, 25, 24, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 8, 8, 8, 8};
      this.scratchBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
      this.rotationAngles = new int[]{1, 1, 2, 3, 4, 5, 6, 6, 6, 5, 4, 3, 2, 1, 1, 1};
      this.thresholdMajor = new int[]{9, 9, 8, 8, 8, 8, 8, 8};
      this.thresholdMinor = new int[]{59, 6, 57, 49, 44, 39, 34, 30};
      this.speedLimits = new float[]{25.5F, 26.0F, 26.5F, 27.0F, 27.5F, 28.0F, 28.5F, 50.0F};
      this.speedMatrix = new float[]{6.3F, 5.47F, 4.57F, 3.83F, 3.03F, 2.1F, 1.67F, 0.9F, 6.8F, 5.98F, 5.15F, 4.83F, 3.87F, 3.45F,
            2.65F, 2.33F, 7.45F, 6.27F, 5.52F, 4.83F, 4.23F, 3.55F, 2.82F, 2.27F, 6.73F, 5.78F, 5.0F, 4.15F, 3.6F,
            3.13F, 2.43F, 1.0F, 7.8F, 6.73F, 6.17F, 5.38F, 4.7F, 3.98F, 3.4F, 2.97F, 8.48F, 7.73F, 6.57F, 6.22F, 5.5F,
            5.12F, 4.72F, 3.92F, 8.33F, 7.67F, 7.03F, 6.5F, 5.9F, 5.4F, 4.6F, 4.2F, 7.43F, 6.63F, 6.0F, 5.32F, 4.82F,
            4.23F, 3.82F, 3.18F};
      this.speedStep = new float[]{6.7F, 4.7F, 3.0F, 2.9F, 3.3F, 3.0F, 3.9F, 3.2F};
      this.mode = 0;
   }

   // Tile type 6 marks a buffer; returns its lane in the given column, or -1.
   private int findBufferLane(int column) {
      // Lanes are checked in order 0, 1, 2, so the lowest lane with a buffer wins. A negative
      // column returns -1 without touching the track.
      if(column < 0) {
         return -1;
      } else if((GameContext.track.getTile(0, column) & 255) == 6) {
         return 0;
      } else if((GameContext.track.getTile(1, column) & 255) == 6) {
         return 1;
      } else {
         return (GameContext.track.getTile(2, column) & 255) == 6?2:-1;
      }
   }

   /**
    * True only when the runner's tile is type 2 or 3 and some lane of the previous column holds a
    * buffer. If that buffer is in the runner's own lane, the high byte of the current tile must be
    * zero; otherwise it must be nonzero.
    */
   private boolean standingOnRamp() {
      int column = (int)this.worldX / 1400;
      int tile = GameContext.track.getTile(this.laneIndex, column);
      int flags = tile & 0xff00;
      int type = tile & 255;
      boolean result = false;
      if(type != 3 && type != 2 || this.findBufferLane(column - 1) == -1) {
         return result;
      } else if((GameContext.track.getTile(this.laneIndex, column - 1) & 255) == 6) {
         return flags == 0;
      } else {
         return flags != 0;
      }
   }

   /**
    * Types 1 to 5, 14 and 15 count; loadColumn uses this to choose a lane.
    */
   private boolean isGapType(int type) {
      return type >= 1 && type <= 5?true:(type == 14 || type == 15?true:false);
   }

   /**
    * Returns true when the frame should stop here: the runner is on the ground or has reached 100
    * percent. Otherwise it updates the target, moves the speed toward it, applies the speed and
    * recomputes speedCap, then returns false.
    */
   private boolean stepPhysics() {
      this.updateProgress();
      // On the ground the runner only brakes: by 0.12 above 21, 0.07 from above 13 to 21, and 0.3
      // at 13 or below. For example, 22.0 becomes 21.88.
      if(this.onGround) {
         float speed = this.velocityY;
         if(speed > 21.0F) {
            this.adjustVelocity(0.0F, -0.12F);
         } else if(speed > 13.0F) {
            this.adjustVelocity(0.0F, -0.07F);
         } else {
            this.adjustVelocity(0.0F, -0.3F);
         }

         this.applyVelocity();
         return true;
      } else {
         if(this.stunned) {
            this.adjustVelocity(0.0F, -0.3F);
         }

         // At the finish the speed drops by 0.3 per frame, which skips the target logic below.
         if(GameContext.runner.progressPercent >= 100.0F) {
            this.adjustVelocity(0.0F, -0.3F);
            this.applyVelocity();
            return true;
         } else {
            if(GameState.gameMode == 0 && !this.onGround && !this.stunned) {
               this.updateTargetSpeed();
            }

            if(GameState.gameMode == 1) {
               this.updateSpeedTable();
            } else if(GameState.gameMode == 3 && !this.onGround && !this.stunned) {
               this.updateSpeedTable();
            }

            // Approaches the target in fixed steps and snaps to it when closer than one step. From
            // 18.0 toward 18.05, the gap is under 0.1, so the speed becomes 18.05 at once and
            // accelY is 0.
            if(!this.onGround && !this.stunned) {
               if(this.velocityY < this.targetY) {
                  this.accelY = 0.0F;
                  if(this.targetY - this.velocityY >= 0.1F) {
                     this.accelY = 0.1F;
                  } else {
                     this.velocityY = this.targetY;
                  }
               } else if(this.velocityY > this.targetY) {
                  this.accelY = 0.0F;
                  if(this.velocityY - this.targetY >= 0.11F) {
                     this.accelY = -0.11F;
                  } else {
                     this.velocityY = this.targetY;
                  }
               }
            }

            this.adjustVelocity(0.0F, 0.0F);
            this.velocityY += this.accelY;
            this.applyVelocity();
            // Runs only after half a second of elapsed time and while the runner is moving. It
            // sets bit 4 in SoundManager.pendingFlags and refreshes scaleMultiplier.
            if(!this.onGround && !this.stunned && !GameState.stopped && GameContext.runner.elapsedTime > 0.5F) {
               SoundManager.pendingFlags |= 4;
               this.updateScaleCurve();
            }

            this.updateLaneState();
            return false;
         }
      }
   }

   private void setLowTarget() {
      this.targetY = 16.0F;
   }

   private void setHighTarget() {
      this.targetY = 20.0F;
   }

   /**
    * Picks scaleMultiplier from scaleCurve by truncated speed. For example, 24.6 uses index 24,
    * which is 1.0. Speeds outside 0 to 30 give 1.7.
    */
   private void updateScaleCurve() {
      if(GameState.gameMode == 0 && GameState.easyMode) {
         float speed = this.velocityY;
         // While the ramp reduction is active, the unreduced savedSpeed is used, so the scale does
         // not dip with the slowdown.
         if(this.speedOverride) {
            speed = this.savedSpeed;
         }

         this.scaleMultiplier = 1.7F;
         if(speed >= 0.0F && speed <= 30.0F) {
            this.scaleMultiplier = this.scaleCurve[(int)speed];
         }
      } else {
         this.scaleMultiplier = 1.7F;
         float speed = this.velocityY;
         if(speed >= 0.0F && speed <= 30.0F) {
            this.scaleMultiplier = this.scaleCurve[(int)speed];
         }
      }

   }

   /**
    * Places the runner in a column: lane 0 or 1 if that tile's type passes isGapType, else lane 2
    * with no check. On tile type 2 or 3, with a buffer in the chosen lane one column back,
    * laneIndex moves one lane, up for type 2 and down for type 3.
    */
   private void loadColumn(int column) {
      int firstType = GameContext.track.tiles[0][column] & 255;
      int secondType = GameContext.track.tiles[1][column] & 255;
      int lane;
      if(!this.isGapType(firstType)) {
         if(this.isGapType(secondType)) {
            lane = 1;
         } else {
            lane = 2;
         }
      } else {
         lane = 0;
      }

      int type = GameContext.track.tiles[lane][column] & 255;
      this.tileType = type;
      this.nextLane = lane;
      this.laneIndex = lane;
      if(type != 2) {
         if(type == 3) {
            int bufferLane = this.findBufferLane(column - 1);
            if(bufferLane != -1 && bufferLane == lane) {
               this.laneIndex = lane - 1;
            }
         }
      } else {
         int bufferLane = this.findBufferLane(column - 1);
         if(bufferLane != -1 && bufferLane == lane) {
            this.laneIndex = lane + 1;
         }
      }

      // The position is the far edge of the column, kept within distanceLimit, then moved 400
      // back. Column 10 gives 15400 and then 15000, if that is under the limit.
      float position = this.worldX = column * 1400 + 1400;
      float limit = this.distanceLimit;
      if(position > limit) {
         this.worldX = limit;
      }

      this.worldX -= 400.0F;
   }

   /**
    * Sets the target speed for mode 0 from profileTable by speed level, world and progress tier.
    * For example, in easy mode with worldIndex 3 and 47 percent progress, the tier is 4 and the
    * index is 1 + 20 = 21. profile0[21] is 17.0, and bonus 0 lowers it to 16.0.
    */
   private void updateTargetSpeed() {
      float progress = this.progressPercent;
      if(progress < 90.0F) {
         this.airborne = false;
         float[] profile;
         if(!GameState.easyMode) {
            profile = this.profileTable[GameContext.games.getSpeedLevel()];
         } else {
            profile = this.profileTable[0];
         }

         int tier = (int)(this.progressPercent / 10.0F);
         // A nonzero tierOverride can raise the tier to getCheatTier, never lower it.
         if(GameState.tierOverride != 0) {
            int cheatTier = GameContext.games.getCheatTier();
            if(cheatTier > tier) {
               tier = cheatTier;
            }
         }

         this.targetY = profile[GameState.worldIndex / 2 + tier * 5];
         int bonus = GameContext.games.getBonus();
         if(bonus == 0) {
            this.targetY -= 1.0F;
         } else if(bonus == 1) {
            this.targetY -= 0.5F;
         }

         this.speedOverride = false;
         this.savedSpeed = this.targetY;
         // With easy or assist mode, no boost or slowdown timer running, and a ramp in the
         // previous column, the target drops by 2.5, and by another 1.0 with assist.
         if((GameState.easyMode || GameState.assistLevel != 0) && GameState.boostTimer == 0 && GameState.slowdownTimer == 0 && this.isOverRamp()) {
            this.targetY -= 2.5F;
            this.speedOverride = true;
            if(GameState.assistLevel != 0) {
               this.targetY -= 1.0F;
            }
         }

         // A boost timer above 120 overrides every other rule and sets the target to 37.5.
         if(GameState.boostTimer > 120) {
            this.targetY = 37.5F;
         }
      } else {
         // From 90 percent on, controls are turned off and the target comes from speedTiers. At
         // 95.3 percent, (int)5.3 / 2 gives index 2; at 100 percent the target is 0.
         this.airborne = true;
         GameState.controlsEnabled = false;
         this.speedOverride = false;
         if(progress >= 100.0F) {
            this.targetY = 0.0F;
         } else {
            this.targetY = this.speedTiers[GameContext.games.getSpeedLevel()][(int)(this.progressPercent - 90.0F) / 2];
         }
      }

   }

   /**
    * Sets the target for modes 1 and 3, where the player asks for speed changes. Each request is
    * handled once, then its flag is cleared. From 90 percent on, the target comes from
    * fallSpeedTable as in updateTargetSpeed.
    */
   private void updateSpeedTable() {
      float progress = this.progressPercent;
      if(progress < 90.0F) {
         this.airborne = false;
         // True only while (int)(elapsedTime * 4) is exactly 80, that is from 20.0 up to 20.25
         // seconds.
         GameState.timeMarkReached = (int)(GameContext.runner.elapsedTime * 4.0F) == 80;
         if(GameState.speedUpRequested) {
            // speedLimits has 8 entries, so mode must be 0 to 7. The speed rises by 0.5
            // per request, clamped to the threshold.
            float limit = this.speedLimitFor(GameContext.runner.mode);
            if(this.targetY < limit) {
               this.targetY += 0.5F;
               SoundManager.pendingFlags |= 4096;
               if(this.targetY > limit) {
                  this.targetY = limit;
               }

               GameContext.hud.setPopupTimer();
            } else {
               GameContext.hud.setIntroTimer();
               GameContext.hud.setPopupTimer();
               SoundManager.pendingFlags |= 1024;
            }

            GameState.speedUpRequested = false;
         } else if(GameState.slowDownRequested) {
            // A slowdown applies only while the target is above 20, so 20.3 can still drop to
            // 19.8, but 20.0 cannot drop.
            if(this.targetY > 20.0F) {
               this.targetY -= 0.5F;
               SoundManager.pendingFlags |= 8192;
               GameContext.hud.setPopupTimer();
            }

            GameState.slowDownRequested = false;
         }
      } else {
         this.airborne = true;
         GameState.controlsEnabled = false;
         if(progress >= 100.0F) {
            this.targetY = 0.0F;
         } else {
            this.targetY = this.fallSpeedTable[(int)(progress - 90.0F) / 2];
         }
      }

   }

   /**
    * Progress runs from 0 at distanceLimit to 100 where worldX reaches 4800. With a limit of
    * 104800, trackLength is 100000, and worldX 54800 gives 50 percent.
    */
   void updateProgress() {
      GameState.trackLength = this.distanceLimit - 4800.0F;
      this.progressPercent = (this.distanceLimit - this.worldX) / GameState.trackLength * 100.0F;
   }

   private void updateDrawX() {
      // Adds back the 400 that loadColumn subtracts, so drawX is resolved at the same point used
      // for the lane tiles.
      this.drawX = GameContext.track.resolveTile(this.worldX + 400.0F, this.laneIndex, this.nextLane);
   }

   private void applyVelocity() {
      // The speed is subtracted because the runner advances toward smaller worldX.
      this.worldX -= this.velocityY;
      scaledSpeed = (int)(this.velocityY * 4.0F);
   }

   // Moves the speed towards zero by delta, never crossing it.
   private void adjustVelocity(float unused, float delta) {
      // For example, a speed of 0.2 with delta -0.3 gives -0.1, which is clamped to 0. For a
      // negative speed, the delta is applied with the opposite sign, so it also moves toward zero.
      float speed = this.velocityY;
      if(speed >= 0.0F) {
         this.velocityY = speed + delta;
         if(this.velocityY < 0.0F) {
            this.velocityY = 0.0F;
         }
      } else {
         this.velocityY = speed - delta;
         if(this.velocityY > 0.0F) {
            this.velocityY = 0.0F;
         }
      }

   }

   /**
    * Packs each time as minutes * 1000 + seconds * 10, with the fraction added unscaled. Tier 0's
    * goal 9:59 gives 9590, and a time of 9:58 plus 0.5 gives 9580.5, which counts as before.
    */
   private boolean isBeforeLevel(int tier, int minutes, int seconds, float fraction) {
      return minutes * 1000 + seconds * 10 + fraction <= this.thresholdMajor[tier] * 1000 + this.thresholdMinor[tier] * 10;
   }

   /**
    * Draws value as a number 1.2 times the size of sprite 157. A single digit is shifted left by
    * half a digit width; wider values are not shifted.
    */
   private void drawDistance(float x, float y, int value) {
      GameContext.renderer.loadSpriteSize(157);
      GameState.spriteWidth *= 1.2F;
      GameState.spriteHeight *= 1.2F;
      float width = GameState.spriteWidth;
      float offset = value >= 10 ? 0.0F * width : 0.5F * width;
      GameContext.hud.drawNumberWithSeparator(value, x + GameState.scale * 95.0F - offset, y, GameState.spriteWidth, GameState.spriteHeight, false);
   }

   /**
    * Draws the trail sprite at scrollOffset, using the same size and rotation rules as drawPlayer.
    * When the trail is fully below or above the screen, a marker with its distance in screen
    * heights is drawn instead.
    */
   private void drawTrail(float trailX) {
      float x = GameState.scale * trailX;
      float trailPosition = this.scrollOffset;
      float relative = trailPosition - GameContext.track.scrollX;
      float scale = GameState.scale;
      float width = scale * 440.0F;
      float height = scale * 2640.0F;
      float halfWidth = width / 2.0F;
      float left = x - halfWidth;
      float top = relative * scale - 0.0F;
      int code = this.rotationIndex;
      int angle;
      if(code != -1) {
         int base = this.rotationAngles[code & 15];
         angle = (code & 0xff00) != 0 ? 360 - base : base;
      } else {
         angle = 0;
      }

      if(top > GameState.screenHeight) {
         // The marker is hidden on frames where bits 2 to 5 of frameCounter are all set, which
         // makes it blink.
         if((GameState.frameCounter & 60) != 60) {
            // Distance in whole screen heights, plus one: a gap of 3000 at scale 0.5 on a
            // 1000-pixel screen gives 1.5 + 1, truncated to 2.
            this.drawTrailBehind((int)((trailPosition - this.worldX) * GameState.scale / GameState.screenHeight + 1.0F));
         }

         return;
      }

      if(top + height < 0.0F) {
         if((GameState.frameCounter & 60) != 60) {
            this.drawTrailAhead((int)((this.worldX - trailPosition) * GameState.scale / GameState.screenHeight + 1.0F));
         }

         return;
      }

      GameContext.renderer.drawRotated(this.spriteBase + 282, left, top, width, height, angle, left + halfWidth, top + height / 2.0F, false, false);
   }

   /**
    * Draws the marker for a trail behind the runner at the bottom of the screen, with the distance
    * 36 scaled units lower.
    */
   private void drawTrailBehind(int distance) {
      GameContext.renderer.loadSpriteSize(191);
      GameState.spriteWidth *= 2.4F;
      GameState.spriteHeight *= 2.4F;
      float x = this.baseX * GameState.scale - GameState.spriteWidth / 2.0F;
      float y = GameState.screenHeight - GameState.spriteHeight;
      GameContext.renderer.drawSprite(191, x, y, GameState.spriteWidth, GameState.spriteHeight, false, false);
      this.drawDistance(x, y + GameState.scale * 36.0F, distance);
   }

   /**
    * Draws the marker for a trail ahead at the top of the screen, passing true where
    * drawTrailBehind passes false, with the distance at 100 scaled units.
    */
   private void drawTrailAhead(int distance) {
      GameContext.renderer.loadSpriteSize(191);
      GameState.spriteWidth *= 2.4F;
      GameState.spriteHeight *= 2.4F;
      float x = this.baseX * GameState.scale - GameState.spriteWidth / 2.0F;
      GameContext.renderer.drawSprite(191, x, 0.0F, GameState.spriteWidth, GameState.spriteHeight, false, true);
      this.drawDistance(x, GameState.scale * 100.0F + 0.0F, distance);
   }

   /**
    * Draws the runner sprite (mode + 282) at worldX relative to the track scroll, with shake and
    * rotation. Stores the final angle in rotationAngle for drawCharacterSprite.
    */
   private void drawPlayer(float playerX) {
      float x = playerX * GameState.scale;
      float relative = this.worldX - GameContext.track.scrollX;
      float scale = GameState.scale;
      float width = scale * 440.0F;
      float height = scale * 2640.0F;
      float halfWidth = width / 2.0F;
      float left = x - halfWidth;
      float top = relative * scale - 0.0F;
      if(!this.onGround) {
         // While moving faster than 12 without a stun, stop or boost, a new offset is drawn every
         // eighth frame: x from -4 to 3 and y from 0 to 7. In between, the last offset is reused.
         if(!this.stunned && !GameState.stopped && !this.boosted && this.velocityY > 12.0F) {
            if((GameState.frameCounter & 7) == 7) {
               this.jitterX = (GameState.random.nextInt() & 7) - 4;
               this.jitterY = GameState.random.nextInt() & 7;
            }

            left += this.jitterX * GameState.scale;
            top -= this.jitterY * GameState.scale;
         }
      } else if(this.velocityY > 5.0F) {
         if((GameState.frameCounter & 1) == 1) {
            this.jitterX = (GameState.random.nextInt() & 15) - 8;
            this.jitterY = (GameState.random.nextInt() & 7) - 4;
         }

         left += this.jitterX * GameState.scale;
         top -= this.jitterY * GameState.scale;
      }

      int code = this.rotationCode;
      int angle;
      if(code != -1) {
         angle = this.rotationAngles[code & 15];
         if((code & 0xff00) != 0) {
            angle = 360 - angle;
         }
      } else {
         angle = 0;
      }

      this.rotationAngle = angle;
      GameContext.renderer.drawRotated(this.mode + 282, left, top, width, height, angle, left + halfWidth, top + height / 2.0F, false, false);
   }

   /**
    * True when any lane one column behind a point about 490 units behind the runner holds tile
    * type 2 or 3.
    */
   private boolean isOverRamp() {
      boolean result = true;
      int column = (int)(this.worldX - 489.99999999999994) / 1400;
      int type = GameContext.track.getTile(0, column - 1) & 255;
      if(type != 3 && type != 2) {
         type = GameContext.track.getTile(1, column - 1) & 255;
         if(type != 3 && type != 2) {
            type = GameContext.track.getTile(2, column - 1) & 255;
            if(type != 3 && type != 2) {
               result = false;
            }
         }
      }

      return result;
   }

   /**
    * Reads the given lane's tile at the same worldX + 400 point used for drawX.
    */
   private int tileTypeAt(int lane) {
      return GameContext.track.getTile(lane, GameContext.track.columnOf(this.worldX + 400.0F));
   }

   /**
    * The index must be 0 to 7, the length of speedLimits.
    */
   private float speedLimitFor(int index) {
      return this.speedLimits[index];
   }

   private float getScreenX() {
      return this.drawX * GameState.scale;
   }

   /**
    * Adds a bonus-based amount to the world's base value: 120, 90 or 60 at stage 1 or below, and
    * 220, 120 or 40 above it. For worldIndex 2 (160) at stage 3 with bonus 1, the result is 280.
    */
   private float computeSpeedLimit() {
      float base = this.speedBase[GameState.worldIndex];
      if(GameState.currentStage <= 1) {
         if(GameContext.games.getBonus() == 0) {
            base += 120.0F;
         } else if(GameContext.games.getBonus() == 1) {
            base += 90.0F;
         } else {
            base += 60.0F;
         }
      } else if(GameContext.games.getBonus() == 0) {
         base += 220.0F;
      } else if(GameContext.games.getBonus() == 1) {
         base += 120.0F;
      } else {
         base += 40.0F;
      }

      return base;
   }

   /**
    * Clears speed and state flags before a run or respawn. The speed must be zeroed before
    * updateLaneState, which calls computeSpeedLimit. For modes 1 and 3 it sets their starting
    * targets of 20 and 16.
    */
   void resetState() {
      this.targetY = 0.0F;
      this.accelY = 0.0F;
      this.velocityY = 0.0F;
      this.updateLaneState();
      this.turnLatched = false;
      this.laneChangeLatched = false;
      this.onGround = false;
      this.dead = false;
      GameState.selectedSwitch = -1;
      this.scaleMultiplier = 1.0F;
      GameState.forceStop = false;
      this.stunned = false;
      bonusCount = 0;
      this.speedOverride = false;
      // The HUD's last position is recorded for a new run, and for a saved game only in special
      // mode 2, stage 4.
      if(!GameState.savedGame) {
         GameContext.hud.setLastPosition(this.worldX);
      }

      if(GameState.savedGame && GameState.specialMode == 2 && GameState.specialStage == 4) {
         GameContext.hud.setLastPosition(this.worldX);
      }

      if(GameState.gameMode == 1) {
         this.setHighTarget();
      }

      if(GameState.gameMode == 3) {
         this.setLowTarget();
      }

      this.peakLimit = 2.1474836E09F;
      this.idleFrames = 0;
      // With startDelay at 1, the first smoke puff comes on the second call of drawCharacterSprite
      // after the reset.
      this.startDelay = 1;
      scaledSpeed = 0;
      this.setCooldown(0);
   }

   /**
    * Looks for a type 6 tile in any lane, starting at the player's column. Below 15 percent it
    * searches back down to column 5; otherwise it searches forward to rowCount - 5. The runner is
    * placed at the first one found.
    */
   void searchSpawnRow() {
      int column = GameContext.track.getPlayerColumn();
      int lane;
      if(this.progressPercent < 15.0F) {
         lane = -1;
         boolean found = false;
         for(; column > 4; --column) {
            for(lane = 0; lane < 3; ++lane) {
               if((GameContext.track.tiles[lane][column] & 255) == 6) {
                  found = true;
               }

               if(found) {
                  break;
               }
            }

            if(found) {
               break;
            }
         }
      } else {
         lane = -1;
         boolean found = false;
         for(; column < GameContext.track.rowCount - 4; ++column) {
            for(lane = 0; lane < 3; ++lane) {
               if((GameContext.track.tiles[lane][column] & 255) == 6) {
                  found = true;
               }

               if(found) {
                  break;
               }
            }

            if(found) {
               break;
            }
         }
      }

      // lane is still -1 when the loop never ran, and 3 when it ran without a match. Either way a
      // FlurryAgent debug event is logged and the runner is not moved.
      if(lane == -1 || lane == 3) {
         GameState.eventParams.clear();
         GameState.eventParams.put("initPlayerSaveGame", "Couldn't find a Buffer");
         FlurryAgent.logEvent("DEBUG3", GameState.eventParams);
      } else {
         this.laneIndex = lane;
         GameContext.runner.resumePending = false;
         bonusCount = 0;
         this.spawnAtRow(column);
      }
   }

   /**
    * Sets the start 2000 units (1400 + 300 + 300) past the track scroll and makes it
    * distanceLimit. A saved game keeps that limit but moves worldX to the saved position, and the
    * scroll follows 2000 behind. progressPercent is computed before resetState, because
    * updateLaneState reads it.
    */
   void initPosition() {
      this.drawX = GameState.screenWidth / 2;
      GameState.playerScreenX = this.getScreenX();
      float start = GameContext.track.scrollX + 1400.0F + 300.0F + 300.0F;
      this.worldX = start;
      this.distanceLimit = start;
      if(GameState.savedGame && (GameState.specialMode != 2 || GameState.specialStage != 4)) {
         GameContext.hud.setLastPosition(start);
         this.worldX = GameState.savedPosition;
         GameContext.track.scrollX = this.worldX - 300.0F - 300.0F - 1400.0F;
      }

      this.cameraOffset = this.worldX - GameContext.track.scrollX;
      this.nextLane = 1;
      this.laneIndex = 1;
      this.updateProgress();
      this.resetState();
   }

   /**
    * On a ramp, plays the deny sound and never times out. Otherwise it reports a timeout once more
    * than 5000 ms have passed since lastActiveTime; before that it sets the warning flag and
    * warningTimer to 120.
    */
   boolean isTimedOut() {
      if(this.standingOnRamp()) {
         GameContext.sounds.playDeny();
         return false;
      } else if(System.currentTimeMillis() > GameState.lastActiveTime + 5000L) {
         return true;
      } else {
         GameState.warningTimer = 120;
         GameState.timeoutWarning = true;
         return false;
      }
   }

   void markActive() {
      GameState.lastActiveTime = System.currentTimeMillis();
      GameState.timeoutWarning = false;
   }

   void markInactive() {
      // Backdating by 20 seconds makes the next isTimedOut report a timeout at once.
      GameState.lastActiveTime = System.currentTimeMillis() - 20000L;
      GameState.timeoutWarning = false;
   }

   /**
    * Emits smoke in modes 0 and 6 only. Each emission resets the delay from frameDelays, so a
    * speed of 25 waits 10 calls and a speed of 0 waits 30. Speeds outside 0 to 30 wait 8.
    */
   void drawCharacterSprite() {
      int currentMode = this.mode;
      if(currentMode != 0 && currentMode != 6) {
         return;
      }

      if(this.startDelay > 0) {
         --this.startDelay;
         return;
      }

      this.startDelay = 8;
      float speed = this.velocityY;
      if(speed >= 0.0F && speed <= 30.0F) {
         this.startDelay = this.frameDelays[(int)speed];
      }

      // The smoke starts 204 units behind the runner in mode 0 and 200 in mode 6.
      int offset = currentMode == 0 ? 204 : 200;
      float x = this.drawX;
      // Shifts the angle into 0 to 12: 354 to 359 become 0 to 5, and 0 to 6 become 6 to 12. Other
      // angles get no offset. An angle of 3 maps to index 9 (+60), and 357 to index 3 (-60).
      if(this.rotationCode != -1) {
         int angle = this.rotationAngle;
         if(angle >= 254 && angle < 360) {
            angle -= 354;
         } else {
            angle += 6;
         }

         if(angle >= 0 && angle <= 12) {
            x += this.angleOffsets[angle];
         }
      }

      GameContext.entities.spawnSmoke(x, this.worldX + offset, this.pendingFlag);
      SoundManager.pendingFlags |= 0x8000;
   }

   void setCooldown(int value) {
      this.cooldown = value;
   }

   void setPendingFlag(boolean value) {
      this.pendingFlag = value;
   }

   /**
    * Sets speedCap from computeSpeedLimit. Below 3 percent progress it rises linearly from -1840
    * at 0 percent to the full limit at 3 percent. With a limit of 280 at 1.5 percent: 2120 / 3 ×
    * 1.5 - 1840 = -780.
    */
   void updateLaneState() {
      if(GameContext.runner.progressPercent < 3.0F) {
         float range = this.computeSpeedLimit() + 1840.0F;
         float percent = GameContext.runner.progressPercent;
         this.speedCap = range / 3.0F * percent + -1840.0F;
         // HUD timer A starts while progress is between 0.7 and 0.8 percent, in modes 0 and 1.
         if(percent > 0.7F && percent < 0.8F && (GameState.gameMode == 0 || GameState.gameMode == 1)) {
            GameContext.hud.startTimerA();
         }
      } else {
         this.speedCap = this.computeSpeedLimit();
      }

   }

   /**
    * The per-frame update. Drawing the smoke and the physics come first; if stepPhysics reports a
    * stop or finish, the frame ends there. Otherwise input is handled, then lane turns, then stop
    * checks and tile events.
    */
   void updateFrame() {
      this.elapsedTime += 1.0F / 60.0F;
      if(GameState.trackFrame) {
         GameContext.hud.advanceClock();
      }

      if(GameState.gameMode == 3) {
         this.tickIdle();
      }

      if(this.mode == 0 || this.mode == 6) {
         this.drawCharacterSprite();
      }

      if(this.stepPhysics()) {
         return;
      }

      GameContext.hud.trackProgressMilestone(this.worldX);
      this.updateDrawX();
      // In mode 0, a tap on the runner counts down tapsRemaining from 3, and each tap must come
      // within 21 frames of the last. A tap while on a ramp, or while the game is active, restarts
      // the count at 3 first. The third tap uses a reward if one is left.
      if(!GameState.inputLocked && GameState.gameMode == 0 && GameState.touchPending) {
         float x = this.drawX;
         float scale = GameState.scale;
         float hitWidth = scale * 310.0F;
         if(!this.airborne && GameState.tapBrakeEnabled && GameState.tapWindow != 0 && GameState.boostTimer == 0 && GameContext.hud.isTouchInside(x * scale - hitWidth / 2.0F, (this.worldX - GameContext.track.scrollX) * GameState.scale, hitWidth, GameState.screenHeight)) {
            if(this.standingOnRamp()) {
               GameState.tapsRemaining = 3;
            }

            if(GameContext.game.isActive()) {
               GameState.tapsRemaining = 3;
            }

            if(--GameState.tapsRemaining != 0) {
               GameState.tapWindow = 21;
               if(GameContext.games.getRewardLevel() > 0) {
                  int remaining = GameState.tapsRemaining;
                  if(remaining < 2) {
                     // These assignments replace all pending sound bits rather than adding one.
                     SoundManager.pendingFlags = 524288;
                  }

                  if(remaining == 1) {
                     GameContext.entities.showLastTapHint();
                  }
               }

               GameState.eventParams.clear();
               // Logs the taps made so far: after the first tap, remaining is 2, so "1" is sent.
               GameState.eventParams.put("Tap", "" + (3 - GameState.tapsRemaining));
               FlurryAgent.logEvent("Special1", GameState.eventParams);
               ++GameState.eventCount;
            } else {
               GameState.tapsRemaining = 3;
               GameState.tapWindow = Integer.MAX_VALUE;
               // Only one use is allowed while bapUsed is 0. Using it spends one reward level and
               // spawns the effects in useBap.
               if(GameContext.games.getRewardLevel() > 0 && GameState.bapUsed == 0) {
                  SoundManager.pendingFlags = 526336;
                  GameContext.hud.startCountdown(1);
                  GameState.bapActive = true;
                  GameState.bapUsed = 1;
                  ++GameState.bapTotalUsed;
                  GamesController games = GameContext.games;
                  games.setRewardLevel(games.getRewardLevel() - 1);
                  GameContext.runner.useBap();
                  GameState.eventParams.clear();
                  GameState.eventParams.put("PercentComp", "" + GameContext.runner.progressPercent);
                  GameState.eventParams.put("UsedBAP", "" + GameContext.games.getRewardLevel());
                  FlurryAgent.logEvent("Special1", GameState.eventParams);
                  ++GameState.eventCount;
               } else {
                  SoundManager.pendingFlags = 1024;
                  GameState.noBapTimer = 80;
                  GameState.eventParams.clear();
                  GameState.eventParams.put("NoBAPs", "");
                  FlurryAgent.logEvent("Special1", GameState.eventParams);
                  ++GameState.eventCount;
               }
            }
         }
      }

      int window = GameState.tapWindow;
      // When the tap window counts down to zero, the count goes back to 3 and the window is set to
      // Integer.MAX_VALUE. At one decrement per frame, that value lasts over two billion frames
      // before it reaches zero.
      if(window != 0 && (GameState.tapWindow = window - 1) == 0) {
         GameState.tapsRemaining = 3;
         GameState.tapWindow = Integer.MAX_VALUE;
      }

      if(this.cooldown != 0) {
         --this.cooldown;
      }

      if(!GameState.inputLocked) {
         int gameMode = GameState.gameMode;
         // Outside modes 1 and 3, a touch left of the runner's screen x switches on side 0 and a
         // touch to the right on side 1. The touch is used up even when a boost or the cooldown
         // blocks the switch; a touch outside both areas stays pending.
         if(gameMode != 1 && gameMode != 3) {
            GameState.touchActive = false;
            if(GameState.touchPending) {
               GameState.touchActive = true;
               GameState.touchResult = -1;
               float playerX = this.getScreenX();
               int height = GameState.screenHeight;
               if(GameContext.hud.isTouchInside(0.0F, height / 2 - height / 4, playerX, height / 2 + height / 4)) {
                  if(GameState.boostTimer == 0 && this.cooldown == 0) {
                     GameState.touchResult = 1;
                     if(GameContext.track.markHitTiles(0)) {
                        SoundManager.pendingFlags |= 16;
                        GameState.switchTapped = true;
                     }
                  }

                  GameState.touchPending = false;
               } else if(GameContext.hud.isTouchInside(playerX, height / 2 - height / 4, GameState.screenWidth - playerX, height / 2 + height / 4)) {
                  if(GameState.boostTimer == 0 && this.cooldown == 0) {
                     GameState.touchResult = 1;
                     if(GameContext.track.markHitTiles(1)) {
                        SoundManager.pendingFlags |= 16;
                        GameState.switchTapped = true;
                     }
                  }

                  GameState.touchPending = false;
               }
            }
         } else {
            // Modes 1 and 3 take queued taps instead, one per frame, with left before right.
            GameState.playerScreenX = this.getScreenX();
            if(GameState.leftTapQueued) {
               if(GameContext.track.markHitTiles(0)) {
                  SoundManager.pendingFlags |= 16;
               }

               GameState.leftTapQueued = false;
            } else if(GameState.rightTapQueued) {
               if(GameContext.track.markHitTiles(1)) {
                  SoundManager.pendingFlags |= 16;
               }

               GameState.rightTapQueued = false;
            }
         }
      }

      // On a type 2 or 3 tile the turn is applied once per tileIndex, guarded by turnLatched. Type
      // 3 keeps lanes 1 and 2, or moves them down one when blockedRight is 1. Type 2 keeps lanes 0
      // and 1, or moves them up one. The other edge lane is left as it is.
      int type = this.tileType;
      if(type != 2 && type != 3) {
         this.turnLatched = false;
         if(type != 4 && type != 5) {
            this.nextLane = this.laneIndex;
         }
      } else {
         if(this.prevTileIndex != this.tileIndex) {
            this.turnLatched = false;
         }

         if(!this.turnLatched) {
            this.prevTileIndex = this.tileIndex;
            this.nextLane = this.laneIndex;
            if(GameState.checkBlockedLane) {
               if((GameContext.track.getTile(this.nextLane, this.tileIndex - 1) & 255) == 6) {
                  this.blockedRight = 1;
               } else {
                  this.blockedRight = 0;
               }
            }

            type = this.tileType;
            if(type != 2) {
               if(type == 3) {
                  int lane = this.laneIndex;
                  if(lane != 1) {
                     if(lane == 2) {
                        if(this.blockedRight == 0) {
                           this.laneIndex = 2;
                        } else {
                           SoundManager.pendingFlags |= 8;
                           this.laneIndex = 1;
                        }
                     }
                  } else if(this.blockedRight == 0) {
                     this.laneIndex = 1;
                  } else {
                     this.laneIndex = 0;
                     SoundManager.pendingFlags |= 8;
                  }
               }
            } else {
               int lane = this.laneIndex;
               if(lane != 0) {
                  if(lane == 1) {
                     if(this.blockedRight == 0) {
                        this.laneIndex = 1;
                     } else {
                        this.laneIndex = 2;
                        SoundManager.pendingFlags |= 8;
                     }
                  }
               } else if(this.blockedRight == 0) {
                  this.laneIndex = 0;
               } else {
                  this.laneIndex = 1;
                  SoundManager.pendingFlags |= 8;
               }
            }

            this.turnLatched = true;
         }
      }

      // On type 4 or 5 tiles, nextLane is held until the tile under laneIndex is no longer type 4
      // or 5, so the change completes there.
      type = this.tileType;
      if(type != 4 && type != 5) {
         this.laneChangeLatched = false;
      } else {
         if(!this.laneChangeLatched) {
            if(this.initialFrame) {
               this.nextLane = this.laneIndex;
            }

            this.initialFrame = false;
            this.laneChangeLatched = true;
         }

         int laneType = this.tileTypeAt(this.laneIndex);
         if(laneType != 4 && laneType != 5) {
            this.nextLane = this.laneIndex;
         }
      }

      // Resolved again because the turn steps above may have changed laneIndex or nextLane.
      this.updateDrawX();
      if(!this.onGround && GameContext.track.isOnLandingTile()) {
         this.onGround = true;
         GameState.controlsEnabled = false;
         GameContext.hud.setBaseline(this.worldX);
         // Without a mark at column lastCheckpoint, landing spawns a crash effect, clears that
         // tile in the runner's lane, raises bit 32 and vibrates.
         if(!GameContext.track.containsMarkedValue(lastCheckpoint)) {
            GameContext.entities.spawnCrash(this.drawX, this.worldX - 100.0F);
            GameContext.track.setTile(GameContext.runner.laneIndex, lastCheckpoint, 0);
            SoundManager.pendingFlags |= 32;
            GameContext.screen.vibrateShort();
         }

         return;
      }

      // This needs forceStop, or a nonzero bonusCount that scaledSpeed has exceeded.
      if(!this.onGround && (bonusCount != 0 || GameState.forceStop) && (scaledSpeed > bonusCount || GameState.forceStop)) {
         this.onGround = true;
         this.dead = true;
         GameState.controlsEnabled = false;
         // bonusCount is set to 1 on a forced stop, so later frames also see a nonzero count.
         lastCheckpoint = bonusStep;
         if(GameState.forceStop) {
            bonusCount = 1;
         }

         GameContext.hud.setBaseline(this.worldX);
         SoundManager.pendingFlags |= 32;
         GameContext.screen.vibrateShort();
         return;
      }

      // Tile types 7 or 10 in an outer lane raise bit 256 once per tileIndex, tracked through
      // lastStationTile.
      int column = (int)GameContext.runner.worldX / 1400;
      int leftType = GameContext.track.getTile(0, column) & 255;
      int rightType = GameContext.track.getTile(2, column) & 255;
      if(leftType == 7 || rightType == 7 || leftType == 10 || rightType == 10) {
         int current = this.tileIndex;
         if(current != GameState.lastStationTile) {
            GameState.lastStationTile = current;
            SoundManager.pendingFlags |= 256;
         }
      }

      // Cleared and rechecked each frame that gets this far, so frames that return early keep the
      // previous value.
      GameState.nearCrossing = false;
      if(leftType == 17 || rightType == 16) {
         GameState.nearCrossing = true;
      }
   }

   /**
    * Called each frame in mode 3: moves the trail by scrollStep and counts idle calls. After 240
    * counted calls, each call shows the idle dialog.
    */
   void tickIdle() {
      this.scrollOffset -= this.scrollStep;
      if(!this.idleReset) {
         ++this.idleFrames;
      } else {
         this.idleReset = false;
         this.idleFrames = 0;
      }

      if(this.idleFrames > 240) {
         GameContext.screen.showIdleDialog(MainActivity.getInstance(), true);
      }

   }

   /**
    * Chooses the switch side from the tile one column back in the runner's lane: type 3 gives side
    * 1, anything else side 0. A buffer two columns back inverts the choice. Bit 16 is raised only
    * when markHitTiles reports a hit.
    */
   void handleLeftLanding() {
      int column = (int)this.worldX / 1400;
      int previousType = GameContext.track.getTile(this.laneIndex, column - 1) & 255;
      if((GameContext.track.getTile(this.laneIndex, column - 2) & 255) == 6) {
         if(previousType == 3) {
            if(GameContext.track.markHitTiles(0)) {
               SoundManager.pendingFlags |= 16;
            }
         } else if(GameContext.track.markHitTiles(1)) {
            SoundManager.pendingFlags |= 16;
         }
      } else if(previousType == 3) {
         if(GameContext.track.markHitTiles(1)) {
            SoundManager.pendingFlags |= 16;
         }
      } else if(GameContext.track.markHitTiles(0)) {
         SoundManager.pendingFlags |= 16;
      }

   }

   /**
    * Uses the same side rule as handleLeftLanding, but does nothing unless the tile one column
    * back is type 2 or 3.
    */
   void handleRightLanding() {
      int column = (int)this.worldX / 1400;
      int previousType = GameContext.track.getTile(this.laneIndex, column - 1) & 255;
      if(previousType != 3 && previousType != 2) {
         return;
      }

      if((GameContext.track.getTile(this.laneIndex, column - 2) & 255) == 6) {
         if(previousType == 3) {
            if(GameContext.track.markHitTiles(0)) {
               SoundManager.pendingFlags |= 16;
            }
         } else if(GameContext.track.markHitTiles(1)) {
            SoundManager.pendingFlags |= 16;
         }
      } else if(previousType == 3) {
         if(GameContext.track.markHitTiles(1)) {
            SoundManager.pendingFlags |= 16;
         }
      } else if(GameContext.track.markHitTiles(0)) {
         SoundManager.pendingFlags |= 16;
      }
   }

   void resetVelocity() {
      this.velocityY = 0.0F;
   }

   /**
    * In mode 3, the runner and trail are pushed 150 scaled units apart when their positions are
    * within 2640 of each other, the sprite's unscaled height. Then the trail is drawn first, so
    * the runner is drawn over it.
    */
   void drawPlayerAndTrail() {
      if(GameState.gameMode == 3) {
         float position = this.worldX;
         float trailPosition = this.scrollOffset;
         boolean overlapping = false;
         if(position < trailPosition + 2640.0F && trailPosition < position + 2640.0F) {
            overlapping = true;
         }

         float playerX = this.drawX;
         float trailX = this.baseX;
         if(overlapping) {
            float scale = GameState.scale;
            playerX -= scale * 150.0F;
            trailX += scale * 150.0F;
         }

         this.drawTrail(trailX);
         this.drawPlayer(playerX);
      } else {
         this.drawPlayer(this.drawX);
      }
   }

   /**
    * Gives 0 at the end position and 1 at 4800, where end is 102200, minus one screen in track
    * units, plus the 2000 start offset. For a 1000-pixel screen at scale 1, end is 102200 - 1000 +
    * 2000 = 103200.
    */
   float computeFraction(float position) {
      float end = 102200.0F - GameState.screenHeight / GameState.scale + 1400.0F + 300.0F + 300.0F;
      return (end - position) / (end - 4800.0F);
   }

   /**
    * Row-major lookup: column must be 0 to 7 and row 0 to 7.
    */
   float getPerfectTime(int column, int row) {
      return this.speedMatrix[column + row * 8];
   }

   /**
    * Adds the same 2000-unit offset that initPosition places between the scroll and the runner.
    */
   float getEndDistance() {
      return GameContext.track.getMaxScroll() + 1400.0F + 300.0F + 300.0F;
   }

   /**
    * Walks down from tier 7 to the hardest goal the time beats, then returns one more. 8:50 beats
    * only tier 2 (8:57) and below, so it returns 3 and sets the goal to tier 3's 8:49. Beating
    * tier 7 returns 8 with a goal of 8:24; beating none returns 0.
    */
   int findLevelTier(int minutes, int seconds, float fraction) {
      int tier;
      for(tier = 7; tier >= 0 && !this.isBeforeLevel(tier, minutes, seconds, fraction); --tier) {
      }

      ++tier;
      if(tier < 8) {
         GameState.goalMinutes = this.thresholdMajor[tier];
         GameState.goalSeconds = this.thresholdMinor[tier];
      } else {
         GameState.goalMinutes = 8;
         GameState.goalSeconds = 24;
      }

      return tier;
   }

   /**
    * Returns 1 in mode 7, and 2 when no best minutes are stored. Otherwise it returns 2 below
    * limit + step, 1 below limit + margin, and 0 above. For track 0 in mode 0: step 6.7 / 8 =
    * 0.8375 and limit 6.3, so 6.9 gives 2; the margin is 0.83 + 0.8375, so 7.5 gives 1.
    */
   int rateBestTime(int index) {
      int currentMode = this.mode;
      if(currentMode == 7) {
         return 1;
      } else if(GameState.bestMinutes[index] == 0) {
         return 2;
      } else {
         // speedMatrix has 8 rows of 8 entries. The row is the track index and the column is the
         // mode. Mode 7 returned above, so currentMode + 1 stays inside the row.
         float step = this.speedStep[currentMode] / 8.0F;
         float[] matrix = this.speedMatrix;
         int row = index * 8;
         float margin = matrix[currentMode + row] - matrix[currentMode + 1 + row] + step;
         float time = GameState.bestSeconds[index] + GameState.bestFractions[index];
         float limit = matrix[currentMode + row];
         return time < step + limit?2:(time < limit + margin?1:0);
      }
   }

   /**
    * Sets the awarded bit for the track with the longest best time not yet awarded, among tracks 0
    * to 7. If none is above 0, bit 0 is set.
    */
   void awardSlowestTrack() {
      float best = 0.0F;
      int bestIndex = 0;

      for(int index = 0; index < 8; ++index) {
         float millis = GameContext.hud.toMillis(GameState.bestMinutes[index], GameState.bestSeconds[index], GameState.bestFractions[index]);
         if(millis > best && (1 << index & GameState.awardedMask) == 0) {
            bestIndex = index;
            best = millis;
         }
      }

      GameState.awardedMask |= 1 << bestIndex;
   }

   /**
    * Spawns four corner and four orbit effects, indexes 0 to 3, each with 3.0.
    */
   void useBap() {
      GameContext.entities.spawnCorner(3.0F, 0);
      GameContext.entities.spawnCorner(3.0F, 1);
      GameContext.entities.spawnCorner(3.0F, 2);
      GameContext.entities.spawnCorner(3.0F, 3);
      GameContext.entities.spawnOrbit(3.0F, 0);
      GameContext.entities.spawnOrbit(3.0F, 1);
      GameContext.entities.spawnOrbit(3.0F, 2);
      GameContext.entities.spawnOrbit(3.0F, 3);
   }

   /**
    * Has three paths. A pending resume only resets state. A nonzero bonusCount moves the runner to
    * the row's far edge. Otherwise the runner is placed two columns past the row through
    * loadColumn.
    */
   void spawnAtRow(int row) {
      if(GameContext.runner.resumePending) {
         GameState.playerPlaced = true;
         this.resetState();
      } else if(bonusCount != 0) {
         GameState.playerPlaced = true;
         this.worldX = row * 1400 + 1400;
         this.resetState();
      } else {
         if(!GameState.savedGame) {
            // A new run writes a buffer tile into the runner's lane; a saved game keeps the track
            // as loaded.
            GameContext.track.tiles[this.laneIndex][row] = 6;
         }

         this.loadColumn(row + 2);
         if(!GameState.savedGame) {
            GameContext.hud.applyDrift(this.worldX);
         } else {
            GameContext.hud.applyScrollDelta(this.worldX);
         }

         GameState.playerPlaced = true;
         if(GameState.savedGame) {
            lastCheckpoint = GameContext.track.getPlayerColumn() + 1;
         }

         this.resetState();
         this.laneChangeLatched = true;
         this.turnLatched = true;
         if(!GameState.savedGame) {
            // prevTileIndex is set one off from tileIndex, ahead for a new run and behind for a
            // saved game, so it differs from the current tile.
            this.prevTileIndex = this.tileIndex + 1;
         } else {
            GameContext.track.updatePlayerRow();
            this.prevTileIndex = this.tileIndex - 1;
         }
      }

   }

   /**
    * Has no body; calls return at once.
    */
   void resetLevel() {
   }

   void onAutoPointsPickup() {
   }

   void resumeRun() {
   }

   /**
    * Always returns false.
    */
   boolean isReady() {
      return false;
   }

   /**
    * Has no body; calls return at once.
    */
   void reset() {
   }
}
