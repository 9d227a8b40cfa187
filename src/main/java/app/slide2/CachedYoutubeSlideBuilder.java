/*
 * Builds a video slide that plays a YouTube video already cached on disk, with an optional caption
 * file and clip window. The factory supplies the file, caption data and start offset. build
 * decides the render surface, wraps the file as a download result, then attaches captions and the
 * clip window.
 */
package app.slide2;

import java.io.File;

import app.download.DownloadResult;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.util.youtube.YoutubeClipWindow;
import com.melrizo.player.view.slide.data.VideoSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.Playlists;

public class CachedYoutubeSlideBuilder extends SlideBuilder {
    private final File videoFile;
    private final File captionFile;
    private final String captionLanguage;
    /**
     * Clip start in milliseconds. The factory passes the cached start seconds times 1000, so 90
     * seconds arrives as 90000.
     */
    private final long clipStart;

    protected CachedYoutubeSlideBuilder(DisplayData displayData, Assets assets,
                                        File videoFile, File captionFile,
                                        String captionLanguage, long clipStart) {
        super(displayData, assets);
        this.videoFile = videoFile;
        this.captionFile = captionFile;
        this.captionLanguage = captionLanguage;
        this.clipStart = clipStart;
    }

    private String getScale() {
        String scale = displayData.scale;
        Playlists playlist = displayData.playlist;
        // Any playlist options replace the display scale, even when they return no video scale.
        if (playlist != null && playlist.options != null) {
            scale = playlist.options.getScaleVideo();
        }
        return scale;
    }

    @Override
    public VideoSlideData build() {
        // The surface decision reads the feature flags, the asset and the cached file.
        boolean useSurface = VideoRenderMode.shouldUseSurfaceForFile(
                App.getInstance().featureFlags, assets, videoFile);
        // Plays the cached file from local disk.
        DownloadResult downloadResult = new DownloadResult(1, videoFile);
        VideoSlideData slide = new VideoSlideData(
                displayData,
                assets,
                downloadResult,
                getScale(),
                useSurface);
        // Captions only when the asset asks for them and one was found.
        if (assets.isCaption && captionLanguage != null) {
            slide.subtitleFile = captionFile;
            slide.subtitleLanguage = captionLanguage;
        }
        // The clip window is built from the embed link and the start offset, and it is set whether
        // or not captions apply.
        slide.clipWindow = YoutubeClipWindow.parse(assets.embedLink, clipStart);
        return slide;
    }
}
