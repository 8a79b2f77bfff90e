package com.melnedor.locorun1;

import android.os.Looper;

import com.appodeal.ads.Appodeal;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: a start of the program as a new process would see it. Robolectric keeps static
 * fields between tests, so the statics of the game and the stand-ins are put back to the values
 * they had when first loaded (arrays refilled in place, so aliases stay).
 */
final class Fresh {
    private static final Class<?>[] CLASSES = {GameState.class, GameScreen.class, GameScreen2.class, SoundManager.class,
            RunnerController.class, LevelRenderer.class, FlurryAgent.class, Appodeal.class, GoogleSignIn.class, Games.class};
    private static final List<Object[]> SNAPSHOT = new ArrayList<>();

    static {
        for (Class<?> c : CLASSES) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    SNAPSHOT.add(new Object[] {f, copy(get(f))});
                }
            }
        }
    }

    private Fresh() {
    }

    private static Object get(Field f) {
        try {
            return f.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Object copy(Object v) {
        if (v != null && v.getClass().isArray()) {
            int n = Array.getLength(v);
            Object c = Array.newInstance(v.getClass().getComponentType(), n);
            System.arraycopy(v, 0, c, 0, n);
            return c;
        }
        return v;
    }

    /** Puts every snapshotted static back. */
    static void reset() {
        for (Object[] s : SNAPSHOT) {
            Field f = (Field) s[0];
            Object now = get(f);
            if (now instanceof Collection) {
                ((Collection<?>) now).clear();
            } else if (now instanceof Map) {
                ((Map<?, ?>) now).clear();
            } else if (now != null && now.getClass().isArray()) {
                System.arraycopy(s[1], 0, now, 0, Array.getLength(now));
            } else if (!Modifier.isFinal(f.getModifiers())) {
                try {
                    f.set(null, s[1]);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** A fresh process starting MainActivity (created, started, resumed, first layout). */
    static ActivityController<MainActivity> start() {
        reset();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Play.network(true);
        return c;
    }

    /** The program ends and a new process starts it on the same app data. */
    static ActivityController<MainActivity> restart(ActivityController<MainActivity> c) {
        return restart(c, () -> { });
    }

    /** As restart, with whileStopped run between the two processes (files changed as a person with the phone's files would). */
    static ActivityController<MainActivity> restart(ActivityController<MainActivity> c, Runnable whileStopped) {
        c.pause().stop().destroy();
        whileStopped.run();
        reset();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs n frames of 1/60 s. */
    static void frames(ActivityController<MainActivity> c, int n) {
        Play.run(c, n, "", Collections.<Integer>emptySet(), false);
    }

    /** A tap at design units (1600 wide), then one frame. */
    static void tap(ActivityController<MainActivity> c, float x, float y) {
        Play.touch(c.get(), android.view.MotionEvent.ACTION_DOWN, "" + x * GameState.scale, "" + y * GameState.scale);
        Play.touch(c.get(), android.view.MotionEvent.ACTION_UP, "" + x * GameState.scale, "" + y * GameState.scale);
        frames(c, 1);
    }

    /** A tap in screen pixels, then one frame. */
    static void tapPx(ActivityController<MainActivity> c, float x, float y) {
        Play.touch(c.get(), android.view.MotionEvent.ACTION_DOWN, "" + x, "" + y);
        Play.touch(c.get(), android.view.MotionEvent.ACTION_UP, "" + x, "" + y);
        frames(c, 1);
    }

    /** Whether the last frame drew this text in LocoRunHud's bitmap font (glyphs 78..87 digits, 88..113 letters). */
    static boolean drewText(String text) {
        StringBuilder all = new StringBuilder();
        for (LevelRenderer.Draw d : GameContext.renderer.lastFrame()) {
            all.append(d.id >= 88 && d.id < 114 ? (char) ('a' + d.id - 88) : d.id >= 78 && d.id < 88 ? (char) ('0' + d.id - 78) : ' ');
        }
        return all.toString().replace(" ", "").contains(text.replace(" ", ""));
    }

    /** Idles the main looper (posted UI work). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
