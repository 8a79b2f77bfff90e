// Stand-in for Google Play Games services (not rebuilt): keeps the view popups would show over.
package com.google.android.gms.games;

import android.view.View;

public final class GamesClient {
    public static View popupView;

    GamesClient() {
    }

    public void setViewForPopups(View view) {
        popupView = view;
    }
}
