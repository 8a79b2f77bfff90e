package com.melnedor.locorun1;

/** Event names GamesController keys its saved progress with. */
final class AnalyticsEvents {

    private AnalyticsEvents() {
    }

    static final String offerEvent = GameScreen2.offerEvent;
    static final String gameStartedEvent = GameScreen2.gameStartedEvent;
}
