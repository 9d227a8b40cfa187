package com.melrizo.player.vo;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.util.VideoRenderMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One asset as the server sends it: a file, a web app, a split screen, a kiosk or a sensor/ai
 * asset with trigger rules.
 */
public class Assets implements Serializable {
    public String _id;
    public String uid;
    public String name;
    public String originalFileName;
    public String status;
    /** Milliseconds between two plays of a play-every item. */
    public long playEvery;
    public boolean playEveryEnabled;
    public String type;
    public String fileType;
    @SerializedName("appType")
    public String mAppType;
    public String webType;
    public String webLink;
    public String embedLink;
    public String youtubeId;
    public String youtubeType;
    public String directory;
    public String orientation;
    @SerializedName("AWSS3ID")
    public String aWSS3ID;
    @SerializedName("convertedS3ID")
    public String mConvertedS3ID;
    public String bucket;
    public List<String> docPages;
    public int width;
    public int height;
    /** Seconds. */
    public int duration;
    public String lastUpdatedDate = "1970-01-01T00:00:00.000Z";
    public Options options;
    public ApplyToData applyToData;
    public List<String> targetTags;

    public boolean isCaption;
    public boolean canOffline;
    public boolean canResumeOnNextPlay;
    public boolean requestDesktopSite;
    public boolean newRequestDesktopSite;
    public boolean newWebView;
    public int refreshInterval;
    public boolean transparent;
    public boolean disable3rdPartyCookies;
    public boolean signatureRequired;
    public boolean messagingRequired;
    public boolean lifecycleRequired;
    public String level22requireUserGesture;
    public String level25requireUserGesture;
    public String levelOtherrequireUserGesture;
    public String level22renderEngine;
    public String level25renderEngine;
    public String levelOtherrenderEngine;

    public String javascriptRun;
    public int javascriptDelayExecute;
    public int javascriptDelay2FAExecute;
    public int javascriptMaxRetries;
    public boolean isPasswordMaster;
    public String secretTwoFA;
    public String recordTwoFA;
    public String algorithmTwoFA;
    public int digitsTwoFA;

    public List<Zone> screenZones;

    public KioskAsset parentKiosk;
    public String kioskPlayBackType;
    public String currentAssetId;
    public String currentPlaylistId;
    public Assets kioskAsset;
    public Playlists kioskPlaylist;

    public List<TriggerRule> triggerRules;
    public String triggerChangeContent;
    public int triggerChangeDelay;
    public int triggerLeastDuration;
    public int triggerRestDuration;

    public String getAppType() {
        return mAppType;
    }

    /**
     * The converted file when there is one, else the uploaded one.
     */
    public String getAwss3Id() {
        return !TextUtils.isEmpty(mConvertedS3ID) ? mConvertedS3ID : aWSS3ID;
    }

    public long getMiliDuration() {
        return duration * 1000L;
    }

    public String getLevel22requireUserGesture() {
        return level22requireUserGesture;
    }

    public String getLevel25requireUserGesture() {
        return level25requireUserGesture;
    }

    public String getLevelOtherrequireUserGesture() {
        return levelOtherrequireUserGesture;
    }

    public String getLevel22renderEngine() {
        return level22renderEngine;
    }

    public String getLevel25renderEngine() {
        return level25renderEngine;
    }

    public String getLevelOtherrenderEngine() {
        return levelOtherrenderEngine;
    }

    public boolean isWeb() {
        return "web".equals(type);
    }

    public boolean isSplitScreen() {
        return "splitScreen".equals(mAppType);
    }

    /**
     * A later date on the argument or a different file counts as updated.
     */
    public boolean isUpdated(Assets assets) {
        if (DateUtils.parseIsoLocal(assets.lastUpdatedDate) > DateUtils.parseIsoLocal(lastUpdatedDate)) return true;
        return !TextUtils.equals(getAwss3Id(), assets.getAwss3Id());
    }

    /**
     * A screen capture asset takes the new capture of the same asset that is playing.
     */
    public void updateScreenCapture(Assets playingAssets) {
        if (playingAssets == null || !AppType.SCREEN_CAPTURE.getName().equals(mAppType)) return;
        if (!TextUtils.equals(_id, playingAssets._id)) return;
        aWSS3ID = playingAssets.aWSS3ID;
        mConvertedS3ID = playingAssets.mConvertedS3ID;
        bucket = playingAssets.bucket;
        lastUpdatedDate = playingAssets.lastUpdatedDate;
    }

    /**
     * The cache names of the files this asset and the content inside it need.
     */
    public List<FileUsing> getFileUsingList() {
        List<FileUsing> result = new ArrayList<>();
        if ("file".equalsIgnoreCase(type)) {
            if (docPages != null && !docPages.isEmpty()) {
                for (String page : docPages) {
                    String name = DiskCacheEvictor.md5Hex(page);
                    if (!TextUtils.isEmpty(name)) result.add(new FileUsing(name));
                }
            } else {
                String name = DiskCacheEvictor.md5Hex(getAwss3Id());
                if (!TextUtils.isEmpty(name)) result.add(new FileUsing(name, "document".equalsIgnoreCase(fileType)));
            }
        }
        if (screenZones != null) {
            for (Zone zone : screenZones) {
                if (zone.asset != null) result.addAll(zone.asset.getFileUsingList());
                if (zone.playlist != null) result.addAll(zone.playlist.getFileUsingList());
            }
        }
        if (kioskAsset != null) result.addAll(kioskAsset.getFileUsingList());
        if (kioskPlaylist != null) result.addAll(kioskPlaylist.getFileUsingList());
        if (triggerRules != null) {
            for (TriggerRule rule : triggerRules) {
                if (rule.asset != null) result.addAll(rule.asset.getFileUsingList());
                if (rule.playlist != null) result.addAll(rule.playlist.getFileUsingList());
            }
        }
        return result;
    }

    public boolean isHaveVideo() {
        if ("video".equals(fileType)) return true;
        if (screenZones != null) {
            for (Zone zone : screenZones) {
                if (zone.asset != null && zone.asset.isHaveVideo()) return true;
                if (zone.playlist != null && zone.playlist.isHaveVideo()) return true;
            }
        }
        return false;
    }

    public boolean hasVideo4K() {
        if ("video".equals(fileType) && VideoRenderMode.isUhdSize(width, height)) return true;
        if (screenZones != null) {
            for (Zone zone : screenZones) {
                if (zone.asset != null && zone.asset.hasVideo4K()) return true;
                if (zone.playlist != null && zone.playlist.hasVideo4K()) return true;
            }
        }
        return false;
    }

    /**
     * Zones of a split screen; any other asset fills one zone.
     */
    public int zoneCount() {
        return screenZones != null && !screenZones.isEmpty() ? screenZones.size() : 1;
    }

    /**
     * Zones showing video or web content.
     */
    public int zoneHeavyCount() {
        if (screenZones == null || screenZones.isEmpty()) return isHaveVideo() || isWeb() ? 1 : 0;
        int count = 0;
        for (Zone zone : screenZones) {
            if (zone.asset != null && (zone.asset.isHaveVideo() || zone.asset.isWeb())
                    || zone.playlist != null && zone.playlist.isHaveVideo()) {
                count++;
            }
        }
        return count;
    }
}
