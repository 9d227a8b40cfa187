/*
 * Builds a Vimeo slide. When the resolver yields a direct link the video plays natively; otherwise
 * an embed player page is shown in a web slide. The surface decision is made up front but used
 * only by the native slide.
 */
package app.slide2;

import android.text.TextUtils;

import app.vimeo.VimeoUrlResolver;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.view.slide.data.NativeWebSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.VimeoSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

public class VimeoSlideBuilder extends SlideBuilder {

    protected VimeoSlideBuilder(DisplayData displayData, Assets assets) {
        super(displayData, assets);
    }

    @Override
    public SlideData build() {
        boolean useSurface = VideoRenderMode.shouldUseSurfaceForAssets(
                App.getInstance().featureFlags, assets);
        VimeoUrlResolver vimeoUrlResolver = new VimeoUrlResolver(assets.webLink);
        String webLink = vimeoUrlResolver.getDirectLink();
        if (!TextUtils.isEmpty(webLink)) {
            return new VimeoSlideData(
                    displayData,
                    assets,
                    useSurface,
                    webLink);
        }
        // Links containing "/event/" get the event embed form, and all others get the standard
        // video embed. Both are built from the resolver's video id, with title, byline and
        // portrait hidden and with loop and autoplay on.
        if (assets.webLink.contains("/event/")) {
            webLink = "https://vimeo.com/event/" + vimeoUrlResolver.videoId + "/embed?title=0&byline=0&portrait=0&loop=1&autoplay=1";
        } else {
            webLink = "https://player.vimeo.com/video/" + vimeoUrlResolver.videoId + "?title=0&byline=0&portrait=0&loop=1&autoplay=1";
        }
        return new NativeWebSlideData(
                displayData,
                assets,
                webLink);
    }
}
