package app.youtube;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads YouTube video and playlist ids out of asset links and builds the embed address.
 */
public final class YoutubeUrls {
    private static final Pattern VIDEO_ID = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:[^#]*&)?v=|embed/|shorts/|live/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})");
    private static final Pattern LIST_ID = Pattern.compile("[?&]list=([A-Za-z0-9_-]+)");

    private YoutubeUrls() {}

    /** The 11-character video id in a watch, short, embed or live link; null when there is none. */
    public static String extractVideoId(String link) {
        if (link == null) return null;
        Matcher m = VIDEO_ID.matcher(link);
        return m.find() ? m.group(1) : null;
    }

    /** The asset's own id unless it names a playlist, else the id in its link. */
    public static String extractVideoId(String youtubeType, String youtubeId, String link) {
        if (!TextUtils.isEmpty(youtubeId) && !"playlist".equalsIgnoreCase(youtubeType)) {
            return youtubeId;
        }
        return extractVideoId(link);
    }

    /** The asset's id when it names a playlist, else the list= parameter of its link. */
    public static String extractListId(String youtubeType, String youtubeId, String link) {
        if (!TextUtils.isEmpty(youtubeId) && "playlist".equalsIgnoreCase(youtubeType)) {
            return youtubeId;
        }
        if (link == null) return null;
        Matcher m = LIST_ID.matcher(link);
        return m.find() ? m.group(1) : null;
    }

    public static boolean isEmbedLink(String embedLink) {
        return embedLink != null && embedLink.contains("/embed");
    }

    /** The embed link carries its own player options (start, end, loop...). */
    public static boolean hasEmbedOptions(String embedLink) {
        return isEmbedLink(embedLink) && embedLink.indexOf('?') > 0;
    }

    /** The link as a web address, or null when it is not an http(s) link. */
    public static String extractWebUrl(String link) {
        if (link == null) return null;
        String url = link.trim();
        return url.startsWith("http://") || url.startsWith("https://") ? url : null;
    }

    /** The embed link set to start playing, muted or not. */
    public static String embedUrl(String embedLink, boolean muted) {
        String separator = embedLink.indexOf('?') >= 0 ? "&" : "?";
        return embedLink + separator + "enablejsapi=1&mute=" + (muted ? 1 : 0) + "&autoplay=1";
    }
}
