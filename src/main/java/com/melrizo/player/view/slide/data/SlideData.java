package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import java.io.Serializable;

public abstract class SlideData implements Serializable {
    public final DisplayData displayData;
    public final Assets assets;
    public long resumePosition;
    protected SlideData(DisplayData displayData, Assets assets) { this.displayData = displayData; this.assets = assets; }
    protected long getDurationMillis() { return 0; }
    public long getDuration() { return 0; }
}
