package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import app.download.DownloadResult;
import app.download.PagedResult;
import java.io.File;
import java.util.List;

public class YoutubeStreamSlideData extends RemoteVideoSlideData {
    public YoutubeStreamSlideData(DisplayData d, Assets a, boolean u) { super(d, a, u); }
}
