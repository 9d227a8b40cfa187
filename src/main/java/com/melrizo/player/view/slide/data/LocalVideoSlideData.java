package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import app.download.DownloadResult;
import app.download.PagedResult;
import java.io.File;
import java.util.List;

public class LocalVideoSlideData extends VideoSlideData {
    public LocalVideoSlideData(DisplayData d, Assets a, File f, String s, long dur, boolean u) { super(d, a, null, s, u); }
}
