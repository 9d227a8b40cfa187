/*
 * Builds split-screen slide data. It runs the split-screen download task for the asset, then pairs
 * the result with a surface decision. The task finishes before the slide is created, because run
 * returns the download result directly.
 */
package app.slide2;

import io.reactivex.SingleEmitter;

import app.download.DownloadResult;
import app.download.LoadListener;
import app.download.SplitScreenTask;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.view.slide.data.SplitScreenSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

public class SplitScreenSlideBuilder extends SlideBuilder {
    private final SingleEmitter captions;
    private final LoadListener loader;

    protected SplitScreenSlideBuilder(DisplayData displayData, Assets assets, SingleEmitter captions, LoadListener loader) {
        super(displayData, assets);
        this.captions = captions;
        this.loader = loader;
    }

    @Override
    public SplitScreenSlideData build() {
        DownloadResult downloadResult = new SplitScreenTask(assets, captions, true, loader)
                .run();
        // Unlike the other video builders, the surface decision uses only the feature flags and a
        // fixed true, with no asset or file.
        boolean useSurface = VideoRenderMode.resolveSurface(
                App.getInstance().featureFlags, true);
        return new SplitScreenSlideData(
                displayData,
                assets,
                downloadResult,
                useSurface);
    }
}
