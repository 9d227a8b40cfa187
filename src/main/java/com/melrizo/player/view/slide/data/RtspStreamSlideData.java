package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

/** An RTSP camera stream at the asset's link. */
public class RtspStreamSlideData extends RemoteVideoSlideData {
    public RtspStreamSlideData(DisplayData displayData, Assets assets, boolean useSurface) {
        super(displayData, assets, useSurface, assets.webLink, true);
    }
}
