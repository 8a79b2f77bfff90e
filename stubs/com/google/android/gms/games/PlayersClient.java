// Stand-in for Google Play Games services (not rebuilt): the current player is the account.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public final class PlayersClient {
    private final String account;

    PlayersClient(String account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        return Task.forResult(new Player(account));
    }
}
