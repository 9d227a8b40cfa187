package com.melrizo.player.util.youtube;

import app.youtube.YoutubeSettings;

/**
 * Whether cached YouTube videos count for offline play.
 */
public final class YoutubeCachePolicy {
    private final boolean disabled;

    private YoutubeCachePolicy(boolean disabled) {
        this.disabled = disabled;
    }

    public static YoutubeCachePolicy from(YoutubeSettings settings) {
        return new YoutubeCachePolicy(settings == null || !settings.cacheEnabled || !settings.nativeEnabled);
    }

    public boolean isDisabled() {
        return disabled;
    }
}
