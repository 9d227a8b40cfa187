package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;

/**
 * A YouTube video played natively from resolved stream URLs: streamUrl (video, or HLS for live)
 * plus an optional separate audioUrl, with optional VTT subtitles.
 */
public class YoutubeStreamSlideData extends RemoteVideoSlideData {
    public final String videoId;
    public final boolean isLive;
    public String streamUrl;
    public final String audioUrl;
    public final File subtitleFile;
    public final String subtitleLanguage;

    public YoutubeStreamSlideData(DisplayData displayData, Assets assets, boolean useSurface, String videoId,
                                  String streamUrl, String audioUrl, boolean isLive,
                                  File subtitleFile, String subtitleLanguage) {
        super(displayData, assets, useSurface, streamUrl, true);
        this.videoId = videoId;
        this.streamUrl = streamUrl;
        this.audioUrl = audioUrl;
        this.isLive = isLive;
        this.subtitleFile = subtitleFile;
        this.subtitleLanguage = subtitleLanguage;
    }

    /** A live stream always joins at its live edge: no resume or sync offset applies. */
    public void resetLiveState() {
        resumePosition = 0;
        startTime = 0;
    }
}
