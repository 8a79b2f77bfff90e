/*
 * Starts MainActivity on a 1080-pixel-wide screen and checks the title, the path from Long Haul
 * through a train and the level map into a running level, and the exit prompt on back, by reading
 * GameState fields, runner state and what the renderer recorded.
 */
package com.melnedor.locorun1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


/** The start: title, the way into a Long Haul run, and the back key on the title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest {

    /**
     * Searches only the draws of the most recently rendered frame for the given id.
     */
    private static boolean drew(int id) {
        for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
            if (d.id == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstFrameDrawsTheTitle() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        assertEquals(0, GameState.screenState);
        // 360dp at xxhdpi gives 1080 px, and the scale maps the 1600-unit design width onto them.
        assertEquals(1080, GameState.screenWidth);
        assertEquals(1080 / 1600f, GameState.scale, 1e-6);
        assertTrue(Fresh.drewText("long haul"));
        assertTrue(Fresh.drewText("time challenge"));
    }

    @Test
    public void longHaulAndATrainReachTheRunThroughTheLevelMap() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        Fresh.tap(c, 800, 735);
        assertEquals(2, GameState.screenState);
        // The third train's row, 450 + 230 * 2 + 85, sets the runner's mode to 2.
        Fresh.tap(c, 800, 450 + 230 * 2 + 85);
        assertEquals(2, GameContext.runner.mode);
        Fresh.frames(c, 2);
        assertEquals(11, GameState.screenState);
        // Draw id 277 must appear on the level map.
        assertTrue(drew(277));
        Fresh.tap(c, 800, 1400);
        assertEquals(4, GameState.screenState);
        // For this train the run starts at levelInWorld 20.
        assertEquals(20, GameState.levelInWorld);
        Fresh.frames(c, 200);
        assertEquals(6, GameState.phaseState);
        // While running, progressPercent must grow over 60 frames.
        float before = GameContext.runner.progressPercent;
        Fresh.frames(c, 60);
        assertTrue(GameContext.runner.progressPercent > before);
    }

    @Test
    public void backOnTheTitleAsksExitAndYesCloses() {
        ActivityController<MainActivity> c = Fresh.start();
        Fresh.frames(c, 1);
        c.get().onBackPressed();
        Fresh.frames(c, 1);
        // Back on the title opens phase 2, the exit prompt, without finishing the activity.
        assertEquals(2, GameState.phaseState);
        assertFalse(c.get().isFinishing());
        Fresh.frames(c, 1);
        assertTrue(Fresh.drewText("exit"));
        // mid is the screen's vertical centre in design units; the tap 170 + 85 below it declines,
        // and the one at -60 + 85 confirms and finishes the activity.
        float mid = GameState.screenHeight / GameState.scale / 2;
        Fresh.tap(c, 800, mid + 170 + 85);
        assertEquals(1, GameState.phaseState);
        assertFalse(c.get().isFinishing());
        c.get().onBackPressed();
        Fresh.frames(c, 2);
        Fresh.tap(c, 800, mid - 60 + 85);
        assertTrue(c.get().isFinishing());
    }
}
