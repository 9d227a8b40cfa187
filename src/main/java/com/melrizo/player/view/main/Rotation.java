package com.melrizo.player.view.main;

/**
 * Screen rotations as stored in the settings and sent by the server; {@code value} is the stored
 * text.
 */
public enum Rotation {
    LANDSCAPE("landscape"),
    ROTATION_90("portrait"),
    ROTATION_180("reverse_landscape"),
    ROTATION_270("reverse_portrait");

    public final String value;

    Rotation(String value) {
        this.value = value;
    }
}
