/*
 * Keeps up to 124 game entities in two parallel flat arrays, 16 ints and 16 floats per slot, and
 * addresses each slot by its offset (slot number times 16) rather than by its number. Spawn
 * methods claim the lowest free slot through allocSlot, clear it with initSlot and then fill in
 * position, speed, scale and per-kind parameters. Each tick updateAllSlots runs the behaviour for
 * each slot's kind, advances the slot timer and releases entities that have scrolled far past the
 * screen. drawLayer projects every entity of one layer to screen space, hands it to the renderer
 * and rewrites the visible flag that many of the update methods read on the next tick. activeCount
 * must always equal the number of slots with a nonzero kind, because every scan stops once it has
 * met that many occupied slots.
 */
package com.melnedor.locorun1;

import android.content.Context;
import android.graphics.RectF;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;

/**
 * All entity state lives in this instance's arrays and counters; the runner, track scroll, touch
 * input, sound flags, theme and random generator are read from the static GameState, GameContext,
 * SoundManager and LevelRenderer members.
 */
class EntityPool {

    static int[] longCodes = {16058, 16098, 16086, 16050, 16062, 16066, 16098, 15994, 16085, 16068, 16093, 16080, 16056, 16004,
            16063, 16096, 16048, 16053, 16065, 16103, 16082, 16002, 16048, 16092, 16060, 16104, 16055, 16091, 16002,
            16079, 16062, 16056, 16059, 16082, 16099, 16046, 16082, 16008, 16059, 16095, 16068, 16065, 16100, 16061,
            16047, 16072, 16004, 16055, 16105, 16001, 16101, 16053, 16003, 16061, 16089, 16093, 16062, 16099, 16000,
            16052, 16100, 16004, 16089, 16067, 16005, 16087, 16084, 16065, 16053, 16085, 16003, 16051, 16053, 16087,
            16082, 16095, 16002, 16091, 16064, 16065, 16058, 16104, 16001, 15994, 16001, 16064, 16050, 15999, 16000,
            16103, 16086, 16068, 16069, 16090, 16098, 16085, 16050, 16087, 16100, 16088, 16091, 16058, 16046, 16050,
            16002, 16050, 16047, 16099, 16101, 16008, 16056, 16071, 16047, 16086, 16072, 16053, 16105, 16092, 16064,
            16096, 16066, 16050, 16104, 16095, 16095, 16047, 16052, 16059};
    static int[] shortCodes = {16003, 16002, 16053, 16000, 16003, 16051, 16052, 15998, 16051, 16053, 16004, 16003, 16008, 16005,
            16046, 16047};

    // Maximum number of simultaneous entities in the pool
    private static final int MAX_SLOTS = 124;
    // Size of each slot in slotData
    private static final int SLOT_SIZE = 16;
    // Length of the slot arrays (MAX_SLOTS * SLOT_SIZE = 1984)
    private static final int FLOAT_POOL_SIZE = 1984;
    // Facing angle of runners spawned in lane 3
    private static int DEFAULT_ANGLE = 35;

    /** Currently active entity count */
    private int activeCount;

    /** Index of the focused entity */
    private int focusIndex;

    /** Row of the last theme-specific runner */
    private int m_nLastSpawnLane;
    /** Lane of the last theme-specific runner */
    private int m_nLastSpawnSide;

    /*
     * Slot layout. slotData: [0] kind (0 = free), [1] visible flag, [2] frame, [3] timer,
     * [6]/[7] flip flags, [8] angle, [14] draw layer.
     * slotFloats: [0] x, [1] y, [2] x speed, [3] y speed, [4] width, [5] height, [6] scale.
     */
    private int[] slotData;
    /**
     * Further fields with per-kind meaning: slotData [9] is nonzero once the entity has been
     * knocked away, [10] and [11] hold a phase, mode, pickup type, direction or the offset of a
     * linked slot, and [12]/[13] are per-kind counters or angles; slotFloats [7]/[8] hold a base
     * position, a bob offset or a saved scale.
     */
    private float[] slotFloats;

    /** Speed replaced by the last theme-specific runner */
    private float savedSpeed;
    private RectF bounds;

    /** Number of entities drawn in the last layer pass */
    private int drawnCount;
    // Sprite frames of the coin animation
    private int[] sprite_frames = {41, 42, 43, 44, 45, 46, 47, 41};
    // Sprite frames of the kind-8 flyer animation
    private int[] anim_frames = {306, 307, 308, 308, 309, 309, 308, 308};
    // Animation tables; each entry = frame | REVERSE_MASK when the sprite is drawn flipped
    private int[] freePickupFrames = {208, 210, 211, REVERSE_MASK | 211, REVERSE_MASK | 210, 208, 208};
    /**
     * Read only through frameForTick; pickups of type 1 animate from freePickupFrames instead.
     */
    private int[] rewardIconFrames = {209, 210, 211, REVERSE_MASK | 211, REVERSE_MASK | 210, 209, 209};
    /**
     * Used by setFrameForType for pickup types above 1 and by getSlotSprite.
     */
    private int[] autoPointsFrames = {205, 206, 207, REVERSE_MASK | 207, REVERSE_MASK | 206, 205, 205};
    // Two-frame walk cycles of the special runners
    private int[] walkCycleA = {213, 214, 213, 214};
    /**
     * Selected by walkFrameB for frames 324/325, the runners that spawnLaneRunner and spawnCrosser
     * draw at 0.65 of their normal scale.
     */
    private int[] walkCycleB = {324, 325, 324, 325};

    // Lower 16 bits = frame, bit 16 = drawn flipped
    private static final int FRAME_MASK = 0xFFFF;
    /**
     * REVERSE_MASK is a compile-time constant, so the frame tables above may use it even though it
     * is declared after them.
     */
    private static final int REVERSE_MASK = 0x10000;

    // Offsets and angle limits of the entities anchored to the runner.
    private final int TAP_TARGET_SIDE_OFFSET_NEAR = 260;
    private final int TAP_TARGET_SIDE_OFFSET_FAR = 280;
    private final int TAP_TARGET_NEAR_DEPTH = 400;
    private final int TAP_TARGET_FAR_DEPTH = 1100;
    private final int TAP_TARGET_WALL_INSET = 270;
    private final int CORNER_NEAR_THRESHOLD = 210;
    private final int CORNER_FAR_THRESHOLD = 150;
    private final int RIGHT_X_THRESHOLD = 330;
    private final int TAP_TARGET_EDGE_MARGIN = 30;
    private final int TAP_TARGET_EDGE_LIMIT = 80;

    /**
     * Fresh Java arrays are zero-filled, so every slot starts with kind 0 (free) and activeCount 0
     * agrees with the arrays.
     */
    EntityPool(Context context) {
        slotData = new int[FLOAT_POOL_SIZE];
        slotFloats = new float[FLOAT_POOL_SIZE];
        bounds = new RectF(0f, 0f, 0f, 0f);
    }

    /** Moves the entity by its speed. */
    private void applyVelocity(int i) {
        slotFloats[i + 0] += slotFloats[i + 2];
        // Y speed is subtracted, so a positive [3] moves the entity toward smaller world y, which
        // is higher on screen since screen y is (y - scrollX) * scale.
        slotFloats[i + 1] -= slotFloats[i + 3];
    }

    /** Clears a slot and sets its kind, frame and default scale. */
    private void initSlot(int i, int kind, int frame) {
        // Both 16-value ranges are wiped so no speed, flag, link or timer of the slot's previous
        // occupant survives; this also leaves the visible flag at 0 until drawLayer has drawn the
        // entity once.
        for (int k = 0; k < SLOT_SIZE; k++) {
            slotData[i + k] = 0;
        }
        for (int k = 0; k < SLOT_SIZE; k++) {
            slotFloats[i + k] = 0.0f;
        }
        // The kind is written after the wipe; allocSlot has already counted the slot, so a claimed
        // slot must get a nonzero kind here or activeCount stops matching the arrays.
        slotData[i] = kind;
        // Going through setFrame also loads width and height from the atlas, which the collision
        // and draw code need.
        setFrame(i, frame);
        slotFloats[i + 6] = 1.0f;
    }

    /**
     * Kind 3: runner crossing the track. Special runners animate their walk cycle;
     * outside the middle of the track it can be knocked aside by the player.
     */
    private void updateBouncer(int i) {
        // Motion is applied before anything else, so a knocked entity moves one tick on last
        // tick's speed before drag reduces it.
        applyVelocity(i);
        // Walk frames are replaced by the cycle entry for the slot timer, which changes every 4
        // ticks: timer 0..3 gives 213, 4..7 gives 214, 8..11 gives 213 again.
        if (slotData[i+2] == 213 || slotData[i+2] == 214) {
            slotData[i+2] = walkFrameA(slotData[i+3]);
        }
        if (slotData[i+2] == 324 || slotData[i+2] == 325) {
            slotData[i+2] = walkFrameB(slotData[i+3]);
        }
        if (slotData[i+9] != 0) {
            // Compound assignment narrows the float sum back to int, so the spin per tick is twice
            // the x speed truncated; speed 5 turns the sprite 10 degrees per tick.
            slotData[i+8] += 2 * slotFloats[i+2];
            // Once drag has brought the x speed to exactly 0 the y speed is cut as well, so the
            // entity stops dead instead of drifting only vertically.
            if (slotFloats[i+2] == 0.0f) slotFloats[i+3] = 0.0f;
            applyDrag(i, -0.03f, -0.03f);
            // Hitting any visible blocking entity (see collidesWithOthers) stops it at once.
            if (collidesWithOthers(i)) {
                slotFloats[i+3] = 0.0f;
                slotFloats[i+2] = 0.0f;
            }
        } else if (slotFloats[i] < 420.0f || slotFloats[i] > 1180.0f) {
            // Only the outer parts of the track (x below 420 or above 1180) can be hit, and only
            // an entity drawn on the last frame, so one that is off screen is never knocked.
            if (slotData[i+1] != 0 && touchesRunner(i, false)) {
                slotData[i+9] = 1;
                // X speed is 4..7 and y speed 10..17, taken from the low bits of two random ints.
                float speedX = ((float)(GameState.random.nextInt() & 3)) + 4.0f;
                float speedY = ((float)(GameState.random.nextInt() & 7)) + 10.0f;
                // It flies away from the runner: left of the runner's drawX it goes toward smaller
                // x, otherwise toward larger x.
                slotFloats[i+2] = slotFloats[i] < GameContext.runner.drawX ? -speedX : speedX;
                slotFloats[i+3] = speedY;
                // Knocked entities move to draw layer 1 so they are drawn over layer 0.
                slotData[i+14] = 1;
                // Sound flag 64 is ORed in, so sounds already requested this tick are kept.
                SoundManager.pendingFlags |= 64;
            }
        }
    }

    /**
     * Kind 2: coin.
     * Phase 1: slides out and slows down.
     * Phase 2: rises and grows.
     * Phase 0: flies toward the middle and falls, scaled by its distance to the screen centre.
     */
    private void updateCoin(int i) {
        // Phase 1 coins keep moving with a strong drag of 0.08 per tick; the animation freezes
        // once the x speed has dropped to 0.5 or less.
        if (slotData[i+10] == 1) {
            applyVelocity(i);
            applyDrag(i, -0.08f, -0.08f);
            if (slotFloats[i+2] > 0.5f) {
                setFrame(i, sprite_frames[(slotData[i+3] >> 1) & 7]);
            }
            return;
        }
        if (slotData[i+10] == 2) {
            applyVelocity(i);
            // Lowering the y speed by 1 each tick slows the move toward smaller y and then
            // reverses it, giving an arc.
            slotFloats[i+3] -= 1.0f;
            setFrame(i, sprite_frames[(slotData[i+3] >> 1) & 7]);
            // Scale grows by 0.02 per tick, so after 50 ticks a coin spawned at 1.2 is drawn at
            // 2.2.
            slotFloats[i+6] = (float) (slotFloats[i+6] + 0.02);
            return;
        }
        // Phase 0: drift sideways and fall
        if (slotFloats[i] < 1200.0f) {
            // X speed accelerates toward x 1200 from the left, twice as fast past x 900, and
            // decelerates to the right of it, so the coin swings around x 1200.
            slotFloats[i+2] += 1.0f;
            if (slotFloats[i] > 900.0f) {
                slotFloats[i+2] += 1.0f;
            }
        } else {
            slotFloats[i+2] -= 1.0f;
        }
        // Adding 0.4 per tick to the y speed makes the coin move ever faster toward smaller y.
        slotFloats[i+3] += 0.4f;
        applyVelocity(i);
        setFrame(i, sprite_frames[(slotData[i+3] >> 1) & 7]);
        // Taller screens use a smaller factor so the coin does not grow as large in pixels.
        float scl = GameState.screenHeight > 1500 ? 0.002f : 0.005f;
        float relativeY = slotFloats[i+1] - GameContext.track.scrollX;
        // Distance is the pixel gap between the coin's screen y and the screen's vertical middle;
        // with screenHeight 1920 a coin at screen y 960 gets scale 1920 * 0.002 = 3.84 and one at
        // screen y 0 gets 1.92.
        float distance = (GameState.screenHeight / 2) - ((relativeY * GameState.scale));
        if (distance < 0.0f) distance = 0.0f - distance;
        slotFloats[i+6] = (GameState.screenHeight - distance) * scl;
        // The visible flag comes from the last draw, so the coin is released on the first tick
        // after it has left the screen; spawners set the flag to 1 so a new coin is not released
        // before its first draw.
        if (slotData[i+1] == 0) releaseSlot(i);
    }

    /** Kind 29: bobs up and down around its base y. */
    private void updateBobbing(int i) {
        // Direction 0 climbs 1.5 per tick from -12 until it passes 20 and snaps back to -12;
        // starting at 0 it snaps after 14 ticks and then takes 22 ticks per cycle. Other
        // directions run the same cycle downward, snapping from -12 back to 20.
        if (slotData[i+10] == 0) {
            slotFloats[i+8] += 1.5f;
            if (slotFloats[i+8] > 20.0f) {
                slotFloats[i+8] = -12.0f;
            }
        } else {
            slotFloats[i+8] -= 1.5f;
            if (slotFloats[i+8] <= -12.0f) {
                slotFloats[i+8] = 20.0f;
            }
        }
        // Y is rebuilt from the base each tick, so the bob never accumulates drift.
        slotFloats[i+1] = slotFloats[i+7] + slotFloats[i+8];
    }

    /** Kind 15: knocked aside by the player only while the runner is invincible. */
    private void updateHopper(int i) {
        // Same knocked-away motion as updateBouncer but with a stronger drag of 0.08.
        applyVelocity(i);
        if (slotData[i+9] != 0) {
            slotData[i+8] += 2 * slotFloats[i+2];
            if (slotFloats[i+2] == 0.0f) slotFloats[i+3] = 0.0f;
            applyDrag(i, -0.08f, -0.08f);
            if (collidesWithOthers(i)) {
                slotFloats[i+3] = 0.0f;
                slotFloats[i+2] = 0.0f;
            }
            return;
        }
        // Unlike the other knockable kinds there is no lane restriction, but the hit only counts
        // while the runner is invincible.
        if (GameContext.runner.invincible && slotData[i+1] != 0 && touchesRunner(i, false)) {
            slotData[i+9] = 1;
            float speedX = ((float)(GameState.random.nextInt() & 3)) + 4.0f;
            float speedY = ((float)(GameState.random.nextInt() & 7)) + 10.0f;
            slotFloats[i+2] = slotFloats[i] < GameContext.runner.drawX ? -speedX : speedX;
            slotFloats[i+3] = speedY;
            slotData[i+14] = 1;
            SoundManager.pendingFlags |= 64;
        }
    }

    /** Kind 8: animated flyer that can be knocked aside outside the middle of the track. */
    private void updateFlyer(int i) {
        applyVelocity(i);
        if (slotData[i+9] != 0) {
            // While knocked, the frame alternates 306/307 every 8 frames of the global frame
            // counter rather than the slot timer.
            setFrame(i, (((GameState.frameCounter >> 3) & 1) + 306));
            slotData[i+8] += 2 * slotFloats[i+2];
            if (slotFloats[i+2] == 0.0f) slotFloats[i+3] = 0.0f;
            applyDrag(i, -0.07f, -0.07f);
            if (collidesWithOthers(i)) {
                slotFloats[i+3] = 0.0f;
                slotFloats[i+2] = 0.0f;
            }
        } else {
            // Only outside the middle band of the track, as in updateBouncer.
            if (slotFloats[i] < 420.0f || slotFloats[i] > 1180.0f) {
                if (slotData[i+1] != 0 && touchesRunner(i, false)) {
                    slotData[i+9] = 1;
                    float speedX = ((float)(GameState.random.nextInt() & 3)) + 4.0f;
                    float speedY = ((float)(GameState.random.nextInt() & 7)) + 10.0f;
                    slotFloats[i+2] = slotFloats[i] < GameContext.runner.drawX ? -speedX : speedX;
                    slotFloats[i+3] = speedY;
                    slotData[i+14] = 1;
                    SoundManager.pendingFlags |= 64;
                }
            }
            // One table entry every 8 ticks of the slot timer, so the full 8-entry flight cycle
            // takes 64 ticks.
            setFrame(i, anim_frames[(slotData[i+3] >> 3) & 7]);
        }
    }

    /** Kind 26: moves away from its base point in the direction set by slot 11, restarting every 46 ticks. */
    private void updateDiagonal(int i) {
        // The scale flickers: 4.4 while bit 2 of the frame counter is clear and 3.4 while it is
        // set, switching every 4 frames.
        slotFloats[i+6] = 3.4f;
        if ((GameState.frameCounter & 4) != 4) slotFloats[i+6] = 4.4f;
        // Direction 0 moves straight toward smaller y by 18 per step; 1 moves 12 toward smaller x
        // and 12 toward smaller y per step; 2 moves 12 toward larger x and 12 toward smaller y;
        // any other value leaves the position untouched.
        switch (slotData[i+11]) {
            case 0:
                // Position is recomputed from the base point and the step count, so step 45 in
                // direction 0 puts it 810 above its base.
                slotFloats[i+1] = slotFloats[i+8] - (18 * slotData[i+10]);
                break;
            case 1:
                slotFloats[i+0] = slotFloats[i+7] - (12 * slotData[i+10]);
                slotFloats[i+1] = slotFloats[i+8] - (12 * slotData[i+10]);
                break;
            case 2:
                slotFloats[i+0] = slotFloats[i+7] + (12 * slotData[i+10]);
                slotFloats[i+1] = slotFloats[i+8] - (12 * slotData[i+10]);
                break;
        }
        slotData[i+10]++;
        // Steps run 0..45, so every 46 ticks the entity jumps back to its base point and starts
        // over.
        if (slotData[i+10] > 45) slotData[i+10] = 0;
    }

    // Kind 9 has no per-tick behaviour.
    private void updateIdleA(int i) {
    }

    // Kind 10 has no per-tick behaviour.
    private void updateIdleB(int i) {
    }

    /** Sends a Flurry "Pickup" event for the collected pickup kind. */
    private void logPickupEvent(int kind, int attempt) {
        // The parameter map is shared through GameState, so it is cleared first to drop keys left
        // by earlier events.
        GameState.eventParams.clear();
        // Progress is sent as text because the map takes string values.
        GameState.eventParams.put("PercentComp", "" + GameContext.runner.progressPercent);
        if (kind == 0) {
            GameState.eventParams.put("Coin", "");
        } else if (kind == 1) {
            GameState.eventParams.put("Free", "");
        } else if (kind == 2) {
            GameState.eventParams.put("AutoPointsON", "");
            GameState.eventParams.put("Count", "" + GameState.autoPointsCount);
        } else {
            // Any kind other than 0, 1 or 2 reports the attempt number given by the caller;
            // updateTapTarget passes 123 with 3 minus the remaining tries.
            GameState.eventParams.put("AutoPoints_Attempt", "" + attempt);
        }
        // FlurryAgent.logEvent sends the event named Pickup with the parameters collected above.
        FlurryAgent.logEvent("Pickup", GameState.eventParams);
    }

    /** Kind 23: swings back and forth at a corner around the runner, rotated with the runner. */
    private void updateOrbit(int i) {
        float targetX;
        float targetY;
        // Frame 239 for the first 30 ticks, then 240/241 alternating every 8 ticks up to tick 239.
        if (slotData[i+3] < 30) {
            setFrame(i, 239);
        } else if (slotData[i+3] < 240) {
            setFrame(i, 240 + ((slotData[i+3] >> 3) & 1));
        } else {
            // At tick 240 the timer restarts at a random 0..7 and the frame is left unchanged for
            // that tick, so the next cycle starts slightly offset.
            slotData[i+3] = GameState.random.nextInt() & 7;
        }
        // [10] picks the corner: 0 near left, 1 near right, 2 far left, any other value far right;
        // the target is 280 to the side of the runner and 130 or 830 past its worldX.
        switch (slotData[i+10]) {
            case 0:
                targetX = GameContext.runner.drawX - 280.0f;
                targetY = (GameContext.runner.worldX + 400.0f) - 270.0f;
                // Left corners use swing side 0 (angle 210..330) and right corners side 1
                // (30..150); see clampSwingAngle.
                slotData[i+13] = clampSwingAngle(0, slotData[i+11], slotData[i+13]);
                // [12] counts down to the next reversal of the swing; it starts at 0 from
                // initSlot, so the first tick already reverses [11] to 1 and picks a countdown.
                slotData[i+12]--;
                if (slotData[i+12] <= 0) {
                    slotData[i+12] = (GameState.random.nextInt() & 63) + 80;
                    // A new countdown of 80..143 ticks is picked and the swing direction in [11]
                    // is toggled between 0 and 1.
                    slotData[i+11] = slotData[i+11] ^ 1;
                    break;
                }
                break;
            case 1:
                targetX = GameContext.runner.drawX + 280.0f;
                targetY = (GameContext.runner.worldX + 400.0f) - 270.0f;
                slotData[i+13] = clampSwingAngle(1, slotData[i+11], slotData[i+13]);
                slotData[i+12]--;
                if (slotData[i+12] <= 0) {
                    slotData[i+12] = (GameState.random.nextInt() & 63) + 80;
                    slotData[i+11] = slotData[i+11] ^ 1;
                    break;
                }
                break;
            case 2:
                targetX = GameContext.runner.drawX - 280.0f;
                targetY = (GameContext.runner.worldX + 1100.0f) - 270.0f;
                slotData[i+13] = clampSwingAngle(0, slotData[i+11], slotData[i+13]);
                slotData[i+12]--;
                if (slotData[i+12] <= 0) {
                    slotData[i+12] = (GameState.random.nextInt() & 63) + 80;
                    slotData[i+11] = slotData[i+11] ^ 1;
                    break;
                }
                break;
            default:
                targetX = GameContext.runner.drawX + 280.0f;
                targetY = (GameContext.runner.worldX + 1100.0f) - 270.0f;
                slotData[i+13] = clampSwingAngle(1, slotData[i+11], slotData[i+13]);
                slotData[i+12]--;
                if (slotData[i+12] <= 0) {
                    slotData[i+12] = (GameState.random.nextInt() & 63) + 80;
                    slotData[i+11] = slotData[i+11] ^ 1;
                    break;
                }
                break;
        }
        // The target is rotated by the runner's rotationAngle around the pivot (drawX, worldX +
        // 1320) with the standard 2D rotation.
        double radians = Math.toRadians(GameContext.runner.rotationAngle);
        float pivotX = GameContext.runner.drawX;
        float pivotY = GameContext.runner.worldX + 1320.0f;
        double dx = targetX - pivotX;
        double dy = targetY - pivotY;
        // For case 0 with rotation 90 the offset (-280, -1190) becomes (1190, -280), placing the
        // entity 1190 right of and 280 above the pivot.
        slotFloats[i+0] = pivotX + (float) (Math.cos(radians) * dx - Math.sin(radians) * dy);
        slotFloats[i+1] = pivotY + (float) (dx * Math.sin(radians) + dy * Math.cos(radians));
        // The drawn angle is the swing angle plus the runner's rotation, brought back into range
        // once if it exceeds 360.
        slotData[i+8] = slotData[i+13] + GameContext.runner.rotationAngle;
        if (slotData[i+8] > 360) slotData[i+8] = slotData[i+8] - 360;
    }

    /** Moves the slot to dead state and decrements active entity count. */
    private void releaseSlot(int i) {
        // Only the kind is cleared; the other fields stay until initSlot reuses the slot.
        // activeCount drops on every call, so each occupied slot must be released exactly once.
        this.slotData[i] = 0;
        this.activeCount--;
    }

    /** Kind 22: held at a corner of the runner and rotated with it. */
    private void updateCorner(int i) {
        float anchorX = GameContext.runner.drawX - 260.0f;
        float anchorY = GameContext.runner.worldX + 400.0f;
        int angleOffset = 0;
        // Corners 1 and 3 face angle offset 0 while 2 and any other value (including 0) face 180;
        // the default keeps the near-left anchor set above.
        switch (slotData[i+10]) {
            case 1:
                anchorX = GameContext.runner.drawX + 260.0f;
                anchorY = GameContext.runner.worldX + 400.0f;
                break;
            case 2:
                anchorX = GameContext.runner.drawX - 260.0f;
                anchorY = GameContext.runner.worldX + 1100.0f;
                angleOffset = 180;
                break;
            case 3:
                anchorX = GameContext.runner.drawX + 260.0f;
                anchorY = GameContext.runner.worldX + 1100.0f;
                break;
            // The default covers direction 0 and any value outside 1..3.
            default:
                angleOffset = 180;
                break;
        }
        // The runner's jitter is added so the entity shakes with the runner.
        float targetX = anchorX + GameContext.runner.jitterX;
        float targetY = anchorY - GameContext.runner.jitterY;
        double radians = Math.toRadians(GameContext.runner.rotationAngle);
        float pivotX = GameContext.runner.drawX;
        float pivotY = GameContext.runner.worldX + 1320.0f;
        double dx = targetX - pivotX;
        double dy = targetY - pivotY;
        slotFloats[i+0] = pivotX + (float) (Math.cos(radians) * dx - Math.sin(radians) * dy);
        slotFloats[i+1] = pivotY + (float) (dx * Math.sin(radians) + dy * Math.cos(radians));
        // Same pivot and rotation as updateOrbit; the drawn angle follows the runner plus the
        // corner's offset, wrapped once above 360.
        slotData[i+8] = GameContext.runner.rotationAngle + angleOffset;
        if (slotData[i+8] > 360) slotData[i+8] = slotData[i+8] - 360;
    }

    /** Decrements an angle, wrapping to 360. */
    private int prevAngle(int angle) {
        int previous = angle - 1;
        // Angles stay in 1..360: 1 steps to 360, and 0 or below also becomes 360.
        return previous <= 0 ? 360 : previous;
    }

    /**
     * Kind 24: pickup.
     * Phase 0: waits to be tapped, then applies the pickup.
     * Phase 1: pop animation.
     * Phase 2: flies away (coin, free pickup) or toward the runner (auto points).
     * Type 3 is a pulsing marker that disappears when hideMarkers is set.
     */
    private void updateTapTarget(int i) {
        float distance;
        // Type 3 is only a marker: its scale pulses between 2.2 and 2.2 plus a tenth of what
        // hud.pingPong gives for the low 4 bits of the frame counter, and it never reaches the tap
        // or flight code below.
        if (slotData[i+11] == 3) {
            slotFloats[i+6] = (GameContext.hud.pingPong(GameState.frameCounter & 15, 0, 7) * 0.1f) + 2.2f;
            // Released as soon as hideMarkers is nonzero; the return right after keeps the
            // released slot from being updated further.
            if (GameState.hideMarkers != 0) releaseSlot(i);
            return;
        }
        // Phase 0 waits for a tap, phase 1 plays the pop, and phase 2 has no case here because all
        // of its work is the flight code after the switch.
        switch (slotData[i+10]) {
            case 0:
                // The animation step changes every 2 ticks of the slot timer.
                setFrameForType(i, slotData[i+3] >> 1);
                if (GameState.touchPending) {
                    // The hit box is 460 world units wide centred on x and 600 tall starting 350
                    // above y, converted to pixels with the scroll taken off y, so it matches what
                    // drawLayer shows.
                    float left = (slotFloats[i+0] - 230.0f) * GameState.scale;
                    if (GameState.touchX >= left) {
                        if (GameState.touchX < left + (460.0f * GameState.scale)) {
                            float relativeTop = (slotFloats[i+1] - 350.0f) - GameContext.track.scrollX;
                            float top = (relativeTop * GameState.scale);
                            if (GameState.touchY >= top && GameState.touchY < top + (GameState.scale * 600.0f)) {
                                // The touch is consumed here, so no other target checked later in
                                // the same tick can take the same tap.
                                GameState.touchPending = false;
                                // Tapping a pickup also clears any track selection that is active.
                                if (GameState.selectionIndex != -1) GameContext.track.clearSelection();
                                switch (slotData[i+11]) {
                                    case 0:
                                        // Sound flags are assigned here rather than ORed, so the
                                        // pickup sound replaces any flags requested earlier in the
                                        // tick.
                                        SoundManager.pendingFlags = 262144;
                                        // A coin adds the reward from ads.coinReward to the step
                                        // count.
                                        GameContext.games.setStepCount(GameContext.games.getStepCount() + GameContext.ads.coinReward());
                                        logPickupEvent(0, 0);
                                        break;
                                    case 1:
                                        SoundManager.pendingFlags = 1048576;
                                        // The free pickup restarts the level through the runner.
                                        GameContext.runner.resetLevel();
                                        logPickupEvent(1, 0);
                                        break;
                                    default:
                                        // Auto points: several pickups are needed to switch it on
                                        GameContext.runner.onAutoPointsPickup();
                                        // Auto points switch on only when this counter reaches
                                        // exactly 0; each earlier pickup logs its attempt, e.g. 2
                                        // tries left after the decrement logs attempt 1.
                                        GameState.autoPointsTries--;
                                        if (GameState.autoPointsTries == 0) {
                                            SoundManager.pendingFlags = 2048;
                                            GameContext.hud.startCountdown(0);
                                            GameState.autoPointsOn = true;
                                            GameState.autoPointsCount++;
                                            logPickupEvent(2, 0);
                                        } else {
                                            SoundManager.pendingFlags = 524288;
                                            // 123 is not 0, 1 or 2, so logPickupEvent takes its
                                            // attempt branch.
                                            logPickupEvent(123, 3 - GameState.autoPointsTries);
                                        }
                                        break;
                                }
                                // The timer is set to 0 and the update loop raises it to 1 before
                                // the next tick, so the pop starts at timer 1.
                                slotData[i+10] = 1;
                                slotData[i+3] = 0;
                                // The current scale is saved in [7] so the pop can grow from it
                                // and return to it.
                                slotFloats[i+7] = slotFloats[i+6];
                                break;
                            }
                        }
                    }
                }
                break;
            case 1:
                // The first frame is held for timer 0..5, after which the timer itself drives the
                // frame.
                if (slotData[i+3] <= 5) {
                    setFrameForType(i, 0);
                } else {
                    setFrameForType(i, slotData[i+3]);
                }
                // Coins pop by (14 - timer) / 2 in integer arithmetic: timer 1 and 2 add 6, timer
                // 3 adds 5; other types add (14 - timer) * 0.4, i.e. 5.2 at timer 1.
                if (slotData[i+11] == 0) {
                    slotFloats[i+6] = slotFloats[i+7] + ((14 - slotData[i+3]) / 2);
                } else {
                    slotFloats[i+6] = slotFloats[i+7] + ((14 - slotData[i+3]) * 0.4f);
                }
                // At timer 14 the scale is back to the saved value and flight takes over.
                if (slotData[i+3] >= 14) {
                    slotFloats[i+6] = slotFloats[i+7];
                    slotData[i+10] = 2;
                    break;
                }
                break;
        }
        // Flight starts during the pop from timer 4, so the pickup already moves while it is still
        // enlarged.
        if (slotData[i+10] == 1 && slotData[i+3] >= 4 || slotData[i+10] == 2) {
            switch (slotData[i+11]) {
                // Auto points home on the runner: x speed changes by 1 per tick while more than 50
                // away, and y speed shifts by 1 toward the runner's worldX.
                case 2:
                    if (slotFloats[i+0] < GameContext.runner.drawX) {
                        distance = GameContext.runner.drawX - slotFloats[i+0];
                        if (distance > 50.0f) slotFloats[i+2] += 1.0f;
                    } else {
                        distance = slotFloats[i+0] - GameContext.runner.drawX;
                        if (distance > 50.0f) slotFloats[i+2] -= 1.0f;
                    }
                    // Because y speed is subtracted, lowering [3] while the entity is above worldX
                    // pulls it toward larger y, i.e. toward the runner.
                    if (slotFloats[i+1] < GameContext.runner.worldX) {
                        slotFloats[i+3] -= 1.0f;
                    } else {
                        slotFloats[i+3] += 1.0f;
                    }
                    applyVelocity(i);
                    setFrameForType(i, slotData[i+3]);
                    // Only the horizontal gap is tested, so the pickup is released once it is
                    // within 100 in x regardless of its y.
                    if (distance < 100.0f) releaseSlot(i);
                    break;
                default:
                    // Same swing around x 1200 as phase 0 in updateCoin.
                    if (slotFloats[i] < 1200.0f) {
                        slotFloats[i+2] = slotFloats[i+2] + 1.0f;
                        if (slotFloats[i] > 900.0f) {
                            slotFloats[i+2] = slotFloats[i+2] + 1.0f;
                        }
                    } else {
                        slotFloats[i+2] -= 1.0f;
                    }
                    slotFloats[i+3] += 0.4f;
                    switch (slotData[i+11]) {
                        case 0:
                            // coinCollected is set again on every tick a type-0 pickup is flying.
                            GameState.coinCollected = true;
                            break;
                    }
                    applyVelocity(i);
                    setFrameForType(i, slotData[i+3]);
                    // Released on the first tick after drawLayer finds it off screen.
                    if (slotData[i+1] == 0) releaseSlot(i);
                    break;
            }
        }
    }

    /** Increments angle with wrap-around at 360. */
    private int nextAngle(int angle) {
        int next = angle + 1;
        // Angles stay in 0..359: 359 steps to 0.
        return next >= 360 ? 0 : next;
    }

    /** Kind 30: counts down slot 10 and releases the slot at 0; the scale follows the countdown, capped at 3. */
    private void updateTimedFade(int i) {
        slotData[i+10]--;
        // The scale is still written on the releasing tick; nothing reads it afterwards because
        // the kind is now 0.
        if (slotData[i+10] <= 0) releaseSlot(i);
        // Scale follows the countdown: spawnAt's 40 gives 3.0 (capped) until the count drops below
        // 30, then 2.9, 2.8 ... down to 0.1.
        float scale = slotData[i+10] * 0.1f;
        if (scale > 3.0f) scale = 3.0f;
        slotFloats[i+6] = scale;
    }

    /** Steps a swing angle one degree in the given direction until it reaches the limit of its side. */
    private int clampSwingAngle(int side, int direction, int angle) {
        // Direction 0 turns the angle up one degree per call until it reaches 330 on side 0 or 150
        // on side 1.
        if (direction == 0) {
            if (side == 0) {
                if (angle >= 330) return angle;
            } else {
                if (angle >= 150) return angle;
            }
            return nextAngle(angle);
        }
        // Direction 1 turns it down until 210 on side 0 or 30 on side 1, so starting from 270 or
        // 90 the swing covers 60 degrees each way.
        if (side == 0) {
            if (angle <= 210) return angle;
        } else {
            if (angle <= 30) return angle;
        }
        return prevAngle(angle);
    }

    /** Kind 21: moves, grows for 60 ticks, shrinks for 5 and is released. */
    private void updateSmoke(int i) {
        applyVelocity(i);
        // Grows from 2.1 to about 4.46 over ticks 0..59 while the frame alternates 230/231 every 4
        // ticks.
        if (slotData[i+3] < 60) {
            setFrame(i, 230 + ((slotData[i+3] >> 2) & 1));
            slotFloats[i+6] = 2.1f + ((slotData[i+3] / 60.0f) * 2.4f);
        } else if (slotData[i+3] < 65) {
            setFrame(i, 230 + ((slotData[i+3] >> 2) & 1));
            // Ticks 60..64 shrink it from 4.5 to 0.9, and tick 65 releases it.
            slotFloats[i+6] = (1.0f - ((slotData[i+3] - 60) / 5.0f)) * 4.5f;
        } else {
            releaseSlot(i);
        }
    }
    /** Stores the current frame and re-reads the atlas size so bounds stay correct. */
    private void setFrame(int i, int frame) {
        // Any write to [2] that bypasses this method keeps the width and height of the frame that
        // was there before.
        slotData[i+2] = frame;
        updateFrameSize(i);
    }

    /** Kind 19: moves and grows, shrinks, stays hidden, then restarts from its base point. */
    private void updateGrowing(int i) {
        applyVelocity(i);
        // Ticks 0..119 grow the scale from 1.5 to about 3.48 with the frame alternating every 8
        // ticks.
        if (slotData[i+3] < 120) {
            setFrame(i, 230 + ((slotData[i+3] >> 3) & 1));
            slotFloats[i+6] = 1.5f + ((slotData[i+3] / 120.0f) * 2.0f);
        } else if (slotData[i+3] < 125) {
            setFrame(i, 230 + ((slotData[i+3] >> 3) & 1));
            // Ticks 120..124 shrink it from 3.5 to 0.7.
            slotFloats[i+6] = (1.0f - ((slotData[i+3] - 120) / 5.0f)) * 3.5f;
        } else if (slotData[i+3] < 180) {
            // Frame 0 is shown for ticks 125..179 while the entity keeps moving.
            setFrame(i, 0);
        } else {
            // At tick 180 it jumps back to its base point and the timer restarts; the update loop
            // raises it to 1 before the next tick.
            slotFloats[i+0] = slotFloats[i+7];
            slotFloats[i+1] = slotFloats[i+8];
            slotData[i+3] = 0;
        }
    }

    /** Updates the entity size from its current frame's atlas size. */
    private void updateFrameSize(int i) {
        // The renderer packs the width into the low 16 bits and the height into the high bits, so
        // a packed value of 0x00C80064 gives width 100 and height 200.
        int packed = GameContext.renderer.packAtlasSize(this.slotData[i+2]);
        this.slotFloats[i+4] = packed & 0xFFFF;
        this.slotFloats[i+5] = packed >> 16;
    }

    /** Notifies the game while the focused target is visible. */
    private void reportFocusVisible(int i) {
        // The visible flag is from the last draw, so the HUD is told only while the focused target
        // was on screen.
        if (this.slotData[i+1] != 0 && this.focusIndex == i) {
            GameContext.hud.onBannerRowVisible();
        }
    }

    /** Kind 17: switches frame by progress; released when the entity it belongs to is gone. */
    private void updateVehicleState(int i) {
        // Only the part (frames 280/281) acts; the base of the pair, frame 279, has no per-tick
        // behaviour.
        if (this.slotData[i+2] == 281 || this.slotData[i+2] == 280) {
            // [11] holds the base's slot offset; the part is released once that slot has kind 0.
            if (this.slotData[this.slotData[i+11] + 0] == 0) {
                releaseSlot(i);
                return;
            }
            // Frame 281 is shown near the end of the run (progress above 95%) or while the
            // runner's (worldX + 500) / 1400 is below the row in [10]: for row 3, worldX 3000
            // gives 2.5 and shows 281, worldX 4000 gives 3.21 and shows 280.
            if (GameContext.runner.progressPercent > 95.0f) {
                this.slotData[i+2] = 281;
            } else if ((GameContext.runner.worldX + 500.0f) / 1400.0f < this.slotData[i+10]) {
                this.slotData[i+2] = 281;
            } else {
                this.slotData[i+2] = 280;
            }
        }
    }

    /** Kind 20 — frame toggled between 321/322 based on bit 3 of duration timer. */
    private void updateFrameToggle(int i) {
        // Frame 321 for 8 ticks, then 322 for 8, following bit 3 of the slot timer.
        setFrame(i, 321 + ((this.slotData[i+3] >> 3) & 1));
    }

    /** Kind 16: two-frame obstacle that the player can knock aside. */
    private void updateKnockable(int i) {
        // Frame 249 appears while timer bits 2 and 3 are both set, i.e. for ticks 12..15 of every
        // 16.
        int frameOffset = (slotData[i+3] & 12) == 12 ? 1 : 0;
        // Written directly, so the size stays that of the frame given at spawn time.
        slotData[i+2] = 248 + frameOffset;
        applyVelocity(i);
        if (slotData[i+9] != 0) {
            slotData[i+8] += 2 * slotFloats[i+2];
            if (slotFloats[i+2] == 0.0f) slotFloats[i+3] = 0.0f;
            applyDrag(i, -0.07f, -0.07f);
            if (collidesWithOthers(i)) {
                slotFloats[i+3] = 0.0f;
                slotFloats[i+2] = 0.0f;
            }
        } else if (slotData[i+1] != 0 && touchesRunner(i, false)) {
            // Unlike updateBouncer this kind can be hit anywhere across the track.
            slotData[i+9] = 1;
            float speedX = ((float)(GameState.random.nextInt() & 3)) + 4.0f;
            float speedY = ((float)(GameState.random.nextInt() & 7)) + 10.0f;
            slotFloats[i+2] = slotFloats[i] < GameContext.runner.drawX ? -speedX : speedX;
            slotFloats[i+3] = speedY;
            slotData[i+14] = 1;
            SoundManager.pendingFlags |= 64;
        }
    }

    /**
     * Spawns a kind 25 drifter with frame 12 at the runner, on layer 1, with scale 3.2.
     */
    void showLastTapHint() {
        int slot = allocSlot();
        if (slot != -1) {
            initSlot(slot, 25, 12);
            slotFloats[slot + 0] = GameContext.runner.drawX;
            slotFloats[slot + 1] = GameContext.runner.worldX;
            // A y speed of 50 throws it hard toward smaller y; updateDrifter then adds 0.4 per
            // tick and pulls x toward 400.
            slotFloats[slot + 3] = 50.0f;
            slotData[slot + 14] = 1;
            // Marked visible up front so updateDrifter does not release it before its first draw.
            slotData[slot + 1] = 1;
            slotFloats[slot + 6] = 3.2f;
        }
    }

    /**
     * Kind 6 has no case in updateAllSlots, so these entities only age and are released once far
     * below the screen; they also block knocked entities unless their frame is 13.
     */
    void spawnVolley(int type, int depthLane, float x, float y, int flipX, int flipY, float scale, int timer) {
        // Each row is 1400 world units deep, so row 2 with y 300 is placed at 3100.
        float rawYDepth = (depthLane * 1400) + y;
        int slot = allocSlot();
        if (slot != -1) {
            initSlot(slot, 6, type);
            slotFloats[slot + 0] = x;
            slotFloats[slot + 1] = rawYDepth;
            slotData[slot + 6] = flipX;
            slotData[slot + 7] = flipY;
            slotFloats[slot + 6] = scale;
            slotData[slot + 3] = timer;
        }
    }

    /**
     * Frame 323 on the kind 6 path, so it blocks knocked entities.
     */
    void spawnSmallShot(int depthLane, float x, float y, int flipX, float scale) {
        float rawYDepth = (depthLane * 1400) + y;
        int slot = allocSlot();
        if (slot != -1) {
            initSlot(slot, 6, 323);
            slotFloats[slot + 0] = x;
            slotFloats[slot + 1] = rawYDepth;
            slotData[slot + 6] = flipX;
            slotFloats[slot + 6] = scale;
        }
    }

    /**
     * Frame 228 with kind 6 behaviour.
     */
    void spawnFloater(int depthLane, float x, float y, float scale) {
        float rawYDepth = (depthLane * 1400) + y;
        int slot = allocSlot();
        if (slot != -1) {
            initSlot(slot, 6, 228);
            slotFloats[slot + 0] = x;
            slotFloats[slot + 1] = rawYDepth;
            // An angle of exactly 90 makes drawLayer treat the sprite as reaching one extra height
            // lower when deciding if it is on screen.
            slotData[slot + 8] = 90;
            slotFloats[slot + 6] = scale;
        }
    }

    /**
     * Frame 31 with kind 6 behaviour, turned by the given angle.
     */
    void spawnDrop(int depthLane, float x, float y, int angle, float scale) {
        float rawYDepth = (depthLane * 1400) + y;
        int slot = allocSlot();
        if (slot != -1) {
            initSlot(slot, 6, 31);
            slotFloats[slot + 0] = x;
            slotFloats[slot + 1] = rawYDepth;
            slotData[slot + 8] = angle;
            slotFloats[slot + 6] = scale;
        }
    }

    /**
     * Unlike the other kind 6 spawners, y is taken as a world y with no row offset.
     */
    void spawnWave(int type, float x, float y, int flipX, float scale) {
        int slot = allocSlot();
        if (slot != -1) {
            initSlot(slot, 6, type);
            slotFloats[slot + 0] = x;
            slotFloats[slot + 1] = y;
            slotData[slot + 6] = flipX;
            slotFloats[slot + 6] = scale;
        }
    }

    /** Kind 7: runner along a side lane; in theme 2 sometimes a larger one entering from off screen. */
    void spawnSideRunner(int depthLane, int side, float x, float speed, int frame) {
        // Side 0 runs at row y 556 facing 180 and side 1 at 838 facing 0.
        float rawYDepth = (depthLane * 1400) + (side == 0 ? 556.0f : 838.0f);
        int angle = side == 0 ? 180 : 0;
        float scale;
        // In theme 2, 5 of 16 random values (0..4) replace the runner with a larger one.
        if (LevelRenderer.theme == 2 && (GameState.random.nextInt() & 15) <= 4) {
            // Frame 327 for 9 of 16 values, otherwise 326.
            if ((GameState.random.nextInt() & 15) <= 8) {
                frame = 327;
            } else {
                frame = 326;
            }
            // Half the time the facing is flipped.
            if ((GameState.random.nextInt() & 15) <= 7) {
                angle = angle != 0 ? 0 : 180;
            }
            // The replacement starts off screen on the side nearest its given x: -350 when x is
            // below 800, otherwise 1950.
            if (x < 800.0f) {
                x = -350.0f;
            } else {
                x = 1950.0f;
            }
            scale = 2.4f;
        } else {
            scale = 1.7f;
        }

        int slot = allocSlot();
        if (slot != -1) {
            initSlot(slot, 7, frame);
            slotFloats[slot + 0] = x;
            slotFloats[slot + 1] = rawYDepth;
            // The facing is stored only for side 0; side 1 keeps the 0 left by initSlot.
            if (side == 0) {
                slotData[slot + 8] = angle;
            }
            if (side == 0) {
                // Side 0 moves toward smaller x and side 1 toward larger x, with the caller's
                // speed.
                slotFloats[slot + 2] = -speed;
            } else {
                slotFloats[slot + 2] = speed;
            }
            slotFloats[slot + 6] = scale;
        }
    }

    /**
     * The new kind 5 entity is already knocked ([9] = 1) on layer 1, so updateWobble spins and
     * slows it from the first tick.
     */
    void spawnCrash(float x, float y) {
        int slot = allocSlot();
        if (slot != -1) {
            initSlot(slot, 5, 292);
            slotFloats[slot + 0] = x;
            slotFloats[slot + 1] = y;

            float speedX = ((float) (GameState.random.nextInt() & 3)) + 4.0f;
            float speedY = ((float) (GameState.random.nextInt() & 7)) + 12.0f;

            // It flies outward from the screen middle at x 800, with x speed 4..7 and y speed
            // 12..19.
            slotFloats[slot + 2] = slotFloats[slot + 0] < 800.0f ? -speedX : speedX;
            slotFloats[slot + 3] = speedY;
            slotData[slot + 9] = 1;
            slotData[slot + 14] = 1;
        }
    }

    private int walkFrameA(int n) {
        // The timer is divided by 4 and wrapped to the 4-entry table, so the frame changes every 4
        // ticks.
        return walkCycleA[(n >> 2) & 3];
    }

    private int walkFrameB(int n) {
        return walkCycleB[(n >> 2) & 3];
    }

    /** Sets the animation frame for the pickup type stored in slot 11. */
    private void setFrameForType(int i, int step) {
        int[] ids;
        // Type 0 uses the 8 coin frames directly; type 1 uses the free-pickup table and every
        // other type the auto points table.
        switch (slotData[i+11]) {
            case 0:
                setFrame(i, sprite_frames[step & 7]);
                return;
            case 1:
                ids = freePickupFrames;
                break;
            default:
                ids = autoPointsFrames;
                break;
        }
        // A table entry lasts 2 steps and the 7 entries wrap: step 6 gives index 3, which is 211
        // with the reverse bit.
        int idx = (step >> 1) % 7;
        slotData[i+6] = 0;
        // The reverse bit sets the horizontal flip flag and is stripped before the frame is
        // stored.
        if ((ids[idx] & REVERSE_MASK) != 0) {
            slotData[i+6] = 1;
        }
        setFrame(i, ids[idx] & FRAME_MASK);
    }

    /** Applies drag, clamping velocity to zero when it crosses zero. */
    private void applyDrag(int i, float dragX, float dragY) {
        // Both drags are expected to be negative. Each speed's magnitude shrinks by |drag| per tick and
        // stops at 0 instead of changing sign. For example, speed 5 with dragX = -0.03 reaches 0 on
        // tick 167.
        if (slotFloats[i + 2] >= 0.0f) {
            slotFloats[i + 2] = slotFloats[i + 2] + dragX;
            if (slotFloats[i + 2] < 0.0f) slotFloats[i + 2] = 0.0f;
        } else {
            slotFloats[i + 2] = slotFloats[i + 2] - dragX;
            if (slotFloats[i + 2] > 0.0f) slotFloats[i + 2] = 0.0f;
        }
        if (slotFloats[i + 3] >= 0.0f) {
            slotFloats[i + 3] = slotFloats[i + 3] + dragY;
            if (slotFloats[i + 3] < 0.0f) slotFloats[i + 3] = 0.0f;
        } else {
            slotFloats[i + 3] = slotFloats[i + 3] - dragY;
            if (slotFloats[i + 3] > 0.0f) slotFloats[i + 3] = 0.0f;
        }
    }

    /** Checks if entity i overlaps any visible entity of the blocking kinds. */
    private boolean collidesWithOthers(int i) {
        float scl = slotFloats[i + 6];
        float w = slotFloats[i + 4];
        float h = slotFloats[i + 5];
        // Boxes are centred on x, y with scaled width and height, the same box drawLayer uses
        // before converting to pixels.
        float left = slotFloats[i + 0] - ((w * scl) / 2.0f);
        float top = slotFloats[i + 1] - ((h * scl) / 2.0f);
        float right = left + (w * scl);
        float bottom = top + (h * scl);
        // With no active entities there is nothing to hit.
        if (this.activeCount == 0) return false;
        int found = 0;
        int pos = 0;
        // The scan stops once it has passed activeCount occupied slots, so a wrong count would
        // make it skip slots or scan them all.
        for (int n = 0; n < MAX_SLOTS && found != this.activeCount; n++) {
            int kind = this.slotData[pos];
            if (kind != 0) {
                // Only entities drawn on the last frame can block.
                if (this.slotData[pos + 1] != 0) {
                    boolean blocking = false;
                    switch (kind) {
                        case 6:
                            // Kind 6 blocks unless its frame is 13; kinds 12, 14, 18 and 20 always
                            // block. None of the kinds that call this method is a blocking kind,
                            // so an entity never collides with itself.
                            if (this.slotData[pos + 2] == 13) blocking = false;
                            else blocking = true;
                            break;
                        case 12:
                        case 14:
                        case 18:
                        case 20:
                            blocking = true;
                            break;
                    }
                    if (blocking) {
                        float os = slotFloats[pos + 6];
                        float ow = slotFloats[pos + 4];
                        float oh = slotFloats[pos + 5];
                        float ol = slotFloats[pos + 0] - ((ow * os) / 2.0f);
                        float ot = slotFloats[pos + 1] - ((oh * os) / 2.0f);
                        // Touching edges count as overlap, since only strictly separated boxes are
                        // rejected.
                        if (!(ol + (ow * os) < left) && !(ol > right) && !(ot + (oh * os) < top) && !(ot > bottom))
                            return true;
                    }
                }
                found++;
            }
            pos += SLOT_SIZE;
        }
        return false;
    }

    /** Checks if entity i overlaps the player's area (short range when shortRange is set). */
    private boolean touchesRunner(int i, boolean shortRange) {
        // Tests overlap with a box around the runner rather than with the screen: 384 wide centred
        // on drawX, from worldX to worldX + 2640, or only to worldX + 400 with shortRange.
        float scl = slotFloats[i + 6];
        float w = slotFloats[i + 4];
        float h = slotFloats[i + 5];
        float left = slotFloats[i + 0] - ((w * scl) / 2.0f);
        float top = slotFloats[i + 1] - ((h * scl) / 2.0f);
        float camLeft = GameContext.runner.drawX - 192.0f;
        // Subtracting 0 keeps the box top exactly at the runner's worldX.
        float camTop = GameContext.runner.worldX - 0.0f;
        if (camLeft + 384.0f < left) return false;
        if (camLeft > left + (w * scl)) return false;
        if ((shortRange ? camTop + 400.0f : camTop + 2640.0f) < top) return false;
        if (camTop > top + (h * scl)) return false;
        return true;
    }

    /** Draws all on-screen entities of one layer and marks which are visible. */
    private void drawLayer(int layer) {
        // With nothing active, drawnCount keeps its value from the previous pass.
        if (activeCount == 0) return;
        // drawnCount is per layer: each call starts from 0.
        drawnCount = 0;
        int found = 0;
        int pos = 0;
        for (int n = 0; n < MAX_SLOTS && found != this.activeCount; n++) {
            if (this.slotData[pos] != 0) {
                if (this.slotData[pos + 14] == layer) {
                    int angle = this.slotData[pos + 8];
                    float w = slotFloats[pos + 4];
                    float h = slotFloats[pos + 5];
                    float scl = slotFloats[pos + 6];
                    // Pixel size is atlas size times entity scale times screen scale: width 100,
                    // scale 2 and screen scale 0.5 give 100 pixels.
                    float dw = w * GameState.scale * scl;
                    float dh = h * GameState.scale * scl;
                    // X 800 with width 100 and scale 2 gives a left edge of (800 - 100) * 0.5 =
                    // 350 pixels; y also has the track scroll taken off.
                    float dx = (slotFloats[pos + 0] - w * scl / 2.0f) * GameState.scale;
                    float dy = (slotFloats[pos + 1] - GameContext.track.scrollX - h * scl / 2.0f) * GameState.scale;
                    float entBottom = dy + dh;
                    // Sprites turned by 90 degrees reach further down
                    if (angle == 90) entBottom += dh;
                    // The visible flag is cleared first and set again only if the entity is drawn,
                    // so it always reflects this pass.
                    slotData[pos + 1] = 0;
                    // An entity is drawn if any part of it lies between the top and bottom of the
                    // screen; horizontal position is not tested.
                    if (entBottom > 0.0f && dy < GameState.screenHeight) {
                        if (this.slotData[pos] != 23) {
                            GameContext.renderer.addRotatedTile(this.slotData[pos + 2], dx, dy, dw, dh, angle, dx + dw / 2.0f, dy + dh / 2.0f, this.slotData[pos + 6] != 0, this.slotData[pos + 7] != 0);
                        } else {
                            // Kind 23 rotates around a point 85% of the way down the sprite
                            // instead of its centre.
                            GameContext.renderer.addRotatedTile(this.slotData[pos + 2], dx, dy, dw, dh, angle, dx + dw / 2.0f, dy + 0.85f * dh, this.slotData[pos + 6] != 0, this.slotData[pos + 7] != 0);
                        }
                        slotData[pos + 1] = 1;
                        drawnCount++;
                        // The kind 11 overlay is shown unless timer bits 3 and 4 are both set,
                        // i.e. for 24 of every 32 ticks.
                        if (this.slotData[pos] == 11 && (this.slotData[pos + 3] & 24) != 24) {
                            int tag = this.slotData[pos + 10] & 255;
                            // The low 8 bits of [10] pick the overlay: 88 gives 220, 94 gives 221,
                            // anything else 219.
                            int frame = tag != 88 ? (tag != 94 ? 219 : 221) : 220;
                            GameContext.renderer.setTileCoordScaled(219);
                            // GameState.tileWidth and tileHeight are enlarged by 1.3 in place
                            // right after setTileCoordScaled(219), and that size is used for the
                            // overlay.
                            GameState.tileWidth = GameState.tileWidth * 1.3f;
                            GameState.tileHeight = GameState.tileHeight * 1.3f;
                            LevelRenderer renderer = GameContext.renderer;
                            float scale = GameState.scale;
                            // The overlay sits 60 and 64 world units right of and below the
                            // entity's top-left corner.
                            renderer.addTile(frame, dx + 60.0f * scale, dy + scale * 64.0f, GameState.tileWidth, GameState.tileHeight, false, false);
                        }
                    }
                }
                found++;
            }
            pos += SLOT_SIZE;
        }
    }

    /**
     * Returns the offset of the lowest free slot, i.e. slot number times 16, which is the form
     * every other method expects.
     */
    private int allocSlot() {
        // A full pool returns -1 without scanning, and every spawner then skips its entity.
        if (this.activeCount == MAX_SLOTS) return -1;
        int pos = 0;
        for (int i = 0; i < MAX_SLOTS; i++) {
            if (this.slotData[pos] == 0) {
                this.activeCount++;
                // The count rises here, before the caller sets the kind with initSlot.
                return pos;
            }
            pos += SLOT_SIZE;
        }
        return -1;
    }

    /** Kind 25: drifts toward x = 400 while falling; released once invisible. */
    private void updateDrifter(int i) {
        // X speed changes by 1 per tick toward x 400, so the entity swings around that x.
        if (slotFloats[i + 0] < 400.0f) slotFloats[i + 2] = slotFloats[i + 2] + 1.0f;
        else slotFloats[i + 2] = slotFloats[i + 2] - 1.0f;
        slotFloats[i + 3] = slotFloats[i + 3] + 0.4f;
        applyVelocity(i);
        // Released on the first tick after it has been drawn off screen.
        if (slotData[i + 1] == 0) releaseSlot(i);
    }

    /** Kind 7: side runner that can be knocked aside outside the middle of the track. */
    private void updateSlider(int i) {
        // Same knocked-away handling as updateBouncer with drag 0.07, but without a walk cycle.
        applyVelocity(i);
        if (slotData[i + 9] != 0) {
            slotData[i + 8] += 2 * slotFloats[i + 2];
            if (slotFloats[i + 2] == 0.0f) slotFloats[i + 3] = 0.0f;
            applyDrag(i, -0.07f, -0.07f);
            if (collidesWithOthers(i)) {
                slotFloats[i + 3] = 0.0f;
                slotFloats[i + 2] = 0.0f;
            }
            return;
        }
        // Inside the middle band (x 420..1180) it cannot be hit.
        if (!(slotFloats[i] < 420.0f || slotFloats[i] > 1180.0f)) return;
        if (slotData[i + 1] != 0 && touchesRunner(i, false)) {
            slotData[i + 9] = 1;
            float speedX = ((float)(GameState.random.nextInt() & 3)) + 4.0f;
            float speedY = ((float)(GameState.random.nextInt() & 7)) + 10.0f;
            slotFloats[i + 2] = slotFloats[i] < GameContext.runner.drawX ? -speedX : speedX;
            slotFloats[i + 3] = speedY;
            slotData[i + 14] = 1;
            SoundManager.pendingFlags |= 64;
        }
    }

    /** Kind 5: knocked-away entity spinning until it stops or hits an obstacle. */
    private void updateWobble(int i) {
        // Kind 5 is always knocked: it spins by twice its x speed per tick and slows with drag
        // 0.03.
        applyVelocity(i);
        slotData[i + 8] += 2 * slotFloats[i + 2];
        if (slotFloats[i + 2] == 0.0f) slotFloats[i + 3] = 0.0f;
        applyDrag(i, -0.03f, -0.03f);
        if (collidesWithOthers(i)) {
            slotFloats[i + 3] = 0.0f;
            slotFloats[i + 2] = 0.0f;
        }
    }

    /** Kind 12: knocked away when the player comes close; also launches its linked entity. */
    private void updateShooter(int i) {
        applyVelocity(i);
        // [9] is 1 when hit by the runner and 2 when launched by a linked entity.
        if (slotData[i + 9] != 0) {
            // Launched entities move to layer 1.
            slotData[i + 14] = 1;
            // While y speed is above 8 the angle tilts: a directly hit entity turns up to 85, a
            // launched one turns down to 255 (starting from 359).
            if (slotFloats[i + 3] > 8.0f) {
                if (slotData[i + 9] == 1) {
                    if (slotData[i + 8] < 85) slotData[i + 8] = slotData[i + 8] + 1;
                } else {
                    if (slotData[i + 8] > 255) slotData[i + 8] = slotData[i + 8] - 1;
                }
            }
            // Y speed below 5 is dropped to 0 before drag, so the upward flight ends abruptly.
            if (slotFloats[i + 3] < 5.0f) slotFloats[i + 3] = 0.0f;
            if (slotData[i + 9] == 1) applyDrag(i, -0.1f, -0.1f);
            else applyDrag(i, -0.078f, -0.078f);
            return;
        }
        // [10] of 0 keeps the entity inert; -1 arms it with no linked slot; any other value is
        // taken as the offset of a slot to launch with it.
        if (slotData[i + 10] == 0) return;
        // Uses the short box, so the runner has to be within 400 of the entity's top.
        if (!touchesRunner(i, true)) return;
        slotData[i + 9] = 1;
        // X speed is 1..4, weaker than other knocks, and points away from the runner.
        float speedX = ((float)(GameState.random.nextInt() & 3)) + 1.0f;
        // Y speed follows the runner's scaleMultiplier, reduced by 1 from 24 up.
        float speedY = GameContext.runner.scaleMultiplier;
        if (speedY >= 24.0f) speedY = speedY - 1.0f;
        if (slotFloats[i + 0] < GameContext.runner.drawX) speedX = -speedX;
        slotFloats[i + 2] = speedX;
        slotFloats[i + 3] = speedY;
        // The track column at this entity's y is marked on screen.
        GameContext.track.setColumnToMarkOnScreen(GameContext.track.columnOf(slotFloats[i + 1]));
        // The linked slot gets state 2, the same x speed, y speed divided by 1.25 and angle 359,
        // so it tilts the other way while flying.
        if (slotData[i + 10] != -1) {
            int other = slotData[i + 10];
            slotData[other + 9] = 2;
            slotFloats[other + 2] = speedX;
            slotFloats[other + 3] = speedY / 1.25f;
            slotData[other + 8] = 359;
        }
        // Sound flag 32 is ORed in.
        SoundManager.pendingFlags |= 32;
    }

    /**
     * Kind 13: two-frame entity (290/291). With animateOnly set only the frame is updated;
     * otherwise it can be knocked aside by the player.
     */
    private void updateSwoop(int i, boolean animateOnly) {
        // Frame 291 appears for ticks 28..31 of every 32, 290 otherwise; written directly so the
        // size stays from spawn time.
        int frameOffset = (slotData[i+3] & 28) == 28 ? 1 : 0;
        slotData[i+2] = 290 + frameOffset;
        // updateBackground uses this path so the animation runs while nothing else moves.
        if (animateOnly) return;
        applyVelocity(i);
        if (slotData[i+9] != 0) {
            slotData[i+8] += 2 * slotFloats[i+2];
            if (slotFloats[i+2] == 0.0f) slotFloats[i+3] = 0.0f;
            applyDrag(i, -0.03f, -0.03f);
            if (collidesWithOthers(i)) {
                slotFloats[i+3] = 0.0f;
                slotFloats[i+2] = 0.0f;
            }
        } else if (slotData[i+1] != 0 && touchesRunner(i, false)) {
            slotData[i+9] = 1;
            float speedX = ((float)(GameState.random.nextInt() & 3)) + 4.0f;
            float speedY = ((float)(GameState.random.nextInt() & 7)) + 10.0f;
            // Unlike the other kinds, the direction is chosen by the screen middle x 800 instead
            // of the runner's position.
            slotFloats[i+2] = slotFloats[i] > 800.0f ? -speedX : speedX;
            slotFloats[i+3] = speedY;
            slotData[i+14] = 1;
            SoundManager.pendingFlags |= 64;
        }
    }

    /**
     * Kind 14: rider attached to the entity in slot 10, placed at a fixed distance along its angle.
     * Shakes while the leader is knocked away; released when the leader is gone.
     */
    private void updateFollower(int i) {
        int leader = slotData[i + 10];
        // [10] holds the leader's offset; the rider is released once that slot has kind 0.
        if (slotData[leader] == 0) {
            releaseSlot(i);
            return;
        }

        // Rider [11] nonzero sits 170 behind the leader, rider 0 sits 190 ahead.
        int shieldDistance = slotData[i + 11] != 0 ? 170 : -190;
        // The rider is drawn turned 90 degrees from the leader, wrapped once above 360.
        int angle = slotData[leader + 8] + 90;
        slotData[i + 8] = angle;
        if (angle > 360) slotData[i + 8] = angle - 360;

        float leaderX = slotFloats[leader + 0];
        float leaderY = slotFloats[leader + 1];
        double radians = Math.toRadians(slotData[leader + 8]);
        // The leader's coordinates cancel, so the offset is (0, shieldDistance) rotated by the
        // leader's angle: x = leaderX - sin * d and y = leaderY + cos * d. At angle 0 the front
        // rider sits at leaderY - 190, where spawnPair placed it.
        double dx = leaderX - leaderX;
        double dy = shieldDistance + leaderY - leaderY;
        slotFloats[i + 0] = leaderX + (float) (Math.cos(radians) * dx - Math.sin(radians) * dy);
        slotFloats[i + 1] = leaderY + (float) (dx * Math.sin(radians) + dy * Math.cos(radians));

        if (slotData[leader + 9] != 0) {
            // The first tick after the leader is knocked only marks the rider as knocked.
            if (slotData[i + 9] == 0) {
                slotData[i + 9] = 1;
            } else if (slotFloats[leader + 3] != 0.0f) {
                // While the leader still moves vertically, every 4th frame picks new offsets of
                // -8..7 that are added to the position each tick, making the rider shake.
                if ((GameState.frameCounter & 3) == 3) {
                    slotData[i + 12] = (GameState.random.nextInt() & 15) - 8;
                    slotData[i + 13] = (GameState.random.nextInt() & 15) - 8;
                }
                slotFloats[i + 0] = slotFloats[i + 0] + slotData[i + 12];
                slotFloats[i + 1] = slotFloats[i + 1] - slotData[i + 13];
            }
        }
    }

    /** Kind 24 pickup; the frame of type 3 depends on the selected character. */
    private void spawnPickup(float x, float y, int type, float speedY, float scale) {
        int slot = allocSlot();
        if (slot != -1) {
            // The frame depends on the type; [10] is set to phase 0 below and [11] to the type.
            if (type == 0) {
                initSlot(slot, 24, 41);
            } else if (type == 1) {
                initSlot(slot, 24, 260);
            } else if (type == 2) {
                initSlot(slot, 24, 205);
            } else {
                // Type 3 markers get a frame chosen by characterIndex: 4, 11 and 7 have their own
                // frames and any other value gets 197.
                int character = GameState.characterIndex;
                if (character == 4) initSlot(slot, 24, 198);
                else if (character == 11) initSlot(slot, 24, 201);
                else if (character == 7) initSlot(slot, 24, 199);
                else initSlot(slot, 24, 197);
            }

            slotFloats[slot + 0] = x;
            slotFloats[slot + 1] = y;
            slotFloats[slot + 3] = speedY;
            slotFloats[slot + 6] = scale;
            // Pickups go on layer 1.
            slotData[slot + 14] = 1;
            slotData[slot + 10] = 0;
            slotData[slot + 11] = type;
        }
    }

    /** Kind 4: lane runner, knocked aside by the player unless it is the protected rival. */
    private void updateLaneRunner(int i) {
        // Same walk cycles and knocked handling as updateBouncer.
        applyVelocity(i);
        if (slotData[i + 2] == 213 || slotData[i + 2] == 214) {
            slotData[i + 2] = walkFrameA(slotData[i + 3]);
        }
        if (slotData[i + 2] == 324 || slotData[i + 2] == 325) {
            slotData[i + 2] = walkFrameB(slotData[i + 3]);
        }
        if (slotData[i + 9] != 0) {
            slotData[i + 8] += 2 * slotFloats[i + 2];
            if (slotFloats[i + 2] == 0.0f) slotFloats[i + 3] = 0.0f;
            applyDrag(i, -0.03f, -0.03f);
            if (collidesWithOthers(i)) {
                slotFloats[i + 3] = 0.0f;
                slotFloats[i + 2] = 0.0f;
            }
            return;
        }
        // The rival ([11] = 1 from lane 2, mode 2) cannot be hit while scaledSpeed is at most 94,
        // unless the runner is invincible.
        boolean protectedRunner = (slotData[i + 11] == 1 && slotData[i + 10] == 2 && RunnerController.scaledSpeed <= 94) && !GameContext.runner.invincible;
        if (protectedRunner || slotData[i + 1] == 0 || !touchesRunner(i, false)) {
            // Mode 2 entities whose [11] is 1 run at x speed 10 while GameState.rivalCharging is
            // set: toward smaller x if facing 180, otherwise toward larger x.
            if (slotData[i + 10] == 2) {
                if (slotData[i + 11] == 1 && GameState.rivalCharging) {
                    if (slotData[i + 8] != 180) {
                        slotFloats[i + 2] = 10.0f;
                    } else {
                        slotFloats[i + 2] = -10.0f;
                    }
                }
            } else if (slotData[i + 10] == 0) {
                // Mode 0 stops once it is moving toward smaller x and has passed x 775; other
                // modes except 2 stop once moving toward larger x past 825.
                if (slotFloats[i + 2] < 0.0f && slotFloats[i + 0] < 775.0f) {
                    slotFloats[i + 2] = 0.0f;
                }
            } else if (slotFloats[i + 2] > 0.0f && slotFloats[i + 0] > 825.0f) {
                slotFloats[i + 2] = 0.0f;
            }
        } else {
            slotData[i + 9] = 1;
            float speedX = ((float)(GameState.random.nextInt() & 3)) + 4.0f;
            float speedY = ((float)(GameState.random.nextInt() & 7)) + 10.0f;
            slotFloats[i + 2] = slotFloats[i + 0] < GameContext.runner.drawX ? -speedX : speedX;
            slotFloats[i + 3] = speedY;
            slotData[i + 14] = 1;
            SoundManager.pendingFlags |= 64;
            // Hitting any mode-2 entity sets rivalHit.
            if (slotData[i + 10] == 2) GameState.rivalHit = true;
        }
    }

    /** Kind 19 entity with a random drift; returns its slot or -1. */
    int spawnBlock(int depthOffset, float x, float y, int type) {
        // Same 1400-per-row depth as the other spawners.
        float rawYDepth = (depthOffset * 1400) + y;
        int i = allocSlot();
        if (i == -1) return i;

        initSlot(i, 19, 230);
        slotFloats[i + 7] = x;
        slotFloats[i + 0] = x;
        slotFloats[i + 8] = rawYDepth;
        slotFloats[i + 1] = rawYDepth;
        // Drift x speed is -1..0.9375 in steps of 1/16.
        slotFloats[i + 2] = ((float) (GameState.random.nextInt() & 31) / 16.0f) + -1.0f;
        // Y speed is 2..2.97, moving it toward smaller y.
        slotFloats[i + 3] = ((float) (GameState.random.nextInt() & 31) / 32.0f) + 2.0f;
        // The type doubles as the starting timer, so entities of different types are at different
        // points of updateGrowing's cycle.
        slotData[i + 3] = type;
        // Nonzero types also start 3 units higher per type: type 10 starts 30 above its base y,
        // while the base in [8] keeps the unshifted y for the restart.
        if (type != 0) slotFloats[i + 1] -= type * 3.0f;
        slotData[i + 14] = 1;
        return i;
    }

    /** Kind 11 target; the first one spawned becomes the focused entity. */
    void spawnTarget(int pickupKind, int depth, float x, float y, int startType) {
        float rawYDepth = (depth * 1400) + y;
        int i = allocSlot();
        if (i == -1) return;

        // The frame comes from the first parameter.
        initSlot(i, 11, pickupKind);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        // The start type lands in [10], whose low 8 bits pick the overlay frame in drawLayer.
        slotData[i + 10] = startType;
        slotFloats[i + 6] = 2.0f;
        slotData[i + 14] = 1;
        // focusIndex is -1 only after reset, so the first target spawned after a reset becomes the
        // focus.
        if (focusIndex == -1) {
            focusIndex = i;
        }
    }

    /** Kind 27 platform. */
    void spawnPlatform(int depth, float x, float y, boolean isLeft, float size) {
        float rawYDepth = (depth * 1400) + y;
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 27, 21);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        // The flip flag is set for the right-hand platform.
        if (!isLeft) slotData[i + 6] = 1;
        slotFloats[i + 6] = size;
    }

    /** Kind 1 static entity. */
    void spawnCoin(float x, float y, int kind) {
        int i = allocSlot();
        if (i == -1) return;

        // Kind 1 has no per-tick behaviour and y is taken as a world y without a row offset.
        initSlot(i, 1, kind);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = y;
        slotFloats[i + 6] = 1.4f;
    }

    /** Kind 17 pair: a base and a part linked to it; returns the world y. */
    float spawnGuardPair(int lane, float x, float y, int flipX, float scale, int layer) {
        // The return value is the world y even if one or both slots could not be allocated.
        float rawYDepth = (lane * 1400) + y;
        int topId = allocSlot();
        if (topId != -1) {
            initSlot(topId, 17, 279);
            slotFloats[topId + 0] = x;
            slotFloats[topId + 1] = rawYDepth;
            slotData[topId + 6] = flipX;
            slotFloats[topId + 6] = scale;
            slotData[topId + 14] = layer;
        }

        // The part is allocated second and links to the base through [11], with its row in [10]
        // for updateVehicleState.
        int bottomId = allocSlot();
        if (bottomId != -1) {
            initSlot(bottomId, 17, 280);
            // The part sits 21 to the left and 189 above the base.
            slotFloats[bottomId + 0] = x - 21.0f;
            slotFloats[bottomId + 1] = rawYDepth - 189.0f;
            slotData[bottomId + 6] = flipX;
            slotData[bottomId + 10] = lane;
            slotData[bottomId + 11] = topId;
            slotFloats[bottomId + 6] = scale;
            slotData[bottomId + 14] = layer;
        }

        // Callers get the computed world y back.
        return rawYDepth;
    }

    /** Kind 20 two-frame entity. */
    void spawnLauncher(int lane, float x, float y, int flipX, float scale) {
        float rawYDepth = (lane * 1400) + y;
        int i = allocSlot();
        if (i == -1) return;

        // updateFrameToggle drives the animation and also blocks knocked entities in
        // collidesWithOthers.
        initSlot(i, 20, 321);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        slotData[i + 6] = flipX;
        slotFloats[i + 6] = scale;
    }

    /** Kind 16 knockable obstacle. */
    void spawnStack(int row, float x, float y, int flipX, int flipY, float size, int timer) {
        float rawYDepth = (row * 1400) + y;
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 16, 248);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        slotData[i + 6] = flipX;
        slotData[i + 7] = flipY;
        slotFloats[i + 6] = size;
        // The timer shifts where the two-frame animation starts.
        slotData[i + 3] = timer;
    }

    // ─────────────────────────────────────────────────────────────────
    // Simple setters / accessors
    // ─────────────────────────────────────────────────────────────────

    /** Sets a field at [index + offset]. */
    void setSlotField(int index, int offset, int value) {
        // Index is a slot offset (a multiple of 16), as returned by spawnBlock, spawnPair and
        // spawnSentry, not a slot number.
        slotData[index + offset] = value;
    }

    /** Returns the coin frame for [index] & 7. */
    int frameForIndex(int index) {
        // Wraps any index into the 8 coin frames.
        return sprite_frames[index & 7];
    }

    /** Per-slot update loop: runs each kind's tick, advances timers and releases entities far below the screen. */
    void updateAllSlots() {
        // The count is read once; released slots are still counted by found, so the scan stops
        // after as many occupied slots as existed at the start.
        int count = this.activeCount;
        if (count == 0) return;
        int found = 0;
        int pos = 0;
        int slot;
        // Slots are visited in offset order, so lower slots update before higher ones within a
        // tick.
        for (slot = 0; slot < MAX_SLOTS && found != count; slot++) {
            if (this.slotData[pos] != 0) {
                switch (this.slotData[pos]) {
                    case 2: updateCoin(pos); break;
                    case 3: updateBouncer(pos); break;
                    case 4: updateLaneRunner(pos); break;
                    case 5: updateWobble(pos); break;
                    case 7: updateSlider(pos); break;
                    case 8: updateFlyer(pos); break;
                    case 9: updateIdleA(pos); break;
                    case 10: updateIdleB(pos); break;
                    case 11: reportFocusVisible(pos); break;
                    case 12: updateShooter(pos); break;
                    case 13: updateSwoop(pos, false); break;
                    case 14: updateFollower(pos); break;
                    case 15: updateHopper(pos); break;
                    case 16: updateKnockable(pos); break;
                    case 17: updateVehicleState(pos); break;
                    case 19: updateGrowing(pos); break;
                    case 20: updateFrameToggle(pos); break;
                    case 21: updateSmoke(pos); break;
                    case 22: updateCorner(pos); break;
                    case 23: updateOrbit(pos); break;
                    case 24: updateTapTarget(pos); break;
                    case 25: updateDrifter(pos); break;
                    case 26: updateDiagonal(pos); break;
                    case 29: updateBobbing(pos); break;
                    case 30: updateTimedFade(pos); break;
                    default: break;
                }
                // Every occupied slot's timer advances after its update, including one the update
                // just released.
                slotData[pos + 3]++;
                found++;
                // An entity more than screenHeight + 2800 pixels below the top of the screen is
                // released; with a 1920-pixel screen that is 4720 pixels.
                if ((slotFloats[pos + 1] - GameContext.track.scrollX) * GameState.scale > GameState.screenHeight + 2800) {
                    // A pickup lost this way, other than a type 3 marker, sets pickupMissed.
                    if (this.slotData[pos] == 24 && this.slotData[pos + 11] != 3) GameState.pickupMissed = 1;
                    releaseSlot(pos);
                }
            }
            pos += SLOT_SIZE;
        }
    }

    /** Animation-only tick for the kinds that keep animating while the game is not running. */
    void updateBackground() {
        int count = this.activeCount;
        if (count == 0) return;
        int found = 0;
        int pos = 0;
        int slot;
        for (slot = 0; slot < MAX_SLOTS && found != count; slot++) {
            if (this.slotData[pos] != 0) {
                // Only kinds 13, 20, 26 and 29 are animated here; nothing moves with speed or is
                // released.
                switch (this.slotData[pos]) {
                    case 13: updateSwoop(pos, true); break;
                    case 20: updateFrameToggle(pos); break;
                    case 26: updateDiagonal(pos); break;
                    case 29: updateBobbing(pos); break;
                }
                // Every occupied slot still ages.
                slotData[pos + 3]++;
                found++;
            }
            pos += SLOT_SIZE;
        }
    }

    /** Kind 12 entity; frame 39 also gets two kind-14 riders. Returns its slot or -1. */
    int spawnPair(int row, float x, float y) {
        float rawYDepth = (row * 1400) + y;
        int frame;
        // Each of frames 38 and 39 is picked half the time.
        if ((GameState.random.nextInt() & 1) == 1) {
            frame = 39;
        } else {
            frame = 38;
        }
        int i = allocSlot();
        if (i != -1) {
            initSlot(i, 12, frame);
            slotFloats[i + 0] = x;
            slotFloats[i + 1] = rawYDepth;
            slotFloats[i + 6] = 2.4f;
            // Frame 38 goes on layer 1; frame 39 stays on layer 0 under its riders.
            if (frame == 38) {
                slotData[i + 14] = 1;
            }
            // Frame 39 gets a front and a back rider, both linked to it through [10].
            if (frame == 39) {
                int front = allocSlot();
                if (front != -1) {
                    // Riders use frame 36 or 37 at random.
                    initSlot(front, 14, (GameState.random.nextInt() & 1) + 36);
                    slotFloats[front + 0] = x;
                    // The front rider starts 190 above the leader and the back rider 170 below,
                    // the same offsets updateFollower keeps.
                    slotFloats[front + 1] = rawYDepth - 190.0f;
                    slotData[front + 8] = 90;
                    slotFloats[front + 6] = 1.98f;
                    slotData[front + 14] = 1;
                    slotData[front + 10] = i;
                    slotData[front + 11] = 0;
                }
                int back = allocSlot();
                if (back != -1) {
                    initSlot(back, 14, (GameState.random.nextInt() & 1) + 36);
                    slotFloats[back + 0] = x;
                    slotFloats[back + 1] = rawYDepth + 170.0f;
                    slotData[back + 8] = 90;
                    slotFloats[back + 6] = 1.98f;
                    slotData[back + 14] = 1;
                    slotData[back + 10] = i;
                    slotData[back + 11] = 1;
                }
            }
        }
        // Returns the leader's offset, or -1; riders that could not be allocated are simply
        // absent.
        return i;
    }

    /** Kind 13 two-frame entity. */
    void spawnBumper(int row, float x, float y, float scale, int timer) {
        float rawYDepth = (row * 1400) + y;
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 13, 290);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        slotFloats[i + 6] = scale;
        // The timer offsets the 32-tick animation of updateSwoop.
        slotData[i + 3] = timer;
        slotData[i + 14] = 1;
    }

    /**
     * Kind 4 lane runner. In lanes 0 and 1 it is sometimes replaced by a theme-specific
     * runner, at most once per row.
     */
    void spawnLaneRunner(int row, int lane, float x, float speed, int frame, int mode) {
        // Lanes 0..3 have fixed row depths 536, 868, 456 and 1028; any other lane uses 660.
        float rawYDepth = (row * 1400) + (lane == 0 ? 536.0f : lane == 1 ? 868.0f : lane == 2 ? 456.0f : lane == 3 ? 1028.0f : 660.0f);
        // Each replacement needs a row different from the last special one and stores this row, so
        // at most one replacement happens per row and later checks in the same call fail.
        if (lane <= 1 && LevelRenderer.theme == 3 && m_nLastSpawnLane != row && (GameState.random.nextInt() & 31) <= 3) {
            m_nLastSpawnLane = row;
            m_nLastSpawnSide = lane;
            savedSpeed = speed;
            // Theme 3 runs at speed 5 or 4, by the parity of the frame counter, and fires for 4 of
            // 32 random values.
            speed = 5 - (GameState.frameCounter & 1);
            frame = 225;
        }
        // Theme 0 fires for 4 of 32 values with frame 53.
        if (lane <= 1 && LevelRenderer.theme == 0 && m_nLastSpawnLane != row && (GameState.random.nextInt() & 31) <= 3) {
            m_nLastSpawnLane = row;
            m_nLastSpawnSide = lane;
            savedSpeed = speed;
            speed = 5 - (GameState.frameCounter & 1);
            frame = 53;
        }
        // Theme 2 fires for 5 of 32 values and keeps the given speed.
        if (lane <= 1 && LevelRenderer.theme == 2 && m_nLastSpawnLane != row && (GameState.random.nextInt() & 31) <= 4) {
            m_nLastSpawnLane = row;
            m_nLastSpawnSide = lane;
            savedSpeed = speed;
            frame = 49;
        }
        // Theme 1 fires for 3 of 32 values with speed 8 or 9.
        if (lane <= 1 && LevelRenderer.theme == 1 && m_nLastSpawnLane != row && (GameState.random.nextInt() & 31) <= 2) {
            m_nLastSpawnLane = row;
            m_nLastSpawnSide = lane;
            savedSpeed = speed;
            speed = (GameState.frameCounter & 1) + 8;
            frame = 213;
        }
        // From level 5 of a theme 0 world this second check may still fire for 3 of 32 values, but
        // only if the first theme 0 check did not.
        if (lane <= 1 && LevelRenderer.theme == 0 && GameState.levelInWorld >= 5 && m_nLastSpawnLane != row
                && (GameState.random.nextInt() & 31) <= 2) {
            m_nLastSpawnLane = row;
            m_nLastSpawnSide = lane;
            savedSpeed = speed;
            speed = (GameState.frameCounter & 1) + 8;
            frame = 324;
        }
        // The saved speed and row stay recorded even if the pool is full.
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 4, frame);
        slotData[i + 10] = mode;
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        // Lane 2 marks the entity as the rival ([11] = 1), faces it 180 when right of x 800 and
        // leaves it still.
        if (lane == 2) {
            if (x > 800.0f) {
                slotData[i + 8] = 180;
            }
            slotData[i + 11] = 1;
        } else if (lane == 3) {
            // Lane 3 stands still, facing DEFAULT_ANGLE.
            slotFloats[i + 2] = 0.0f;
            slotData[i + 8] = DEFAULT_ANGLE;
        } else if (lane == 4) {
            // Lane 4 stands still and faces 180 when left of x 800.
            slotFloats[i + 2] = 0.0f;
            if (x < 800.0f) {
                slotData[i + 8] = 180;
            }
        } else {
            // When lanes are not normal, lanes 0 and 1 swap direction, but the depth chosen above
            // still follows the original lane.
            if (!GameState.lanesNormal) {
                lane ^= 1;
            }
            if (lane == 1) {
                slotData[i + 8] = 180;
            }
            if (lane == 0) {
                slotFloats[i + 2] = speed;
            } else {
                slotFloats[i + 2] = -speed;
            }
        }
        slotFloats[i + 6] = 2.0f;
        // Frame 324 is drawn at 1.3 instead of 2.0.
        if (frame == 324) {
            slotFloats[i + 6] = 2.0f * 0.65f;
        }
    }

    /**
     * Kind 3 runner crossing the track. Sometimes replaced by a theme-specific runner that
     * starts further outside the screen.
     */
    void spawnCrosser(int row, int lane, float x, float speed, int frame) {
        float rowY = row * 1400;
        // Lane 0 uses depth 556, any other lane 838.
        float rawYDepth = (lane == 0 ? 556.0f : 838.0f) + rowY;
        // The last special row is captured before any check can change it; only the theme 3 check
        // uses this copy.
        int lastRow = m_nLastSpawnLane;
        // Reuse the speed replaced by a special runner in the same row and lane
        if (lastRow == row && m_nLastSpawnSide == lane && LevelRenderer.theme != 1) {
            speed = savedSpeed;
        }
        // Reuses the speed saved by a lane runner replaced in the same row and lane, except in
        // theme 1.
        if (LevelRenderer.theme == 3 && lastRow != row && (GameState.random.nextInt() & 31) <= 3) {
            m_nLastSpawnLane = row;
            m_nLastSpawnSide = lane;
            savedSpeed = speed;
            speed = 5 - (GameState.frameCounter & 1);
            frame = 225;
            // Theme 3 and the first theme 0 replacement start 950 further off their side of the
            // screen.
            if (x > 800.0f) {
                x += 950.0f;
            } else {
                x -= 950.0f;
            }
        }
        if (LevelRenderer.theme == 0 && m_nLastSpawnLane != row && (GameState.random.nextInt() & 31) <= 3) {
            m_nLastSpawnLane = row;
            m_nLastSpawnSide = lane;
            savedSpeed = speed;
            speed = 5 - (GameState.frameCounter & 1);
            frame = 53;
            if (x > 800.0f) {
                x += 950.0f;
            } else {
                x -= 950.0f;
            }
        }
        if (LevelRenderer.theme == 2 && m_nLastSpawnLane != row && (GameState.random.nextInt() & 31) <= 4) {
            m_nLastSpawnLane = row;
            m_nLastSpawnSide = lane;
            savedSpeed = speed;
            frame = 49;
        }
        // Theme 1 fires only when the last special row is more than 7 past this one.
        if (LevelRenderer.theme == 1 && m_nLastSpawnLane > row + 7 && (GameState.random.nextInt() & 31) <= 2) {
            m_nLastSpawnLane = row;
            m_nLastSpawnSide = lane;
            savedSpeed = speed;
            // The runner moves to the middle of the row at depth 700.
            rawYDepth = rowY + 700.0f;
            // Speed 12..15 from the low 2 bits of the frame counter; x moves 1050 further off its
            // side.
            speed = (GameState.frameCounter & 3) + 12;
            frame = 213;
            if (x > 800.0f) {
                x += 1050.0f;
            } else {
                x -= 1050.0f;
            }
        }
        if (LevelRenderer.theme == 0 && GameState.levelInWorld >= 5 && m_nLastSpawnLane > row + 7
                && (GameState.random.nextInt() & 31) <= 2) {
            m_nLastSpawnLane = row;
            m_nLastSpawnSide = lane;
            savedSpeed = speed;
            rawYDepth = rowY + 700.0f;
            speed = (GameState.frameCounter & 3) + 12;
            if (x > 800.0f) {
                x += 1050.0f;
            } else {
                x -= 1050.0f;
            }
            frame = 324;
        }
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 3, frame);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        // Lane swapping happens after the depth is fixed, as in spawnLaneRunner.
        if (!GameState.lanesNormal) {
            lane ^= 1;
        }
        if (lane == 1) {
            slotData[i + 8] = 180;
        }
        if (lane == 0) {
            slotFloats[i + 2] = speed;
        } else {
            slotFloats[i + 2] = -speed;
        }
        slotFloats[i + 6] = 1.7f;
        // Frame 324 is drawn at 1.7 * 0.65 = 1.105.
        if (frame == 324) {
            slotFloats[i + 6] = 1.7f * 0.65f;
        }
    }

    /** Releases the pickups of types 2 and 3. */
    void removeSpecialPickups() {
        if (activeCount != 0) {
            int pos = 0;
            // Scans all 124 slots instead of stopping after activeCount, so the count changing
            // during the scan does not matter.
            for (int n = 0; n < MAX_SLOTS; n++) {
                if (slotData[pos] == 24) {
                    int type = slotData[pos + 11];
                    if (type == 2 || type == 3) {
                        releaseSlot(pos);
                    }
                }
                pos += SLOT_SIZE;
            }
        }
    }

    /** Kind 2 coin flying off to the side. */
    void spawnFirework(float x, float y, float speedX, float speedY) {
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 2, 41);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = y;
        slotFloats[i + 6] = 1.5f;
        // Marked visible so updateCoin does not release it before its first draw; it starts in
        // phase 0 because initSlot left [10] at 0.
        slotData[i + 1] = 1;
        slotFloats[i + 2] = speedX;
        slotFloats[i + 3] = speedY;
        slotData[i + 14] = 1;
    }

    /** Releases every entity that has been knocked away. */
    void releaseKnocked() {
        int pos = 0;
        for (int n = 0; n < MAX_SLOTS; n++) {
            // Any kind with the knocked flag goes, including kind 5 crashes, launched entities and
            // riders whose leader was knocked.
            if (slotData[pos + 0] != 0 && slotData[pos + 9] != 0) {
                releaseSlot(pos);
            }
            pos += SLOT_SIZE;
        }
    }

    /** Kind 2 coin in the rising phase. */
    void spawnRisingCoin(float x, float y, float speedX, float speedY, int timer) {
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 2, 41);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = y;
        slotFloats[i + 6] = 1.2f;
        slotData[i + 1] = 1;
        slotFloats[i + 2] = speedX;
        slotFloats[i + 3] = speedY;
        // Phase 2 arcs and grows; the given timer offsets its animation.
        slotData[i + 10] = 2;
        slotData[i + 3] = timer;
        slotData[i + 14] = 1;
    }

    /** Resets the row of the last theme-specific runner to two rows before the current section. */
    void resetSpawnState() {
        // Setting the last special row two before the current column lets rows from the current
        // column on receive a replacement.
        m_nLastSpawnLane = GameContext.track.getCurrentColumn() - 2;
        m_nLastSpawnSide = 0;
    }

    /** Kind 2 coin in the sliding phase. */
    void spawnDebris(float x, float y, float speedX, float speedY) {
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 2, 41);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = y;
        slotFloats[i + 6] = 1.2f;
        slotData[i + 1] = 1;
        slotFloats[i + 2] = speedX;
        slotFloats[i + 3] = speedY;
        // Phase 1 slides and slows with drag.
        slotData[i + 10] = 1;
        slotData[i + 14] = 1;
    }

    /** Coin pickup already flying away. */
    void spawnFlyingCoin() {
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 24, 41);
        slotFloats[i + 0] = 200.0f;
        // Placed at x 200 and 200 world units below the current scroll position.
        slotFloats[i + 1] = GameContext.track.scrollX + 200.0f;
        slotFloats[i + 2] = 15.0f;
        // Y speed is the runner's scaleMultiplier plus 1 minus 0..3.
        slotFloats[i + 3] = GameContext.runner.scaleMultiplier + 1.0f - (GameState.random.nextInt() & 3);
        slotFloats[i + 6] = 2.5f;
        slotData[i + 14] = 1;
        // Phase 2 type 0 skips the tap and flies off like a collected coin, setting coinCollected
        // while it flies.
        slotData[i + 10] = 2;
        slotData[i + 11] = 0;
    }

    /** Kind 28 base with a kind 29 part bobbing over it. */
    void spawnTwinMarkers(int row, float x, float y, int direction) {
        float rawYDepth = (row * 1400) + y;
        int i = allocSlot();
        if (i != -1) {
            // The base is kind 28, which has no per-tick behaviour, on layer 1.
            initSlot(i, 28, 65);
            slotFloats[i + 0] = x;
            slotFloats[i + 1] = rawYDepth;
            slotFloats[i + 6] = 1.4f;
            slotData[i + 14] = 1;
        }
        int j = allocSlot();
        if (j != -1) {
            // The part is kind 29, bobbing around the same y and 2 units left, on layer 0.
            initSlot(j, 29, 64);
            slotFloats[j + 0] = x - 2.0f;
            slotFloats[j + 1] = rawYDepth;
            // [7] holds the base y and [8] the bob offset, which starts at 0.
            slotFloats[j + 7] = rawYDepth;
            slotFloats[j + 8] = 0.0f;
            slotData[j + 10] = direction;
            slotFloats[j + 6] = 1.4f;
        }
    }

    /** Draws layers 0 and 1. */
    void drawLowerLayers() {
        // Layer 0 is drawn before layer 1, so layer 1 appears on top.
        drawLayer(0);
        drawLayer(1);
    }

    /** Kind 6 entity with a kind 15 part next to it. */
    void spawnTrail(int depth, float x, float y, float size) {
        float rawYDepth = (depth * 1400) + y;
        int i = allocSlot();
        if (i == -1) return;

        // The kind 6 entity is offset 100 right and 50 down from the hopper.
        initSlot(i, 6, 70);
        slotFloats[i + 0] = x + 100;
        slotFloats[i + 1] = rawYDepth + 50;
        slotFloats[i + 6] = size;

        int j = allocSlot();
        if (j == -1) return;
        // If the second slot cannot be allocated, the kind 6 entity remains alone.
        initSlot(j, 15, 69);
        slotFloats[j + 0] = x;
        slotFloats[j + 1] = rawYDepth;
        slotFloats[j + 6] = size;
    }

    /** Kind 18 entity; returns its slot or -1. */
    int spawnSentry(int depth, float x, float y, float size) {
        float rawYDepth = (depth * 1400) + y;
        int i = allocSlot();
        if (i == -1) return i;

        // Kind 18 has no per-tick behaviour but blocks knocked entities.
        initSlot(i, 18, 73);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        slotFloats[i + 2] = 0.0f;
        slotFloats[i + 3] = 0.0f;
        slotFloats[i + 6] = size;
        slotData[i + 14] = 1;
        return i;
    }

    /** Draws layer 2. */
    void drawTopLayer() {
        // Layer 2 holds corner entities and smoke and is drawn separately from the lower layers.
        drawLayer(2);
    }

    /** Up to three kind 8 flyers, 240 apart. */
    void spawnRow(int row, float x, float speed) {
        float rawYDepth = (row * 1400) + 600.0f;
        for (int n = 0; n < 3; n++) {
            int i = allocSlot();
            if (i != -1) {
                initSlot(i, 8, 306);
                slotFloats[i + 0] = x;
                slotFloats[i + 1] = rawYDepth;
                slotFloats[i + 2] = speed;
                slotFloats[i + 6] = 1.9f;
                // X advances only for allocated flyers, so those that fit stay 240 apart with no
                // gap.
                x += 240.0f;
            }
        }
    }

    /** Kind 26 entity moving in one of three directions. */
    void spawnDiagonal(int depth, float x, float y, int direction) {
        float rawYDepth = (depth * 1400) + y;
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 26, 184);
        slotFloats[i + 7] = x;
        slotFloats[i + 0] = x;
        slotFloats[i + 8] = rawYDepth;
        slotFloats[i + 1] = rawYDepth;
        slotData[i + 10] = 0;
        slotData[i + 11] = direction;
        // The facing matches the motion in updateDiagonal: 270 for straight, 225 for left, 315 for
        // right.
        slotData[i + 8] = 270;
        if (direction == 1) slotData[i + 8] = 225;
        else if (direction == 2) slotData[i + 8] = 315;
        slotFloats[i + 6] = 4.4f;
        slotData[i + 14] = 1;
    }

    /** Screen x of the focused entity, or -1000 if there is none. */
    float getFocusX() {
        if (this.focusIndex != -1) {
            // Only x is scaled; no horizontal scroll is applied.
            return slotFloats[this.focusIndex + 0] * GameState.scale;
        }
        return -1000.0f;
    }

    // ─────────────────────────────────────────────────────────────────
    // Kind 9/10 static entities
    // ─────────────────────────────────────────────────────────────────

    /** Kind 9 static entity. */
    void spawnWaveShot(int type, int depth, float x, float y, int flipX, int flipY) {
        float rawYDepth = (depth * 1400) + y;
        int i = allocSlot();
        if (i == -1) return;

        // Kind 9 does nothing per tick, so the entity stays where it is placed.
        initSlot(i, 9, type);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        slotData[i + 6] = flipX;
        slotData[i + 7] = flipY;
    }

    /** Screen y of the focused entity, or -1000 if there is none. */
    float getFocusY() {
        if (this.focusIndex != -1) {
            // Y has the track scroll taken off before scaling, as in drawLayer.
            return (slotFloats[this.focusIndex + 1] - GameContext.track.scrollX) * GameState.scale;
        }
        return -1000.0f;
    }

    /** Kind 10 static entity. */
    void spawnWaveShotB(int type, int depth, float x, float y, int flipX, int flipY) {
        float rawYDepth = (depth * 1400) + y;
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 10, type);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        slotData[i + 6] = flipX;
        slotData[i + 7] = flipY;
    }

    /** Entry of the third animation table for the given index, modulo 6. */
    int getSlotSprite(int i) {
        // Index 6 is never reached because of the modulo 6.
        return autoPointsFrames[i % 6];
    }

    // ─────────────────────────────────────────────────────────────────
    // Kinds 22/23: entities anchored to the runner
    // ─────────────────────────────────────────────────────────────────

    /** Kind 23 entity swinging at a corner of the runner. */
    void spawnOrbit(float scale, int direction) {
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 23, 239);
        slotFloats[i + 0] = GameContext.runner.drawX;
        slotFloats[i + 1] = GameContext.runner.worldX;
        slotFloats[i + 6] = scale;
        slotData[i + 10] = direction;
        // Directions 1 and 3 (right corners) start facing 90, 0 and 2 start at 270, each the
        // middle of its swing range.
        if (direction != 0 && direction != 2) {
            slotData[i + 8] = 90;
        } else {
            slotData[i + 8] = 270;
        }
        // The swing angle starts at that middle, so it swings up to 60 degrees each way.
        slotData[i + 13] = slotData[i + 8];
        // Layer 2 draws it on top of the lower layers.
        slotData[i + 14] = 2;
    }

    /** Returns the field at [index + offset]. */
    int getSlotField(int index, int offset) {
        // Index is a slot offset, not a slot number.
        return slotData[index + offset];
    }

    /** Kind 22 entity held at a corner of the runner. */
    void spawnCorner(float scale, int direction) {
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 22, 242);
        slotFloats[i + 0] = GameContext.runner.drawX;
        slotFloats[i + 1] = GameContext.runner.worldX;
        slotFloats[i + 6] = scale;
        slotData[i + 10] = direction;
        // Layer 2, as for spawnOrbit.
        slotData[i + 14] = 2;
    }

    /** Entry of the second animation table for the given index, modulo 7. */
    int frameForTick(int i) {
        // Covers all 7 entries of the table.
        return rewardIconFrames[i % 7];
    }

    /** Wipes all slot data; resets active count and focus index. */
    void reset() {
        Arrays.fill(this.slotData, 0);
        Arrays.fill(this.slotFloats, 0.0f);
        this.activeCount = 0;
        // Clearing the focus lets the next spawnTarget take it.
        this.focusIndex = -1;
    }


    void resetEffects() {
    }



    /** Pickup of type 2 (scale 1.6). */
    void spawnFastDrop(float x, float y) {
        // Types 2 and 3 start without speed and wait for a tap.
        spawnPickup(x, y, 2, 0.0f, 1.6f);
    }

    /** Pickup of type 3 (scale 2.2). */
    void spawnHeavyDrop(float x, float y) {
        spawnPickup(x, y, 3, 0.0f, 2.2f);
    }

    /** Pickup of type 0 (y speed = scale + 25, scale 2.5). */
    void spawnNearDrop(float x, float y) {
        // Type 0 and 1 drops start with a large y speed of scaleMultiplier + 25 but, in phase 0,
        // do not move until tapped.
        spawnPickup(x, y, 0, GameContext.runner.scaleMultiplier + 25.0f, 2.5f);
    }

    /** Pickup of type 1 (y speed = scale + 25, scale 1.3). */
    void spawnFarDrop(float x, float y) {
        spawnPickup(x, y, 1, GameContext.runner.scaleMultiplier + 25.0f, 1.3f);
    }

    /** Kind 30 entity that disappears after 40 ticks. */
    void spawnAt(int depth, float x, float y) {
        float rawYDepth = (depth * 1400) + y;
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 30, 212);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = rawYDepth;
        // updateTimedFade counts this down by 1 per tick.
        slotData[i + 10] = 40;
        slotFloats[i + 6] = 2.0f;
        slotData[i + 14] = 1;
    }

    /** Kind 21 particle thrown up, or down when downward is set. */
    void spawnSmoke(float x, float y, boolean downward) {
        int i = allocSlot();
        if (i == -1) return;

        initSlot(i, 21, 230);
        slotFloats[i + 0] = x;
        slotFloats[i + 1] = y;
        // X speed -2..1.875 in eighths; y speed 10..10.97.
        float dx = ((float) (GameState.random.nextInt() & 31) / 8.0f) + -2.0f;
        float dy = ((float) (GameState.random.nextInt() & 31) / 32.0f) + 10.0f;
        // Because y speed is subtracted, a positive value moves toward smaller y and the negated
        // one toward larger y.
        if (downward) dy = -dy;
        slotFloats[i + 2] = dx;
        slotFloats[i + 3] = dy;
        // Smoke goes on layer 2.
        slotData[i + 14] = 2;
    }
}
