package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;

/**
 * An image from the SD/USB folder in standalone mode (no asset). It shows for imageDuration ms,
 * capped by maxDuration when that is positive.
 */
public class StandaloneImageSlideData extends ImageSlideData {
    private final long imageDuration;

    public StandaloneImageSlideData(DisplayData displayData, File file, String scaleType, long imageDuration, long maxDuration) {
        super(displayData, new Assets(), file, scaleType);
        this.imageDuration = imageDuration;
        this.maxDurationMs = maxDuration;
    }

    @Override
    protected long getDurationMillis() {
        return imageDuration;
    }
}
