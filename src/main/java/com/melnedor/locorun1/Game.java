package com.melnedor.locorun1;

/** More names for the game objects (see GameContext); the start assigns them. */
final class Game {

    private Game() {
    }

    static LocoRunHud hud, hasher;
    static RunnerController train, tracker;
    static GamesController wallet, speedSource;
    static GameScreen menu;
    static GameScreen2 controller, seeds;
    static AdScheduler rewards;
    static LevelMap route;
    static SoundManager sound;
    static EntityPool world;
    static LevelRenderer renderer;
}
