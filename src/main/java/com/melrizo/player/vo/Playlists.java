/*
 * Gson-mapped playlist record whose helpers fold answers from its assets into one. isUpdated
 * decides whether an incoming copy differs by its date, its asset count or any asset's own
 * isUpdated result. getFileUsingList gathers the cache keys of files the playlist needs, each
 * hashed through DiskCacheEvictor.md5Hex. The video checks return true on the first asset that
 * matches, while the zone counts take the largest value over all assets.
 */
package com.melrizo.player.vo;

import android.text.TextUtils;

import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DiskCacheEvictor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Playlists implements Serializable {
    @SerializedName("_id")
    public String _id;
    @SerializedName("name")
    public String name;
    @SerializedName("totalDuration")
    public Integer totalDuration;
    @SerializedName("options")
    public Options options;
    @SerializedName("color")
    public String color;
    @SerializedName("lastUpdatedDate")
    public String lastUpdatedDate = "1970-01-01T00:00:00.000Z";

    @SerializedName("assets")
    public List<Assets> assets = null;

    public List<String> targetTags;

    public boolean isUpdated(Playlists playlists) {
        long lastUpdate = DateUtils.parseIsoLocal(lastUpdatedDate);
        long lastUpdate2 = DateUtils.parseIsoLocal(playlists.lastUpdatedDate);
        // Only a later incoming date returns here; an equal or older date falls through to the
        // asset checks.
        if (lastUpdate2 > lastUpdate) return true;
        if (assets.size() != playlists.assets.size()) return true;

        // Assets are paired by position, not by id, so the same assets in another order are
        // compared against different partners.
        for (int i = 0, size = assets.size(); i < size; i++) {
            if (assets.get(i).isUpdated(playlists.assets.get(i))) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder assFileName = new StringBuilder();
        if (assets != null && !assets.isEmpty()) {
            assFileName.append("SIZE: ").append(assets.size());
            for (int i = 0; i < assets.size(); i++) {
                // Each asset contributes its two ids, each followed by "|||".
                assFileName.append(assets.get(i).aWSS3ID).append("|||").append(assets.get(i).mConvertedS3ID).append("|||");
            }
        }
        return "name:" + name + " - totalDuration:" + totalDuration + " - assets:" + assFileName;
    }

    /**
     * collect the files used by the assets, kiosk icons and background music
     */
    public List<FileUsing> getFileUsingList() {
        List<FileUsing> result = new ArrayList<>();
        if (assets != null) {
            for (Assets ass : assets) {
                result.addAll(ass.getFileUsingList());
                // add the kiosk icon
                if (ass.parentKiosk != null && ass.parentKiosk.isHaveKiosk()) {
                    // The kiosk icon id is hashed the same way as asset files, and an empty hash
                    // is not added.
                    String iconId = DiskCacheEvictor.md5Hex(ass.parentKiosk.getKioskTouchScreenIconId());
                    if (!TextUtils.isEmpty(iconId))
                        result.add(new FileUsing(iconId));
                }
            }
        }

        if (options != null) {
            // The background music file from options goes through the same hash-and-skip-empty
            // rule.
            String bgMp3 = DiskCacheEvictor.md5Hex(options.getBgMp3Id());
            if (!TextUtils.isEmpty(bgMp3))
                result.add(new FileUsing(bgMp3));
        }
        return result;
    }

    public boolean isHaveVideo() {
        if (assets != null){
            for (int i = 0, size = assets.size(); i < size; i++) {
                if (assets.get(i).isHaveVideo()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasVideo4K() {
        if (assets != null){
            for (int i = 0, size = assets.size(); i < size; i++) {
                if (assets.get(i).hasVideo4K()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateScreenCapture(Assets playingAssets) {
        if (assets != null) {
            for (int i = 0, size = assets.size(); i < size; i++) {
                assets.get(i).updateScreenCapture(playingAssets);
            }
        }
    }

    public int zoneCount() {
        int count = 0;
        if (assets != null) {
            for (int i = 0, size = assets.size(); i < size; i++) {
                // Largest count of any single asset, not the sum: assets with 1, 3 and 2 zones
                // give 3, and no assets give 0.
                int nb = assets.get(i).zoneCount();
                if (nb > count) count = nb;
            }
        }
        return count;
    }

    public int zoneHeavyCount() {
        int count = 0;
        if (assets != null) {
            for (int i = 0, size = assets.size(); i < size; i++) {
                int nb = assets.get(i).zoneHeavyCount();
                if (nb > count) count = nb;
            }
        }
        return count;
    }
}
