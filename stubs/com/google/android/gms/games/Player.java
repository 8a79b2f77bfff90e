// Stand-in for Google Play Games services (not rebuilt): the player is the signed-in account.
package com.google.android.gms.games;

public final class Player {
    private final String name;

    Player(String name) {
        this.name = name;
    }

    public String getPlayerId() {
        return "player:" + name;
    }

    public String getTitle() {
        return "";
    }

    public String getDisplayName() {
        return name;
    }
}
