/*
 * Common base for every slide builder. It holds the display data and asset that each subclass
 * reads, and build turns them into slide data.
 */
package app.slide2;

import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

public abstract class SlideBuilder {

    protected final DisplayData displayData;

    protected final Assets assets;

    protected SlideBuilder(DisplayData displayData, Assets assets) {
        this.displayData = displayData;
        this.assets = assets;
    }

    public abstract SlideData build();
}
