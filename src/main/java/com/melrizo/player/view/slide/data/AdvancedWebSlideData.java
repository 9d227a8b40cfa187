package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

/** A web page shown with the "AdvancedWebview" engine. */
public class AdvancedWebSlideData extends WebSlideData {
    public AdvancedWebSlideData(DisplayData displayData, Assets assets, String javascriptRun, String secretTwoFA) {
        super(displayData, assets, javascriptRun, secretTwoFA, null);
    }
}
