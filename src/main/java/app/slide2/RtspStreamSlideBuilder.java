/*
 * Builds slide data for an RTSP stream asset with nothing to download. It only decides, from the
 * feature flags and the asset, whether playback uses a surface, and passes that on.
 */
package app.slide2;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.view.slide.data.RtspStreamSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

public class RtspStreamSlideBuilder extends SlideBuilder {

    protected RtspStreamSlideBuilder(DisplayData displayData, Assets assets) {
        super(displayData, assets);
    }

    @Override
    public RtspStreamSlideData build() {
        boolean useSurface = VideoRenderMode.shouldUseSurfaceForAssets(
                App.getInstance().featureFlags, assets);
        return new RtspStreamSlideData(
                displayData,
                assets,
                useSurface);
    }
}
