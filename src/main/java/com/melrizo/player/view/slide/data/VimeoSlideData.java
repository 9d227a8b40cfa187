package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

/** A Vimeo video played natively: url is the Vimeo link, videoUrl starts as its resolved direct link. */
public class VimeoSlideData extends RemoteVideoSlideData {
    public VimeoSlideData(DisplayData displayData, Assets assets, boolean useSurface, String directLink) {
        super(displayData, assets, useSurface, assets.webLink, false);
        this.videoUrl = directLink;
    }
}
