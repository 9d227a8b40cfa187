package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;

/**
 * A video from the SD/USB folder in standalone mode (no asset). When maxDuration is positive the
 * fragment moves on after seekMillis ms instead of at the end of the video.
 */
public class StandaloneVideoSlideData extends VideoSlideData {
    public final long seekMillis;

    public StandaloneVideoSlideData(DisplayData displayData, File file, String scaleType, boolean useSurface, long maxDuration) {
        super(displayData, new Assets(), file, scaleType, useSurface);
        this.seekMillis = maxDuration;
        this.maxDurationMs = maxDuration;
    }

    @Override
    public String getName() {
        return file != null ? file.getName() : null;
    }
}
