package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import app.download.DownloadResult;
import app.download.PagedResult;
import java.io.File;
import java.util.List;

public class SubPlaylistSlideData extends SlideData {
    public SubPlaylistSlideData(DisplayData d, SlideData s, String uid, int i) { super(d, s.assets); }
}
