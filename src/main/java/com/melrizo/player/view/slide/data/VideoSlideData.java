package com.melrizo.player.view.slide.data;

import app.download.DownloadResult;

import com.melrizo.player.util.youtube.YoutubeClipWindow;
import com.melrizo.player.util.youtube.YoutubeLocalVideo;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;
import java.util.List;

/**
 * A video played from a file on disk. local selects the surface-rendering video view (with a
 * poster); subtitles, a clip window or a local playlist (which replaces the single file) are set by
 * the YouTube builders.
 */
public class VideoSlideData extends FileSlideData {
    public final String scaleType;
    public final boolean local;
    public File subtitleFile;
    public String subtitleLanguage;
    public YoutubeClipWindow clipWindow = YoutubeClipWindow.UNCLIPPED;
    public List<YoutubeLocalVideo.LocalPlaylistItem> playlist;
    /** Set while this slide's video plays; the scroller then moves away without a transition. */
    public boolean playingVideo;

    public VideoSlideData(DisplayData displayData, Assets assets, DownloadResult result, String scaleType, boolean useSurface) {
        super(displayData, assets, result);
        this.scaleType = scaleType;
        this.local = useSurface;
    }

    protected VideoSlideData(DisplayData displayData, Assets assets, File file, String scaleType, boolean useSurface) {
        super(displayData, assets, file, file != null ? 1 : 0);
        this.scaleType = scaleType;
        this.local = useSurface;
    }

    /** Where playback starts, in ms. */
    public long getStartPosition() {
        return resumePosition;
    }

    /** The download has not finished (or not started) and has not failed. */
    public boolean isPending() {
        return file == null && downloadStatus == 0;
    }

    /** The asset's name; a video without an asset (standalone) by its file's name. */
    public String getTitle() {
        return assets != null && assets.name != null ? assets.name : getFileName();
    }

    @Override
    public boolean hasOverlay() {
        return true;
    }
}
