/*
 * Exercises MusicPlayer, which holds a currentPlayer and a nextPlayer MediaPlayer, against
 * Robolectric's media shadow. The first test checks that start, setVolume and pause reach the
 * current player. It then checks that the current player's completion makes the next one current
 * with the same left and right volumes, creates a new next player and ends the finished one, and
 * that stop ends the last two. The second test checks that a start issued before the main looper
 * has run still leaves the current player started.
 */
package com.melnedor.locorun1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /**
     * Reads a private MediaPlayer field of MusicPlayer by its exact name, so renaming those fields
     * breaks these tests when they run, not when they compile.
     */
    private static MediaPlayer field(MusicPlayer player, String name) throws Exception {
        Field f = MusicPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return (MediaPlayer) f.get(player);
    }

    @Test
    public void controlsReachCurrentPlayerNextTakesOverWithVolumeAndStopReleasesBoth() throws Exception {
        // Every data source reports a 1000 ms duration and no preparation delay, so the shadow has
        // media info for the raw resource.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MusicPlayer music = MusicPlayer.create(RuntimeEnvironment.getApplication(), R.raw.silence);
        ShadowLooper.idleMainLooper();
        MediaPlayer first = field(music, "currentPlayer");
        MediaPlayer next = field(music, "nextPlayer");

        music.start();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        music.setVolume(0.25f, 0.5f);
        assertEquals(0.25f, shadowOf(first).getLeftVolume(), 0f);
        music.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(first).getState());
        music.start();

        // Simulates the end of the first track; the asserts below show that the handover has
        // already happened when this call returns.
        shadowOf(first).invokeCompletionListener();
        assertSame(next, field(music, "currentPlayer"));
        assertEquals(0.25f, shadowOf(next).getLeftVolume(), 0f);
        assertEquals(0.5f, shadowOf(next).getRightVolume(), 0f);
        MediaPlayer following = field(music, "nextPlayer");
        assertNotSame(next, following);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        music.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(next).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(following).getState());
    }

    @Test
    public void startRightAfterCreatePlays() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MusicPlayer music = MusicPlayer.create(RuntimeEnvironment.getApplication(), R.raw.silence);
        music.start();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(field(music, "currentPlayer")).getState());
    }
}
