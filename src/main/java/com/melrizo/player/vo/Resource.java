package com.melrizo.player.vo;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Something that shows content: an asset, a playlist or a schedule chosen by currentType, with the
 * asset or playlist the server embedded. Subclasses give the screen area and device settings.
 */
public abstract class Resource implements Serializable {
    public String currentType;
    public String currentAssetId;
    public String currentPlaylistId;
    public Assets asset;
    public Playlists playlist;
    public List<Schedule> schedules;

    protected abstract Size getSize();

    protected abstract Size getPercentSize();

    protected abstract int getViewWidth();

    protected abstract int getViewHeight();

    protected abstract DeviceData getDeviceData();

    protected abstract boolean getSupportAudio();

    protected abstract boolean isSupportBackgroundMusic();

    /**
     * An asset or playlist with its id set, or a schedule.
     */
    public boolean isAssignment() {
        if ("asset".equals(currentType)) return !TextUtils.isEmpty(currentAssetId);
        if ("playlist".equals(currentType)) return !TextUtils.isEmpty(currentPlaylistId);
        return "schedule".equals(currentType);
    }

    public boolean isDiffAssignment(Resource r) {
        return !TextUtils.equals(currentType, r.currentType)
                || !TextUtils.equals(currentAssetId, r.currentAssetId)
                || !TextUtils.equals(currentPlaylistId, r.currentPlaylistId);
    }

    /**
     * The content itself changed: a different assignment, or the same one updated on the server.
     */
    public boolean isAssignmentChange(Resource r) {
        if (isDiffAssignment(r)) return true;
        if (asset != null && r.asset != null) return asset.isUpdated(r.asset);
        if (playlist != null && r.playlist != null) return playlist.isUpdated(r.playlist);
        return (asset == null) != (r.asset == null) || (playlist == null) != (r.playlist == null);
    }

    /**
     * The schedule item active now, or null.
     */
    public ScheduleItem findCurrentSchedule() {
        if (schedules == null) return null;
        long now = System.currentTimeMillis();
        for (Schedule s : schedules) {
            if (s.current != null) return s.current;
            if (s.scheduleItems == null) continue;
            for (ScheduleItem it : s.scheduleItems) {
                if (it.getStartDate() <= now && it.getEndDate() > now) return it;
            }
        }
        return null;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * The display data for the assigned asset or playlist, or null when nothing is assigned.
     */
    public PlayerData getPlayerData() {
        if (!isAssignment()) return null;
        DisplayData data = new DisplayData();
        data.currentType = currentType;
        data.currentAssetId = currentAssetId;
        data.currentPlaylistId = currentPlaylistId;
        data.asset = asset;
        data.playlist = playlist;
        if ("schedule".equals(currentType)) {
            ScheduleItem item = findCurrentSchedule();
            if (item == null) return null;
            data.currentType = item.type;
            data.currentAssetId = item.assetId;
            data.currentPlaylistId = item.playlistId;
        }
        data.deviceData = getDeviceData();
        data.size = getSize();
        data.percentSize = getPercentSize();
        data.viewWidth = getViewWidth();
        data.viewHeight = getViewHeight();
        data.isSupportAudio = getSupportAudio();
        data.isSupportBackgroundMusic = isSupportBackgroundMusic();
        data.isSupportBackground = true;
        data.background = data.deviceData != null ? data.deviceData.background : null;
        return data;
    }

    public List<FileUsing> getFileUsingList() {
        List<FileUsing> result = new ArrayList<>();
        if (asset != null) result.addAll(asset.getFileUsingList());
        if (playlist != null) result.addAll(playlist.getFileUsingList());
        return result;
    }

    public boolean isHaveVideo() {
        return asset != null && asset.isHaveVideo() || playlist != null && playlist.isHaveVideo();
    }

    public boolean hasVideo4K() {
        return asset != null && asset.hasVideo4K() || playlist != null && playlist.hasVideo4K();
    }

    public int zoneCount() {
        return Math.max(asset != null ? asset.zoneCount() : 0, playlist != null ? playlist.zoneCount() : 0);
    }

    public int zoneHeavyCount() {
        return Math.max(asset != null ? asset.zoneHeavyCount() : 0,
                playlist != null ? playlist.zoneHeavyCount() : 0);
    }
}
