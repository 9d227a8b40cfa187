package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

/**
 * An empty page (padding, or the only page when every asset is play-every). Its asset has no id,
 * so no position or proof-of-play record is kept for it.
 */
public class BlankSlideData extends SlideData {
    public BlankSlideData(DisplayData displayData) {
        super(displayData, new Assets());
    }
}
