package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import app.download.DownloadResult;
import app.download.PagedResult;
import java.io.File;
import java.util.List;

public class StandaloneVideoSlideData extends VideoSlideData {
    public StandaloneVideoSlideData(DisplayData d, File f, String s, boolean u, long max) { super(d, null, null, s, u); }
}
