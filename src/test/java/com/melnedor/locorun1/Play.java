package com.melnedor.locorun1;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.appodeal.ads.Appodeal;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start command: runs MainActivity in Robolectric for a number of frames (60 a second) with
 * scripted input, printing each change of screen state and phase, and the draws of chosen frames.
 * <pre>mvn -q test -Dtest=Play -Dframes=600 -Dscript="30 tap 540 410; 90 back" -Dshow=60</pre>
 * Script items, ';'-separated, each "FRAME ACTION [ARGS]" with screen pixels (1080 x 1920):
 * tap X Y, hold X Y (held 0.6 s), swipe up|down, back, ad (loads an interstitial and a video),
 * signin NAME (the sign-in screen returns that account), pause, resume, restart (the program ends
 * and a new process starts it on the same app data), offline, online (the phone's network).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = Rgb565Bitmap.class)
public class Play {
    /** Frames run so far: each lasts 16 or 17 ms so that 60 of them make a second. */
    private static long ticks;

    /** Runs one scripted session and returns the activity controller (tests use it too). */
    static ActivityController<MainActivity> run(ActivityController<MainActivity> controller, int frames, String script,
                                                Set<Integer> show, boolean print) {
        MainActivity activity = controller.get();
        List<String[]> items = new ArrayList<>();
        for (String item : script.split(";")) {
            if (!item.isBlank()) {
                items.add(item.trim().split("\\s+"));
            }
        }
        int screen = -1;
        int phase = -1;
        int toasts = 0;
        for (int frame = 0; frame < frames; frame++) {
            for (String[] item : items) {
                if (Integer.parseInt(item[0]) != frame) {
                    continue;
                }
                if (item[1].equals("restart")) {
                    controller = Fresh.restart(controller);
                    activity = controller.get();
                    if (print) {
                        System.out.println("frame " + frame + ": the program starts again");
                    }
                } else {
                    act(controller, activity, item);
                }
            }
            activity.onDrawFrame(null);
            ticks++;
            ShadowLooper.idleMainLooper(ticks * 1000L / 60 - (ticks - 1) * 1000L / 60, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (print && (GameState.screenState != screen || GameState.phaseState != phase)) {
                screen = GameState.screenState;
                phase = GameState.phaseState;
                System.out.println("frame " + frame + ": screen " + screen + " phase " + phase);
            }
            if (print && frame % 60 == 59 && (screen == 4 || screen == 5)) {
                System.out.println("frame " + frame + ": progress " + Math.round(GameContext.runner.progressPercent) + "% "
                        + (screen == 4 ? "distance " + GameState.distance : String.format("timer %d:%02d.%02d", GameState.timerMinutes,
                        GameState.timerSeconds, (int) (GameState.timerFraction * 100))) + " coins " + GameContext.games.getStepCount());
            }
            for (Intent i; print && (i = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("frame " + frame + ": starts " + i.getAction() + " " + (i.getDataString() != null ? i.getDataString() : "")
                        + (i.hasExtra(Intent.EXTRA_INTENT) ? i.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getExtras() : ""));
            }
            if (print && ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("frame " + frame + ": toast " + ShadowToast.getTextOfLatestToast());
            }
            if (print && show.contains(frame)) {
                System.out.println("frame " + frame + " draws: " + GameContext.renderer.lastFrame());
            }
        }
        return controller;
    }

    private static void act(ActivityController<MainActivity> controller, MainActivity activity, String[] item) {
        switch (item[1]) {
            case "tap":
                touch(activity, MotionEvent.ACTION_DOWN, item[2], item[3]);
                touch(activity, MotionEvent.ACTION_UP, item[2], item[3]);
                break;
            case "hold":
                touch(activity, MotionEvent.ACTION_DOWN, item[2], item[3]);
                ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
                activity.onDrawFrame(null);
                touch(activity, MotionEvent.ACTION_UP, item[2], item[3]);
                break;
            case "swipe":
                touch(activity, MotionEvent.ACTION_DOWN, "540", "1200");
                touch(activity, MotionEvent.ACTION_MOVE, "540", item[2].equals("up") ? "900" : "1500");
                touch(activity, MotionEvent.ACTION_UP, "540", item[2].equals("up") ? "700" : "1700");
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "ad":
                Appodeal.cache(activity, Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO);
                break;
            case "signin":
                activity.onActivityResult(9001, Activity.RESULT_OK,
                        new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, item[2]));
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "offline":
            case "online":
                network(item[1].equals("online"));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + item[1]);
        }
    }

    /** The phone's networks, named as a phone names them (Robolectric's own have no type name): Wi-Fi up, or none. */
    static void network(boolean up) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
                    up && type == ConnectivityManager.TYPE_WIFI ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            Shadows.shadowOf(cm).setNetworkInfo(type, info);
        }
    }

    static void touch(MainActivity activity, int action, String x, String y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
        activity.view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void play() {
        Set<Integer> show = new HashSet<>();
        for (String f : System.getProperty("show", "").split(",")) {
            if (!f.isBlank()) {
                show.add(Integer.parseInt(f.trim()));
            }
        }
        int frames = Integer.parseInt(System.getProperty("frames", "300"));
        // The game leaves its sound assets' descriptors open, as on a phone; the host's reports of them
        // when they are collected would bury this command's lines.
        CloseGuard.setReporter((message, allocationSite) -> { });
        run(Fresh.start(), frames, System.getProperty("script", ""), show, true);
    }
}
