package com.melrizo.player.vo;

import com.melrizo.player.util.DeviceUtils;

import java.io.Serializable;

/**
 * One player a kiosk web page asks for: melrizo content (an asset or playlist), a web link or an
 * Android intent, with the look of its navigation bar.
 */
public class KioskPlayer implements Serializable {
    public String sid;
    public String id;
    public String type;
    public String url;
    public float duration;
    public boolean preload;
    public Assets asset;
    public Playlists playlist;

    public String iconPos;
    public String iconBackgroundColorType;
    public String iconBackgroundColor;
    public String style;
    public String fontSizeType;
    public float fontSize;
    public String backgroundColor;
    public float opacity;

    public boolean isMelrizoContent() {
        return "asset".equals(type) || "playlist".equals(type);
    }

    public boolean isWebLink() {
        return "url".equals(type);
    }

    public boolean isIntent() {
        return "intent".equals(type);
    }

    /** Shown inside the kiosk: melrizo content or a web link. */
    public boolean isContent() {
        return isMelrizoContent() || isWebLink();
    }

    public boolean isMelrizoApp() {
        return isMelrizoContent();
    }

    public boolean isShowNavigation() {
        return !"none".equals(iconPos);
    }

    public String getFragmentTag() {
        return sid + "_" + type + "_" + id;
    }

    public void bindData(String sid) {
        this.sid = sid;
    }

    /**
     * Takes the session id and the settings of the update that names this player.
     */
    public void bindData(String sid, KioskPlayer update) {
        this.sid = sid;
        if (update == null) return;
        if (update.url != null) url = update.url;
        if (update.duration > 0) duration = update.duration;
    }

    public DisplayData getDisplayData(DeviceData deviceData) {
        DisplayData data = new DisplayData();
        data.currentType = type;
        if ("asset".equals(type)) data.currentAssetId = id;
        if ("playlist".equals(type)) data.currentPlaylistId = id;
        data.asset = asset;
        data.playlist = playlist;
        data.kioskPlayer = this;
        data.deviceData = deviceData;
        data.size = DeviceUtils.getScreenSize();
        data.percentSize = new Size(100.0f, 100.0f);
        data.isSupportAudio = true;
        return data;
    }
}
