package com.melrizo.player.view.slide.data;

import app.download.DownloadResult;

import com.melrizo.player.vo.AppType;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;

public class ImageSlideData extends FileSlideData {
    public final String scaleType;

    public ImageSlideData(DisplayData displayData, Assets assets, DownloadResult result, String scaleType) {
        super(displayData, assets, result);
        this.scaleType = scaleType;
    }

    protected ImageSlideData(DisplayData displayData, Assets assets, File file, String scaleType) {
        super(displayData, assets, file, file != null ? 1 : 0);
        this.scaleType = scaleType;
    }

    /** A new capture of a screen-capture asset replaces the shown file. */
    public void setAsset(Assets assets, File file) {
        this.file = file;
        this.downloadStatus = file != null ? 1 : 0;
    }

    /** When the shown screen capture was taken (ms), 0 for any other image. */
    public long getCreationTime() {
        if (assets != null && AppType.SCREEN_CAPTURE.getName().equals(assets.mAppType) && isAvailable()) {
            return file.lastModified();
        }
        return 0;
    }

    public long displayDurationMillis() {
        return getDuration();
    }
}
