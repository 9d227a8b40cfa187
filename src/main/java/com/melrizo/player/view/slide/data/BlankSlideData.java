package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.DisplayData;

/** An empty page (padding, or the only page when every asset is play-every). */
public class BlankSlideData extends SlideData {
    public BlankSlideData(DisplayData displayData) {
        super(displayData, null);
    }
}
