package app.slide2;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.view.slide.data.YoutubeStreamSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;

/**
 * Builds a native stream slide for a YouTube video whose stream URLs the resolver already holds.
 * Nothing is downloaded; captionFile and captionLanguage are null when captions are off or none
 * was found.
 */
public class YoutubeStreamSlideBuilder extends SlideBuilder {
    private final String videoId;
    private final String videoUrl;
    private final String audioUrl;
    private final boolean live;
    private final File captionFile;
    private final String captionLanguage;

    protected YoutubeStreamSlideBuilder(DisplayData displayData, Assets assets, String videoId,
                                        String videoUrl, String audioUrl, boolean live,
                                        File captionFile, String captionLanguage) {
        super(displayData, assets);
        this.videoId = videoId;
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;
        this.live = live;
        this.captionFile = captionFile;
        this.captionLanguage = captionLanguage;
    }

    @Override
    public YoutubeStreamSlideData build() {
        boolean useSurface = VideoRenderMode.shouldUseSurfaceForAssets(
                App.getInstance().featureFlags, assets);
        return new YoutubeStreamSlideData(displayData, assets, useSurface, videoId,
                videoUrl, audioUrl, live, captionFile, captionLanguage);
    }
}
