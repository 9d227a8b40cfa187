package com.melrizo.player.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * What a display area plays: one asset or one playlist, with the area's size and device settings.
 */
public class DisplayData extends PlayerData {
    public String currentType;
    public String currentAssetId;
    public String currentPlaylistId;
    public Assets asset;
    public Playlists playlist;
    public Size size;
    public Size percentSize;
    public int viewWidth;
    public int viewHeight;
    public String scale;
    public long documentDuration;
    public boolean isPrimaryZone;
    public boolean isSupportBackground;
    public boolean isSupportBackgroundMusic;
    public DeviceBackground background;

    public boolean isPlaylist() {
        return "playlist".equals(currentType) && playlist != null;
    }

    public boolean isSplitScreen() {
        return "asset".equals(currentType) && asset != null && asset.isSplitScreen();
    }

    public boolean isResumeOnNext() {
        return isPlaylist() && playlist.options != null && playlist.options.resumeOnNextPlay;
    }

    public boolean isSupportPlayEvery() {
        return isPlaylist();
    }

    public boolean isSupportSubPlaylistControl() {
        return isPlaylist();
    }

    /**
     * The playlist's background audio, when background music is supported here and set.
     */
    public Options getBackgroundMusic() {
        if (!isSupportBackgroundMusic || !isPlaylist() || playlist.options == null) return null;
        return playlist.options;
    }

    public List<FileUsing> getFileUsingList() {
        List<FileUsing> result = new ArrayList<>();
        if ("asset".equals(currentType) && asset != null) result.addAll(asset.getFileUsingList());
        if (isPlaylist()) result.addAll(playlist.getFileUsingList());
        return result;
    }
}
