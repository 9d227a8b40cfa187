package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

/** A page that shows why its asset cannot play. */
public class ErrorSlideData extends SlideData {
    public final String message;

    public ErrorSlideData(DisplayData displayData, Assets assets, String message) {
        super(displayData, assets);
        this.message = message;
    }
}
