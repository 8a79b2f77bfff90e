/*
 * Static fields, read and written directly by every class in the package, that carry values across
 * pages for the life of the process. MenuScreen sets gameMode, trackIndex, levelMax, worldIndex
 * and savedGame before a game starts, and the game classes read them back. Input flags are set at
 * the start of a GL frame, and the one-shot ones are cleared at its end, so a page's single update
 * that frame is the only chance to see them. Fields without an initializer start at 0, false or
 * null.
 */
package com.melnedor.locorun1;

import java.util.HashMap;
import java.util.Random;

/**
 * The game's shared state: one static field per value the classes read and write, grouped by
 * the classes that use them. The start (MainActivity) fills the screen metrics; the input fills the
 * touch flags; the ad callbacks fill the video flags.
 */
final class GameState {

    /**
     * Private and empty, so the class cannot be instantiated from outside; every member is static.
     */
    private GameState() {
    }

    // AdScheduler
    static boolean adAttemptDone;
    static boolean adShown;
    static int attemptIndex;
    static int bonusCount;
    static boolean bonusOffered;
    static int bonusReady;
    /**
     * MenuScreen.takeBonusResult treats 0 as the state a finished bonus video leaves, and only
     * then marks the offer and the answers again.
     */
    static int bonusState;
    static long bonusWindowEnd;
    static long cooldownDeadline;
    static long cooldownStart;
    static boolean premium;
    static boolean rewardedPending;
    static boolean rewardedShown;
    /**
     * Set at launch to statSt after its increment, so it counts the current launch too.
     */
    static int sessionCount;

    // EntityPool
    static int autoPointsCount;
    static boolean autoPointsOn;
    static int autoPointsTries;
    static int characterIndex;
    static boolean coinCollected;
    static int hideMarkers;
    /**
     * Starts true, where the other booleans here start false.
     */
    static boolean lanesNormal = true;
    static int pickupMissed;
    static boolean rivalCharging;
    static boolean rivalHit;
    /**
     * Starts at -1, which is no valid array index, instead of the default 0.
     */
    static int selectionIndex = -1;

    // GameScreen
    static boolean backKeyPressed;
    /**
     * MenuScreen.startGame resets this and videoContinues to 0 at the start of every Long Haul or
     * Time Challenge game.
     */
    static int boughtContinues;
    static boolean closeTapped;
    static boolean continueBought;
    static int currentDistance;
    static boolean gameFrozen;
    static boolean infoFromGame;
    /**
     * While a finger is down, leftHeld is true if it went down left of playerScreenX and rightHeld
     * otherwise; both clear on release or cancel.
     */
    static boolean leftHeld;
    static boolean mapRequested;
    static boolean mapVisible;
    static boolean newLevelUnlocked;
    static boolean overlayActive;
    static boolean overlayDrawing;
    static boolean promptAllowed;
    static int purchaseSessions;
    static int rateCounter;
    static int rated;
    static int ratePromptDelay;
    static int ratePromptType;
    static int rateReminderDay;
    static int rateState;
    static boolean rightHeld;
    static boolean runActive;
    /**
     * Set once in createGame to a band from 1 to 5 of height divided by width; a 1080 by 1920
     * screen (ratio 1.78) is class 5.
     */
    static int screenSizeClass;
    /**
     * Selects the page: MenuScreen uses 0 title, 1 options, 2 train select, 3 track select, and a
     * started game switches it to startMode.
     */
    static int screenState;
    /**
     * MainActivity serves it after the frame's update and clears it there, so one request takes
     * one screenshot.
     */
    static boolean shareRequested;
    static long stateStartTime;
    /**
     * Set true at creation and again on every activity resume.
     */
    static boolean storeReturned;
    static boolean tutorialActive;
    static boolean uiTaskDone;
    /**
     * Nonzero means off; the options button flips it between 0 and 1 and copies it into statSv so
     * it is saved.
     */
    static int vibrationOff;
    static boolean videoClicked;
    static int videoContinues;
    /**
     * Set when the rewarded video could not be shown; videoFinished is left as it was.
     */
    static boolean videoFailed;
    /**
     * Set by both the finished and the closed callbacks, so it marks the end of a shown video
     * whether or not it was watched through.
     */
    static boolean videoFinished;
    /**
     * Set to 1 only by the finished callback; an early close leaves it unchanged.
     */
    static int videoResult;
    static boolean videoRewardLogged;
    static int videoRewardType;

    // GameScreen2
    static boolean allowCheckpoint;
    static int alpha;
    static boolean altTapIcon;
    static int amGames;
    static int bestDistance;
    static boolean busy;
    static int coinTally;
    static int countdownSeconds = 3;
    static int crashFlag;
    static int cycleCount;
    static int deathFlag;
    static int deathMode;
    static int distance;
    static boolean doNotTapShown;
    static boolean easyGame;
    static boolean extraStep;
    static boolean fadeOut;
    static boolean fastForward;
    static boolean firstFrame;
    static int flashFrames;
    static boolean forceLevel;
    static boolean frozen;
    static boolean gamePaused;
    static boolean halted;
    static int helpCount;
    static int introMode;
    static int lastResult;
    static int lastStageValue;
    /**
     * On resume, the world's last level: world 2 gives 29, worlds 5 and up Integer.MAX_VALUE.
     * worldIndex is set alongside as min(9, world + levelInWorld − 10·world), so world 2 at level
     * 23 gives 5.
     */
    static int levelMax;
    static int mpGames;
    static boolean noCheckpoint;
    static int offsetX;
    static int offsetY;
    static long pauseStart;
    static int pauseTicks;
    /**
     * Set by MenuScreen.returnToMenu when a game is left; the title's next update clears it and
     * may show an interstitial.
     */
    static boolean pendingEnd;
    static boolean pendingMusic;
    static boolean pendingSfx;
    /**
     * Set to wall-clock milliseconds when a saved game is resumed.
     */
    static long phaseTime;
    static int playCount;
    static int pslCalc;
    static int pslMaxDist;
    static boolean readyFlag;
    static int recordCounter;
    static int returnPhase;
    static boolean runFlag;
    static int savedDistance;
    static boolean sessionFlag;
    static int sessionRuns;
    static boolean showDialog;
    static boolean showMenu;
    static boolean skipLog;
    static boolean skipMenu;
    static boolean skipUpdate;
    static boolean specialPending;
    static boolean stageReady;
    static int stageType;
    /**
     * One element: only index 0 exists, and any other index throws ArrayIndexOutOfBoundsException.
     */
    static int[] stageValues = new int[1];
    static int startedCount;
    /**
     * The screenState that MenuScreen.startGame switches to after it has set up the game.
     */
    static int startMode;
    static int streakA;
    static int streakB;
    static int streakC;
    static int streakD;
    static boolean streakFlag;
    static int streakLevel;
    static boolean streakStatus;
    static int subMode;
    static int subPhase;
    /**
     * Set in the frame in which a still press passes 500 ms and cleared at that frame's end; such
     * a press never also counts as a tap on release.
     */
    static boolean tapHeld;
    static boolean tapLatched;
    static int tcStreak;
    static boolean topPlayer;
    static boolean trackCompleted;
    /**
     * Time Challenge track, 0 to 7, set by the track list before startGame(1).
     */
    static int trackIndex;
    static boolean trackReady;
    static int trackRecord;
    static boolean transitionFlag;
    static boolean tutorialDone;
    static int tutorialTaps;
    static int tutorialTimer;

    // GamesController
    static HashMap<String, String> cheatParams = new HashMap<String, String>();
    static boolean boostActive;
    static int cheatFlags;
    static int cheatLevel;
    static int distanceTotal;
    static int lastDifficulty;
    /**
     * Fixed lengths: one pending time, five recent scores.
     */
    static long[] pendingTimes = new long[1];
    static int[] recentScores = new int[5];
    static boolean showErrorDialogs;
    static int signInState;
    static int stageNumber;
    static int statusFlag;
    static int streak;
    static int streakCount;

    // LevelLoader
    static boolean useAltSequence;
    static boolean useFinalSequence;

    // LevelMap
    static float density;
    static int lastBannerRow;
    /**
     * While it is set, LevelMap.resetStage follows the train; the tutorial clears it first so that
     * the view stays where startTutorial puts it.
     */
    static boolean levelFinished;
    static float scaledTile;
    static int scaledTileInt;
    static boolean usePooling;

    // LocoRunHud
    /** The five best distances, best first; GameScreen shows the top one and LevelMap shares it. */
    static int[] highScores = new int[5];
    /**
     * Fraction of a second of each track's best time, indexed by track 0 to 7; the track list
     * shows it as round(f × 100) hundredths, so 0.456 appears as 46.
     */
    static float[] bestFractions = new float[8];
    static boolean autoOfferPending;
    static int bestScore;
    static int bestScoreGap;
    static int buttonCooldown;
    static boolean countdownCardVisible;
    static int countdownFrames;
    static int countdownMode;
    /**
     * Whole days since the Unix epoch, taken from the clock at launch.
     */
    static int currentDay;
    static int distanceScalePercent;
    static int doubleBonusCount;
    static int emergencyStops;
    static boolean eventsSuspended;
    static boolean flagSx;
    static boolean flagTc;
    static boolean flagTe;
    static int hudHighlight;
    static int installDay;
    /**
     * Set when the player changes the language in options; language cycles through 19 indices, so
     * 18 wraps to 0.
     */
    static boolean languageLocked;
    static boolean moving;
    static boolean newBestScore;
    static boolean offerVisible;
    static boolean progressReset;
    static int promptCooldown;
    static int restoredSegment;
    static int resumeSlot10;
    static int resumeSlot2;
    static int resumeSlot23;
    static int resumeSlot3;
    static int resumeSlot5;
    static int resumeSlot6;
    static int resumeSlot7;
    static int resumeSlot9;
    static int resumeTrack;
    static int statS4;
    static int statS5;
    static int statS6;
    static int statSa;
    static int statSb;
    static int statSc;
    static int statSd;
    static int statSf;
    static int statSh;
    static int statSj;
    static int statSl;
    static int statSm;
    static int statSn;
    /**
     * Saved volume: copied into volumeLevel at launch and rewritten with every volume change.
     */
    static int statSo;
    /**
     * Incremented once for each AutoTrack bought in the shop.
     */
    static int statSs;
    /**
     * Launch count, incremented in createGame and saved straight away.
     */
    static int statSt;
    static int statSu;
    /**
     * Saved vibration setting, mirrored from vibrationOff.
     */
    static int statSv;
    static int statSw;
    static int statSy;
    static int statSz;
    static int statTa;
    static int statTb;
    static int statTd;
    /**
     * Position of the last tap in screen pixels, set only when a release counts as a tap; the
     * volume slider reads tapX to pick the level.
     */
    static float tapX;
    static float tapY;
    static long timeSg;
    static long timeSi;
    static float totalFraction;
    /**
     * Total time shown under the track list as minutes and two-digit seconds.
     */
    static int totalMinutes;
    static int totalSeconds;
    /**
     * Becomes true once the finger strays more than 40 design units (40 × scale pixels) from where
     * it went down, and stays true for the rest of that press.
     */
    static boolean touchMoved;

    // RowGenerator
    static int angleSeed;
    static boolean facingLeft;
    static boolean finished;
    static boolean gameOver;
    static boolean hintArrowsPending;
    static boolean hintArrowTwoEnabled;
    static int hintCountLeft;
    static int hintCountRight;
    static boolean hintsEnabled;
    static boolean mirrored;
    static int retries;
    static boolean startPending;
    /**
     * One element: only index 0 exists.
     */
    static int[] tierCounts = new int[1];
    static int winCount;

    // RunnerController
    static int assistLevel;
    static int awardedMask;
    static boolean bapActive;
    static int bapTotalUsed;
    static int bapUsed;
    static int boostTimer;
    static boolean checkBlockedLane;
    static boolean controlsEnabled;
    static int currentStage;
    static boolean easyMode;
    static int eventCount;
    static boolean forceStop;
    static int goalMinutes;
    static int goalSeconds;
    static long lastActiveTime;
    static int lastStationTile;
    /**
     * Set on a tap release only in game modes 1 and 3, to the side of playerScreenX that was
     * tapped; like rightTapQueued it is cleared at the end of the frame.
     */
    static boolean leftTapQueued;
    static boolean nearCrossing;
    static int noBapTimer;
    static boolean playerPlaced;
    /**
     * The train's x on screen in pixels: touches left of it count as left, touches at or right of
     * it as right.
     */
    static float playerScreenX;
    static boolean rightTapQueued;
    static float savedPosition;
    static int selectedSwitch;
    /**
     * A vertical swipe downward sets slowDownRequested and an upward one speedUpRequested; each
     * lasts one frame.
     */
    static boolean slowDownRequested;
    static int slowdownTimer;
    static boolean speedUpRequested;
    static boolean stopped;
    static boolean switchTapped;
    static boolean tapBrakeEnabled = true;
    static int tapsRemaining = 3;
    static int tapWindow = Integer.MAX_VALUE;
    static int tierOverride;
    static boolean timeMarkReached;
    static boolean timeoutWarning;
    static int touchResult;
    static float trackLength;
    static int warningTimer;

    // SoundManager
    static int soundMode;
    static int soundState;
    static boolean toneReady;
    /**
     * Set from the slider in steps of 20: a tap 63 % along rounds to 3 steps, giving 60. The
     * initial 100 is replaced by the saved statSo at launch.
     */
    static int volumeLevel = 100;

    // EntityPool, LocoRunHud
    static float touchX;
    /**
     * Latest finger position in pixels, updated on down and on every move, and not cleared on
     * release.
     */
    static float touchY;

    // EntityPool, RunnerController
    static boolean touchPending;

    // GameScreen, GameScreen2
    static boolean backTapped;
    /**
     * A sub-state whose meaning depends on the page: MenuScreen reads it on the title, and
     * GameContext.beginFrame ticks the HUD only when it is 6.
     */
    static int phaseState;

    // GameScreen, LocoRunHud
    static int language;

    // GameScreen2, GamesController
    static boolean easyFlag;

    // GameScreen2, LocoRunHud
    static int challengePlays;
    static int lhGames;

    // GameScreen2, RunnerController
    static boolean inputLocked;
    /**
     * Set when the title resumes a saved Long Haul run, and cleared by a train-select start or
     * startNewGame; while it is set, resetLevelState moves the train to its saved spawn row.
     */
    static boolean savedGame;
    static int specialMode;
    static int specialStage;
    static boolean trackFrame;

    // GameScreen2, TrackGenerator
    static int levelInWorld;

    // LocoRunHud, RowGenerator
    static boolean paused;

    // LocoRunHud, RunnerController
    static int[] bestMinutes = new int[8];
    /**
     * Minutes and seconds of each track's best time, indexed by track 0 to 7 as the track list
     * reads them.
     */
    static int[] bestSeconds = new int[8];
    /**
     * True from a finger going down until it lifts or the gesture is cancelled.
     */
    static boolean touchActive;

    // GameScreen, GameScreen2, LocoRunHud
    static boolean screenTapped;

    // GameScreen2, GamesController, LocoRunHud
    static float timerFraction;
    static int timerMinutes;
    static int timerSeconds;

    // GameScreen2, RowGenerator, RunnerController
    static int worldIndex;

    // LocoRunHud, RunnerController, TrackGenerator
    static int gameMode;

    // EntityPool, GameScreen, GameScreen2, LocoRunHud
    static int frameCounter;

    // EntityPool, GameScreen, GameScreen2, LocoRunHud, RunnerController
    static float scale;
    static float spriteHeight;
    static float spriteWidth;
    /**
     * The title's resume button is drawn at 1.9 times scaleW by scaleH.
     */
    static float scaleW;
    static float scaleH;
    static float tileWidth;
    static float tileHeight;

    // GameScreen, GameScreen2, LevelMap, LocoRunHud, RunnerController
    static int screenWidth;

    // EntityPool, GameScreen, GameScreen2, LevelMap, LocoRunHud, RunnerController
    static int screenHeight;

    // AdScheduler, EntityPool, GameScreen, GameScreen2, LevelMap, LocoRunHud, RowGenerator, RunnerController
    static Random random = new Random();

    // AdScheduler, EntityPool, GameScreen, GameScreen2, LevelMap, LocoRunHud, RowGenerator, RunnerController, SoundManager
    static HashMap<String, String> eventParams = new HashMap<String, String>();
}
