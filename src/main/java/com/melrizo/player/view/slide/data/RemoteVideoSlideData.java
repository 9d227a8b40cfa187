package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

/**
 * A video played from a URL. url is what loadUrl resolves or plays; videoUrl is the address now
 * playing (empty until resolved, cleared to force a new resolve). fullscreen selects the
 * surface-rendering view; streaming slides are entered and left without a page transition.
 */
public abstract class RemoteVideoSlideData extends SlideData {
    public final String url;
    public String videoUrl;
    public final boolean fullscreen;
    public final boolean streaming;

    protected RemoteVideoSlideData(DisplayData displayData, Assets assets, boolean useSurface, String url, boolean streaming) {
        super(displayData, assets);
        this.url = url;
        this.fullscreen = useSurface;
        this.streaming = streaming;
    }

    public long getStartPosition() {
        return resumePosition;
    }

    public String getTitle() {
        return assets != null ? assets.name : null;
    }

    @Override
    public boolean hasOverlay() {
        return true;
    }

    @Override
    public String getFetchInfo() {
        return url;
    }
}
