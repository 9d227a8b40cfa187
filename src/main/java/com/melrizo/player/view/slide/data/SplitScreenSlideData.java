package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import app.download.DownloadResult;
import app.download.PagedResult;
import java.io.File;
import java.util.List;

public class SplitScreenSlideData extends SlideData {
    public SplitScreenSlideData(DisplayData d, Assets a, DownloadResult r, boolean u) { super(d, a); }
}
