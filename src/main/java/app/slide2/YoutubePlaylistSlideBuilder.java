package app.slide2;

import java.util.ArrayList;
import java.util.List;

import app.download.DownloadResult;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.util.youtube.YoutubeLocalVideo;
import com.melrizo.player.view.slide.data.VideoSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.Playlists;

/**
 * Builds the video slide for a YouTube playlist asset whose items are
 * cached locally. The slide starts with the first item and carries the
 * whole list.
 */
public class YoutubePlaylistSlideBuilder extends SlideBuilder {
    /**
     * Holds YoutubeLocalVideo.LocalPlaylistItem objects. It must hold at least one, because build
     * reads the first.
     */
    private final List clips;

    protected YoutubePlaylistSlideBuilder(DisplayData displayData, Assets assets, List clips) {
        super(displayData, assets);
        this.clips = clips;
    }

    private String getScale() {
        String scale = displayData.scale;
        Playlists playlist = displayData.playlist;
        if (playlist != null && playlist.options != null) {
            scale = playlist.options.getScaleVideo();
        }
        return scale;
    }

    // Maps each playlist item to its source, used when captions are off.
    private static List toSourceList(List items) {
        List tracks = new ArrayList(items.size());
        for (Object o : items) {
            tracks.add(((YoutubeLocalVideo.LocalPlaylistItem) o).toSource());
        }
        return tracks;
    }

    @Override
    public VideoSlideData build() {
        // The surface choice and the starting file both come from the first item only.
        boolean useSurface = VideoRenderMode.shouldUseSurfaceForFile(
            App.getInstance().featureFlags, assets,
            ((YoutubeLocalVideo.LocalPlaylistItem) clips.get(0)).videoFile);
        DownloadResult downloadResult = new DownloadResult(1, ((YoutubeLocalVideo.LocalPlaylistItem) clips.get(0)).videoFile);
        VideoSlideData slide = new VideoSlideData(displayData, assets, downloadResult, getScale(), useSurface);
        // With captions on, the items themselves go to the slide. Otherwise their toSource()
        // values go, so the list's element type depends on isCaption.
        slide.playlist = assets.isCaption ? clips : toSourceList(clips);
        return slide;
    }
}
