package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;

/**
 * A video found in a local-drive folder; it plays for its own length (from MediaStore, ms).
 */
public class LocalVideoSlideData extends VideoSlideData {
    private final long videoDuration;

    public LocalVideoSlideData(DisplayData displayData, Assets assets, File file, String scaleType, long duration, boolean useSurface) {
        super(displayData, assets, file, scaleType, useSurface);
        this.videoDuration = duration;
    }

    @Override
    protected long getDurationMillis() {
        return videoDuration;
    }
}
