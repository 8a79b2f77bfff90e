package com.melnedor.locorun1;

/** The texts the screens draw, in the player's language. */
final class UiRenderer {

    private UiRenderer() {
    }

    static String getString(int id) {
        return LocoRunHud.getLocalizedText(id);
    }
}
