package app.slide2;

import com.melrizo.player.view.slide.data.YoutubeWebSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

/**
 * Builds the WebView slide for a YouTube asset that no native route can play.
 */
public class WebSlideBuilder extends SlideBuilder {

    protected WebSlideBuilder(DisplayData displayData, Assets assets) {
        super(displayData, assets);
    }

    @Override
    public YoutubeWebSlideData build() {
        return new YoutubeWebSlideData(displayData, assets);
    }
}
