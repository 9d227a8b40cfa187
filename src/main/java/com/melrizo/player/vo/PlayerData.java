/*
 * Serializable base for data handed to the player, carrying device settings, an optional kiosk
 * player and audio flags. isChange compares two instances by their runtime types: split-screen
 * assets by id, display data by content type and then by the asset or playlist id that the old
 * type selects.
 */
package com.melrizo.player.vo;

import com.melrizo.player.util.DeviceUtils;

import java.io.Serializable;

public abstract class PlayerData implements Serializable {
    public DeviceData deviceData;
    public KioskPlayer kioskPlayer;
    public boolean isParentMuted;
    public boolean isSubResumeOnNext;
    public KioskAsset kioskAsset;
    public boolean isSupportAudio;

    public boolean needCheckPlayPauseBgMusic() {
        // True only when background music has no priority and no kiosk player is set; a null
        // deviceData throws.
        return !deviceData.backgroundMusicPriority && kioskPlayer == null;
    }

    public static boolean isChange(PlayerData oldData, PlayerData newData) {
        if (oldData instanceof SplitScreenAsset && newData instanceof SplitScreenAsset) {
            return DeviceUtils.equalsSafe(((SplitScreenAsset) oldData).id, ((SplitScreenAsset) newData).id);
        } else if (oldData instanceof DisplayData && newData instanceof DisplayData) {
            DisplayData oldDis = (DisplayData) oldData;
            DisplayData newDis = (DisplayData) newData;
            if (DeviceUtils.equalsSafe(oldDis.currentType, newDis.currentType)) {
                return true;
            } else {
                // Reached only when the types differ; a null old type becomes "" and falls to
                // default, giving false.
                switch (oldDis.currentType == null ? "" : oldDis.currentType) {
                    case "asset":
                        return DeviceUtils.equalsSafe(oldDis.currentAssetId, newDis.currentAssetId);
                    case "playlist":
                        return DeviceUtils.equalsSafe(oldDis.currentPlaylistId, newDis.currentPlaylistId);
                    default:
                        return false;
                }
            }
        }
        // Mixed pairs and any other subclasses return true.
        return true;
    }
}
