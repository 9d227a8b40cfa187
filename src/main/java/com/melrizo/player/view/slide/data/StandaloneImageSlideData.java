package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import app.download.DownloadResult;
import app.download.PagedResult;
import java.io.File;
import java.util.List;

public class StandaloneImageSlideData extends ImageSlideData {
    public StandaloneImageSlideData(DisplayData d, File f, String s, long dur, long max) { super(d, null, null, s); }
}
