package com.melrizo.player.view.slide.data;

import app.download.DownloadResult;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;

/**
 * A slide shown from a downloaded file. status is the download's (1 present, 2 downloaded,
 * 3 failed, 4 out of space, 5 offline); file is null when the file is not on disk.
 */
public class FileSlideData extends SlideData {
    public File file;
    public int downloadStatus;

    public FileSlideData(DisplayData displayData, Assets assets, DownloadResult result) {
        this(displayData, assets, result != null ? result.file : null, result != null ? result.status : 0);
    }

    protected FileSlideData(DisplayData displayData, Assets assets, File file, int status) {
        super(displayData, assets);
        this.file = file;
        this.downloadStatus = status;
    }

    public boolean isAvailable() {
        return file != null && file.exists();
    }

    public boolean isLowStorage() {
        return downloadStatus == 4;
    }

    public boolean needsDownload() {
        return file == null;
    }

    public String getFileName() {
        if (file != null) {
            return file.getName();
        }
        return assets != null ? assets.originalFileName : null;
    }

    @Override
    public String getName() {
        return getFileName();
    }
}
