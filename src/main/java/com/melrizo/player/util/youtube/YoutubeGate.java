package com.melrizo.player.util.youtube;

import app.youtube.YoutubeSettings;

/**
 * Decides from the settings whether YouTube may use the native player at all.
 */
public final class YoutubeGate {
    private final YoutubeSettings settings;

    private YoutubeGate(YoutubeSettings settings) {
        this.settings = settings;
    }

    public static YoutubeGate of(YoutubeSettings settings) {
        return new YoutubeGate(settings);
    }

    public boolean isNativeEnabled() {
        return settings != null && settings.nativeEnabled;
    }
}
