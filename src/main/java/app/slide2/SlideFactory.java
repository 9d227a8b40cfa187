/*
 * Chooses the slide builder for an asset on one display. createBuilder tests split screen, file,
 * local folder and web assets in that order, and hands file and web assets to helpers. Web assets
 * branch further to Vimeo, streaming, RTSP, YouTube or a plain web page. For YouTube,
 * createYoutubeBuilder gathers cache, stream and playlist lookups, lets the rail pick a route and
 * builds a native player, or returns null for the WebView fallback. A null from any path becomes a
 * web page builder when the asset has a web link.
 */
package app.slide2;

import app.youtube.YoutubeSettings;
import app.youtube.YoutubeUrls;

import app.download.LoadListener;

import io.reactivex.SingleEmitter;

import android.text.TextUtils;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.youtube.YoutubeGate;
import com.melrizo.player.util.youtube.YoutubeLocalVideo;
import com.melrizo.player.util.youtube.YoutubeRail;
import com.melrizo.player.util.youtube.YoutubeSession;
import com.melrizo.player.util.youtube.YoutubeUrlResolver;
import com.melrizo.player.vo.AppType;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.util.List;

public class SlideFactory {
    private final DisplayData displayData;

    public SlideFactory(DisplayData displayData) {
        this.displayData = displayData;
    }

    private SlideBuilder createFileBuilder(
        Assets assets,
        SingleEmitter captions,
        LoadListener loader
    ) {
        // Matches are exact and case-sensitive. Any other file type returns null, which
        // createBuilder turns into a web page builder only if a web link exists.
        if ("image".equals(assets.fileType)) {
            return new ImageSlideBuilder(
                displayData,
                assets,
                captions,
                loader
            );
        } else if ("video".equals(assets.fileType)) {
            return new VideoSlideBuilder(
                displayData,
                assets,
                captions,
                loader
            );
        } else if ("document".equals(assets.fileType)) {
            return new DocumentSlideBuilder(
                displayData,
                assets,
                captions,
                loader
            );
        }
        return null;
    }

    private SlideBuilder createWebBuilder(Assets assets) {
        // Vimeo is tested first and case-insensitively, so a Vimeo asset is never routed by its
        // app type. The YouTube check below is case-sensitive.
        if ("vimeo".equalsIgnoreCase(assets.webType)) {
            return new VimeoSlideBuilder(displayData, assets);
        }
        if (AppType.VIDEO_STREAMING.getName().equals(assets.mAppType)) {
            return new VideoStreamSlideBuilder(displayData, assets);
        }
        if (AppType.RTSP_STREAM.getName().equals(assets.mAppType)) {
            return new RtspStreamSlideBuilder(displayData, assets);
        }
        if ("youtube".equals(assets.webType)) {
            SlideBuilder b = createYoutubeBuilder(assets);
            // A null from the YouTube helper falls back to the WebView-based web slide rather than
            // the plain page builder.
            return b != null ? b : new WebSlideBuilder(displayData, assets);
        }
        return new WebPageSlideBuilder(displayData, assets);
    }

    // Picks a native player for a YouTube web asset (cached playlist,
    // resolved stream or cached video). Returns null to fall back to the
    // WebView path.
    private SlideBuilder createYoutubeBuilder(Assets assets) {
        try {
            // Each lookup below leaves its hit null when the local video store, the video id, the
            // session or the list id is missing, and the rail receives only booleans for them.
            YoutubeLocalVideo yt = YoutubeLocalVideo.getInstance(App.getInstance());

            String videoId = YoutubeUrls.extractVideoId(assets.webLink);
            boolean nativeEnabled = YoutubeGate.of(YoutubeSettings.load(App.getInstance())).isNativeEnabled();
            YoutubeLocalVideo.ResolvedStream offlineHit = (yt != null && videoId != null)
                ? yt.findVideo(videoId) : null;
            YoutubeSession cacheSession = YoutubeSession.current();
            YoutubeUrlResolver.StreamInfo streamHit = (cacheSession == null) ? null
                : cacheSession.getUrlResolver().lookup(videoId, System.currentTimeMillis());
            String listId = YoutubeUrls.extractListId(assets.youtubeType, assets.youtubeId, assets.webLink);
            List<YoutubeLocalVideo.LocalPlaylistItem> playlistClips =
                (listId != null && yt != null) ? yt.findPlaylist(listId) : null;

            YoutubeRail.Route route = YoutubeRail.route(
                yt != null, nativeEnabled,
                YoutubeUrls.hasEmbedOptions(assets.embedLink),
                videoId, offlineHit != null, streamHit != null,
                listId, playlistClips != null);
            // The native branches use playlistClips, streamHit, offlineHit and yt without null
            // checks. A null there throws into the catch below and yields the WebView fallback.
            if (route == YoutubeRail.Route.NATIVE_PLAYLIST) {
                for (YoutubeLocalVideo.LocalPlaylistItem clip : playlistClips) {
                    // Each clip's file name minus ".mp4" is taken as its video id, so "abc.mp4"
                    // marks "abc" as used at the current time.
                    yt.markUsed(clip.videoFile.getName().replace(".mp4", ""),
                        System.currentTimeMillis());
                }
                AppLog.log(
                    Tag.PB, LogEvent.RAIL_ROUTE,
                    "rail", "youtube", "to", "native_playlist",
                    "list", listId, "n", playlistClips.size());
                return new YoutubePlaylistSlideBuilder(
                    displayData, assets, playlistClips);
            }
            if (route == YoutubeRail.Route.NATIVE_STREAM) {
                AppLog.log(
                    Tag.PB, LogEvent.RAIL_ROUTE,
                    "rail", "youtube", "to", "native_stream",
                    "id", videoId,
                    "live", streamHit.live ? "1" : "0");
                // A caption language is looked up only when the asset wants captions, and a
                // caption file is fetched only for a language that was found.
                String caption = (assets.isCaption && yt != null)
                    ? yt.findCaptionLanguage(videoId) : null;
                return new YoutubeStreamSlideBuilder(
                    displayData, assets,
                    videoId, streamHit.videoUrl, streamHit.audioUrl, streamHit.live,
                    caption == null ? null : yt.getCaptionFile(videoId, caption), caption);
            }
            if (route == YoutubeRail.Route.NATIVE) {
                YoutubeLocalVideo.ResolvedStream resolved = offlineHit;
                // Marks the cached video as used now.
                yt.markUsed(videoId, System.currentTimeMillis());
                AppLog.log(
                    Tag.PB, LogEvent.RAIL_ROUTE,
                    "rail", "youtube", "to", "native",
                    "id", videoId,
                    "bytes", resolved.bytes);
                // Start seconds become milliseconds, so 12 becomes 12000.
                return new CachedYoutubeSlideBuilder(
                    displayData, assets, resolved.file,
                    resolved.captionLanguage == null ? null
                        : yt.getCaptionFile(videoId, resolved.captionLanguage),
                    resolved.captionLanguage, resolved.startSeconds * 1000L);
            }
            // Every fallback route except rail-unavailable is logged with its reason. The log
            // names the playlist id if there is one, and the video id otherwise (the text "null"
            // when absent).
            if (route != YoutubeRail.Route.WEBVIEW_RAIL_UNAVAILABLE) {
                AppLog.log(
                    Tag.PB, LogEvent.RAIL_ROUTE,
                    "rail", "youtube", "to", "webview",
                    "why", String.valueOf(route),
                    "id", listId == null ? String.valueOf(videoId) : listId);
            }
            return null;
        } catch (Throwable t) {
            // Any failure falls back to the WebView path.
            return null;
        }
    }

    public SlideBuilder createBuilder(
        Assets assets,
        SingleEmitter captions,
        LoadListener loader
    ) {
        SlideBuilder builder = null;
        // Split screen is tested first and needs zones, so it overrides the asset type. A
        // local-drive asset also needs a non-empty directory.
        if (assets.isSplitScreen() && assets.screenZones != null) {
            builder = new SplitScreenSlideBuilder(displayData, assets, captions, loader);
        } else if ("file".equalsIgnoreCase(assets.type)) {
            builder = createFileBuilder(assets, captions, loader);
        } else if (AppType.LOCAL_DRIVE.getName().equals(assets.mAppType) && !TextUtils.isEmpty(assets.directory)) {
            builder = new LocalFolderSlideBuilder(displayData, assets);
        } else if ("web".equals(assets.type)) {
            builder = createWebBuilder(assets);
        }
        // Example: a file asset of type "audio" gets null from createFileBuilder, then a web page
        // builder if webLink is set. With no link, the caller receives null.
        if (builder == null && !TextUtils.isEmpty(assets.webLink)) {
            builder = new WebPageSlideBuilder(displayData, assets);
        }
        return builder;
    }
}
