package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

/** An HTTP or HLS stream at the asset's link. */
public class VideoStreamSlideData extends RemoteVideoSlideData {
    public VideoStreamSlideData(DisplayData displayData, Assets assets, boolean useSurface) {
        super(displayData, assets, useSurface, assets.webLink, true);
    }
}
