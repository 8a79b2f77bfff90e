package com.melnedor.locorun1;

/** Holds the one instance of each game object; the start (MainActivity) creates them. */
final class GameContext {

    private GameContext() {
    }

    static LocoRunHud hud;
    static RunnerController runner;
    static LevelMap track;
    static GamesController games;
    static EntityPool entities;
    static GameScreen screen;
    static GameScreen2 game;
    static SoundManager sounds;
    static RowGenerator rowGenerator;
    static TrackGenerator trackGenerator;
    static AdScheduler ads;
    static LevelRenderer renderer;
    static MenuScreen menu;

    /** Runs the per-frame race events; only while the run itself is under way (phase 6). */
    static void beginFrame() {
        if (GameState.phaseState == 6) {
            hud.tickIfPlaying();
        }
    }

    /**
     * Builds the level GameState.levelInWorld names, puts the view at its start and locks it to the
     * train (LevelMap.resetStage follows it while levelFinished is set); the train starts there, or
     * a resumed one at its saved position, measured from this level's start, and from there two
     * columns behind a buffer, as after a continue (searchSpawnRow, the saved game's placement).
     */
    static void resetLevelState() {
        runner.elapsedTime = 0;
        trackGenerator.buildLevel();
        rowGenerator.updateBlocks();
        track.resetScrollToStart();
        track.onPlayerDied();
        runner.initPosition();
        if (GameState.savedGame) {
            runner.searchSpawnRow();
        }
    }

    static void enterMap() {
    }

    static void drawMapOverlay() {
    }
}
