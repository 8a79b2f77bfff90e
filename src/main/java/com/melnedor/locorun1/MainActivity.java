/*
 * Touch and back-key events arrive on the UI thread, where the gesture is classified; they are
 * then queued as closures that the GL thread runs at the start of the next onDrawFrame, before the
 * current page's update. Each frame ends by clearing the one-shot flags, so every tap, swipe or
 * back press reaches exactly one update. Setup goes in order: screen values, then the objects,
 * then saved settings, sounds and the first ad schedule. The state is saved again on every pause.
 */
package com.melnedor.locorun1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.flurry.android.FlurryAgent;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher: creates the game objects, runs one game frame per GL frame, turns touches and the
 * back key into the GameState input flags, and forwards the lifecycle.
 */
public class MainActivity extends Activity implements GLSurfaceView.Renderer {

    /**
     * Passed unchanged to the analytics and ad SDK initialisation in onCreate.
     */
    private static final String FLURRY_KEY = "FLURRY_API_KEY";
    private static final String APPODEAL_KEY = "APPODEAL_APP_KEY";
    /** A press held this long without moving is a held tap (the pause request). */
    private static final long HOLD_MS = 500;

    /**
     * Set in onCreate; MenuScreen uses it to finish the activity and to run the sign-in and
     * leaderboard screens on the UI thread.
     */
    static MainActivity instance;
    private static Context appContext;

    GLSurfaceView view;
    /** Input from the UI thread, applied at the start of the next frame on the GL thread. */
    private final ConcurrentLinkedQueue<Runnable> input = new ConcurrentLinkedQueue<>();
    /**
     * Start point and time of the current press: read on release to tell a tap from a swipe, and
     * on every frame to detect a hold.
     */
    private float downX, downY;
    private long downTime;
    /**
     * Per-press gesture state, reset on every down: pressed lasts until up or cancel, moved is set
     * once the finger strays, held once the hold fires.
     */
    private boolean pressed, moved, held;

    static Context getAppContext() {
        return appContext;
    }

    static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = getApplicationContext();
        // The SDKs start before the view and the game objects exist; the rewarded-video callbacks
        // only write GameState fields.
        new FlurryAgent.Builder().build(this, FLURRY_KEY);
        Appodeal.initialize(this, APPODEAL_KEY, Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO);
        Appodeal.setRewardedVideoCallbacks(new VideoCallbacks());

        view = new GLSurfaceView(this);
        // Requests an OpenGL ES 2.0 context; with continuous rendering, onDrawFrame, and with it
        // the game, advances on every display frame.
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        view.setOnTouchListener(this::onTouch);
        setContentView(view);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The game's size comes from the display metrics at creation, not from onSurfaceChanged,
        // which is empty.
        createGame(metrics.widthPixels, metrics.heightPixels);
    }

    /** Screen values first (LevelMap caches density), then one instance of each object. */
    private void createGame(int width, int height) {
        Context ctx = appContext;
        GameState.screenWidth = width;
        GameState.screenHeight = height;
        // Maps the 1600-unit design width onto the screen: a screen 1080 pixels wide gives 0.675.
        GameState.scale = GameState.density = width / 1600.0F;
        float ratio = (float) height / width;
        // Bands of height over width: 1200 by 1600 (1.33) is class 1, and 1080 by 1920 (1.78) is
        // class 5.
        GameState.screenSizeClass = ratio < 1.38F ? 1 : ratio < 1.465F ? 2 : ratio < 1.55F ? 3 : ratio < 1.69F ? 4 : 5;
        // Whole days since the Unix epoch, at 86,400,000 ms per day.
        GameState.currentDay = (int) (System.currentTimeMillis() / 86400000L);
        // One distance unit per 1000 world units: a level (about 96,500 units) counts up to the next level's start.
        GameState.distanceScalePercent = 100000;
        GameState.storeReturned = true;

        GameContext.renderer = new LevelRenderer();
        GameContext.hud = new LocoRunHud(ctx);
        GameContext.runner = new RunnerController(ctx);
        GameContext.track = new LevelMap(ctx);
        GameContext.entities = new EntityPool(ctx);
        GameContext.screen = new GameScreen(ctx);
        GameContext.game = new GameScreen2(ctx);
        GameContext.sounds = new SoundManager(ctx);
        GameContext.rowGenerator = new RowGenerator(ctx);
        GameContext.trackGenerator = new TrackGenerator(ctx);
        GameContext.ads = new AdScheduler(ctx);
        GameContext.menu = new MenuScreen();
        GameContext.games = new GamesController(ctx, view);

        // Loads the saved statistics before the lines below copy settings out of them.
        GameContext.hud.loadAllPrefs(ctx);
        // Settings kept in the saved statistics: volume (reset to 100), vibration, launches; the
        // rate prompt's answer and the day it was asked are read back from LRnRate.
        GameState.volumeLevel = GameState.statSo;
        GameState.vibrationOff = GameState.statSv;
        // Pre-increment: a stored 4 becomes 5 in both fields, and saveAll writes it back at once.
        GameState.sessionCount = ++GameState.statSt;
        GameContext.games.loadRateFlag();
        GameContext.hud.saveAll(ctx);
        GameContext.sounds.loadSounds(ctx);
        // Applies volumeLevel to the sounds just loaded, as MenuScreen.setVolume does after each
        // change.
        GameContext.sounds.resetVolume();
        // With both at 0, the title starts on its entry step, which resets gameMode, loads any
        // saved run and may show the first-run notice.
        GameState.screenState = 0;
        GameState.phaseState = 0;
        GameContext.ads.scheduleNextAttempt();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    /** One game frame (the game counts a frame as 1/60 s). */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs every queued input closure on the GL thread, so the flags change only between
        // updates, and a down and its up queued in the same frame apply in order.
        for (Runnable r; (r = input.poll()) != null; ) {
            r.run();
        }
        // Polled once per frame: a press older than 500 ms that has not moved past the threshold
        // fires tapHeld once; held stops it firing again and stops the release counting as a tap.
        if (pressed && !moved && !held && SystemClock.uptimeMillis() - downTime >= HOLD_MS) {
            held = true;
            GameState.tapHeld = true;
        }
        GameContext.screen.update();
        // Checked after the update, so a request made during it is served this frame; it is then
        // cleared so it runs once.
        if (GameState.shareRequested) {
            GameContext.track.shareScreenshot();
            GameState.shareRequested = false;
        }
        GameContext.sounds.playPendingSounds();
        GameContext.renderer.endFrame();
        // One-shot input nobody took this frame must not reach a later page.
        GameState.screenTapped = GameState.backKeyPressed = GameState.tapHeld = false;
        GameState.touchPending = GameState.leftTapQueued = GameState.rightTapQueued = false;
        GameState.speedUpRequested = GameState.slowDownRequested = false;
    }

    /** Touches become GameState flags in screen pixels; a short still touch is a tap, a vertical move a swipe. */
    private boolean onTouch(View v, MotionEvent e) {
        // Copied into finals for the queued closures, which run later on the GL thread.
        final float x = e.getX();
        final float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downTime = SystemClock.uptimeMillis();
                pressed = true;
                moved = held = false;
                input.add(() -> {
                    GameState.touchPending = GameState.touchActive = true;
                    GameState.touchMoved = false;
                    GameState.touchX = x;
                    GameState.touchY = y;
                    // A touch exactly on the train's x counts as right.
                    GameState.leftHeld = x < GameState.playerScreenX;
                    GameState.rightHeld = !GameState.leftHeld;
                });
                break;
            case MotionEvent.ACTION_MOVE:
                // Sticky for the whole press; the threshold is 40 design units, which is 27 px at
                // scale 0.675.
                moved |= Math.abs(y - downY) > 40.0F * GameState.scale || Math.abs(x - downX) > 40.0F * GameState.scale;
                final boolean movedNow = moved;
                input.add(() -> {
                    GameState.touchX = x;
                    GameState.touchY = y;
                    GameState.touchMoved = movedNow;
                });
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                // Needs more than 150 design units of vertical travel, and more vertical than
                // horizontal travel: at scale 0.675, 120 px up with 30 px across is a swipe up.
                final boolean swipe = Math.abs(y - downY) > 150.0F * GameState.scale && Math.abs(y - downY) > Math.abs(x - downX);
                // Movement earlier in the press (moved) rules out a tap even if the finger has
                // come back to its start.
                final boolean tap = !held && !swipe && !moved && Math.abs(y - downY) <= 40.0F * GameState.scale;
                input.add(() -> {
                    GameState.touchActive = GameState.leftHeld = GameState.rightHeld = false;
                    if (swipe) {
                        GameState.speedUpRequested = y < downY;
                        GameState.slowDownRequested = y > downY;
                    } else if (tap) {
                        GameState.screenTapped = true;
                        GameState.tapX = x;
                        GameState.tapY = y;
                        // Lane taps are queued only in game modes 1 and 3.
                        if (GameState.gameMode == 1 || GameState.gameMode == 3) {
                            GameState.leftTapQueued = x < GameState.playerScreenX;
                            GameState.rightTapQueued = !GameState.leftTapQueued;
                        }
                    }
                });
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                // A cancelled gesture ends the hold but produces no tap or swipe.
                input.add(() -> GameState.touchActive = GameState.leftHeld = GameState.rightHeld = false);
                break;
            default:
                break;
        }
        // Consuming every event, the down included, keeps the rest of the gesture coming to this
        // listener.
        return true;
    }

    /** The back key is the game's own: the title's "exit?" closes the activity. */
    @Override
    public void onBackPressed() {
        // Without the call to super, the default back action never finishes the activity; the
        // title's exit dialog does that.
        input.add(() -> GameState.backKeyPressed = true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        GameState.storeReturned = true;
        GameContext.games.onResume();
        GameContext.game.onResume(appContext);
        GameContext.games.signIn();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the GL thread before the saves below, so no frame runs during them.
        view.onPause();
        GameContext.games.onPause();
        GameContext.game.onPause(appContext);
        GameContext.sounds.reset();
        // State is saved on every pause, because a paused process can be killed without onDestroy
        // being called.
        GameContext.hud.saveAll(appContext);
        GameContext.games.save(appContext);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameContext.games.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        GameContext.games.onDestroy();
        GameContext.sounds.releaseTone();
        super.onDestroy();
    }

    /** The rewarded video's progress, as the video pages read it (whether it started is show()'s result). */
    private static final class VideoCallbacks implements RewardedVideoCallbacks {
        @Override
        public void onRewardedVideoShown() {
        }

        @Override
        public void onRewardedVideoFinished() {
            // Only a video watched to the end sets videoResult to 1.
            GameState.videoResult = 1;
            GameState.videoFinished = true;
        }

        @Override
        public void onRewardedVideoClosed(boolean finished) {
            // Also set when the video closes early, so it marks the end of any shown video
            // whatever the outcome.
            GameState.videoFinished = true;
        }

        @Override
        public void onRewardedVideoShowFailed() {
            GameState.videoFailed = true;
        }

        @Override
        public void onRewardedVideoClicked() {
            GameState.videoClicked = true;
        }
    }
}
