/*
 * Builds slide data for a video streaming asset without downloading anything. The only work is
 * deciding, from the feature flags and the asset, whether playback renders to a surface.
 */
package app.slide2;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.view.slide.data.VideoStreamSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

public class VideoStreamSlideBuilder extends SlideBuilder {

    protected VideoStreamSlideBuilder(DisplayData displayData, Assets assets) {
        super(displayData, assets);
    }

    @Override
    public VideoStreamSlideData build() {
        boolean useSurface = VideoRenderMode.shouldUseSurfaceForAssets(
                App.getInstance().featureFlags, assets);
        return new VideoStreamSlideData(
                displayData,
                assets,
                useSurface);
    }
}
