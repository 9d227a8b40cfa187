package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import app.download.DownloadResult;
import app.download.PagedResult;
import java.io.File;
import java.util.List;

public class NativeWebSlideData extends WebSlideData {
    public NativeWebSlideData(DisplayData d, Assets a, String js, String tfa) { super(d, a, js, tfa, null); }
}
