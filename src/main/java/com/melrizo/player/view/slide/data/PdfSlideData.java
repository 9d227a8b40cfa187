package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import app.download.DownloadResult;
import app.download.PagedResult;
import java.io.File;
import java.util.List;

public class PdfSlideData extends FileSlideData {
    public PdfSlideData(DisplayData d, Assets a, PagedResult r, long dur, String s) { super(d, a, r); }
}
