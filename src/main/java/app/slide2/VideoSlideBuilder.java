/*
 * Turns a downloaded video file into video slide data, choosing a surface renderer and the
 * playlist video scale. A poster for the file is prepared only when the surface path is chosen.
 */
package app.slide2;

import io.reactivex.SingleEmitter;

import app.download.DownloadResult;
import app.download.LoadListener;
import app.main.di.VideoPosterCache;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.view.slide.data.VideoSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.Options;
import com.melrizo.player.vo.Playlists;

public class VideoSlideBuilder extends FileSlideBuilder {

    protected VideoSlideBuilder(DisplayData displayData, Assets assets, SingleEmitter captions, LoadListener loader) {
        super(displayData, assets, captions, loader);
    }

    private String getScale() {
        String scale = displayData.scale;
        Playlists playlist = displayData.playlist;
        // Playlist options, whenever present, replace the display scale with their video scale.
        if (playlist != null && playlist.options != null) {
            Options options = playlist.options;
            scale = options.getScaleVideo();
        }
        return scale;
    }

    @Override
    protected VideoSlideData buildSlide(DownloadResult downloadResult) {
        // The decision reads the feature flags, the asset and the downloaded file.
        boolean useSurface = VideoRenderMode.shouldUseSurfaceForFile(
                App.getInstance().featureFlags, assets, downloadResult.file);
        // Non-surface playback skips poster preparation entirely.
        if (useSurface) {
            VideoPosterCache.ensurePoster(App.getInstance(), downloadResult.file);
        }
        return new VideoSlideData(
                displayData,
                assets,
                downloadResult,
                getScale(),
                useSurface);
    }
}
