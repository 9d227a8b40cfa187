/*
 * Picks the web engine for a plain web page asset and wraps the decrypted script and secret in the
 * matching slide data.
 */
package app.slide2;

import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.view.slide.data.AdvancedWebSlideData;
import com.melrizo.player.view.slide.data.NativeWebSlideData;
import com.melrizo.player.view.slide.data.WebSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

public class WebPageSlideBuilder extends AbstractWebSlideBuilder {

    protected WebPageSlideBuilder(DisplayData displayData, Assets assets) {
        super(displayData, assets);
    }

    @Override
    protected WebSlideData createWebSlide(String javascriptRun, String secretTwoFA) {
        String engine = DeviceCapabilities.getRenderEngine(assets);
        // Only the exact engine name "AdvancedWebview" selects the advanced slide. Any other
        // value, null included, gives the native web slide.
        if ("AdvancedWebview".equals(engine)) {
            return new AdvancedWebSlideData(
                    displayData,
                    assets,
                    javascriptRun,
                    secretTwoFA);
        }
        return new NativeWebSlideData(displayData, assets, javascriptRun, secretTwoFA);
    }
}
