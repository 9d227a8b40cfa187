package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

/** A web page shown in the platform WebView. */
public class NativeWebSlideData extends WebSlideData {
    public NativeWebSlideData(DisplayData displayData, Assets assets, String javascriptRun, String secretTwoFA) {
        super(displayData, assets, javascriptRun, secretTwoFA, null);
    }

    /** A Vimeo embed page standing in for a video that has no direct link. */
    public NativeWebSlideData(DisplayData displayData, Assets assets, String vimeoVideoWeb) {
        super(displayData, assets, null, null, vimeoVideoWeb);
    }
}
