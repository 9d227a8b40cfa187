package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.DisplayData;

/**
 * A place in the flat list held by one slide of a sub-playlist. slide is the slide shown there now;
 * replaceWith puts the next rotation's slide in its place.
 */
public class SubPlaylistSlideData extends SlideData {
    public SlideData slide;
    public final String playlistUid;
    public final int slideIndex;

    public SubPlaylistSlideData(DisplayData displayData, SlideData slide, String playlistUid, int slideIndex) {
        super(displayData, slide.assets);
        this.slide = slide;
        this.playlistUid = playlistUid;
        this.slideIndex = slideIndex;
    }

    public void replaceWith(SlideData slide) {
        this.slide = slide;
    }

    @Override
    public long getDuration() {
        return slide.getDuration();
    }

    @Override
    public String getName() {
        return slide.getName();
    }

    @Override
    public String getFetchInfo() {
        return slide.getFetchInfo();
    }
}
