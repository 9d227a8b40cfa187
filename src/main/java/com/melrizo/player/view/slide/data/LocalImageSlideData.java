package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;

/**
 * An image found in a local-drive folder; it shows for the folder asset's duration.
 */
public class LocalImageSlideData extends ImageSlideData {
    public LocalImageSlideData(DisplayData displayData, Assets assets, File file, String scaleType) {
        super(displayData, assets, file, scaleType);
    }
}
