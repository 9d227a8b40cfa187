package com.melrizo.player.util.youtube;

/**
 * Picks how a YouTube asset plays: natively from a cached playlist, a cached file or a resolved
 * stream, or in the WebView (each WebView route names why).
 */
public final class YoutubeRail {
    public enum Route {
        NATIVE_PLAYLIST,
        NATIVE,
        NATIVE_STREAM,
        WEBVIEW_RAIL_UNAVAILABLE,
        WEBVIEW_DISABLED,
        WEBVIEW_NO_ID,
        WEBVIEW_LIST_NOT_CACHED,
        WEBVIEW_NOT_CACHED
    }

    private YoutubeRail() {}

    /**
     * A playlist link plays natively only when all of it is cached. A cached file wins over a
     * resolved stream; a stream cannot honour embed options (start, end), so it is not used for
     * a link that has them.
     */
    public static Route route(boolean railAvailable, boolean nativeEnabled, boolean hasEmbedOptions,
                              String videoId, boolean offlineHit, boolean streamHit,
                              String listId, boolean playlistHit) {
        if (!railAvailable) return Route.WEBVIEW_RAIL_UNAVAILABLE;
        if (!nativeEnabled) return Route.WEBVIEW_DISABLED;
        if (listId != null) {
            return playlistHit ? Route.NATIVE_PLAYLIST : Route.WEBVIEW_LIST_NOT_CACHED;
        }
        if (videoId == null) return Route.WEBVIEW_NO_ID;
        if (offlineHit) return Route.NATIVE;
        if (streamHit && !hasEmbedOptions) return Route.NATIVE_STREAM;
        return Route.WEBVIEW_NOT_CACHED;
    }
}
