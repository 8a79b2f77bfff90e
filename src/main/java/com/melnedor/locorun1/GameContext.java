package com.melnedor.locorun1;

/**
 * Holds the one instance of each game object under every name the classes use for it. The start
 * (MainActivity) creates the objects and assigns each to all of its names.
 */
final class GameContext {

    private GameContext() {
    }

    static LocoRunHud hud, ui, prefs, meter, timer, reserves;
    static RunnerController runner, race, speed;
    static LevelMap track, level, levelMap, world, stage;
    static GamesController games, current, stats, player, saver;
    static EntityPool entities, effects;
    static GameScreen screen, sharer, dialogs;
    static GameScreen2 screen2, game, tutorial, obstacles;
    static SoundManager sounds, audio, alerts;
    static RowGenerator spawner, columns;
    static TrackGenerator rng, settings, levelData;
    static AdScheduler ads, rewards, roulette;
    static LevelRenderer renderer, sprites, palette;
    static GameScreen3 menu, screen3, scenery;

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
        race.elapsedTime = 0;
        rng.buildLevel();
        spawner.updateBlocks();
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
