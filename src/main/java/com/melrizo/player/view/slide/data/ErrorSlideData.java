package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import app.download.DownloadResult;
import app.download.PagedResult;
import java.io.File;
import java.util.List;

public class ErrorSlideData extends SlideData {
    public ErrorSlideData(DisplayData d, Assets a, String m) { super(d, a); }
}
