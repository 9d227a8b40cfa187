package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import app.download.DownloadResult;
import app.download.PagedResult;
import java.io.File;
import java.util.List;

public class LocalFolderData extends SlideData {
    public LocalFolderData(DisplayData d, Assets a, List items) { super(d, a); }
}
