package com.melrizo.player.vo;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The device's feature settings as the server sends them (device.feature).
 */
public class FeatureRest implements Serializable {
    public boolean bluetoothScanner;
    public int bluetoothScannerPreset;
    public boolean backgroundMusic;
    public String backgroundMusicAssetId;
    public boolean backgroundMusicShuffle;
    public boolean backgroundMusicCrossFade;
    public boolean backgroundMusicEnableStream;
    public String priorityAudioBackgroundMusic;
    public Boolean isOnHold;
    @SerializedName("optisound_v2")
    public OptiSoundV2 optisoundV2;
    public boolean isDisableAutoUpdate;
    public Boolean downloadingStatusDisabled;
    public Boolean offlineIndicator;
    public boolean lockdown;
    public String lockdownPassword;
    public boolean proofOfPlay;
    public boolean playbackEnable;
    public String externalStoragePath;
    public boolean externalCom;
    public boolean isGlobalOps;
    public int volume;
    public int brightness;
    public String scheduleOpsId;
    public String scheduleCECId;

    /**
     * Operational schedules apply: one is chosen (not "none") and it has items.
     */
    public boolean isScheduleOps(List<ScheduleItem> scheduleOps) {
        return !TextUtils.isEmpty(scheduleOpsId) && !"none".equals(scheduleOpsId)
                && scheduleOps != null && !scheduleOps.isEmpty();
    }

    public boolean isScheduleCec() {
        return !TextUtils.isEmpty(scheduleCECId) && !"none".equals(scheduleCECId);
    }

    /** OptiSound v2 zone state. */
    public static class OptiSoundV2 implements Serializable {
        public boolean enabled;
        public Integer crossFadeSeconds;
        public String currentType;
        public String scheduleId;
        public String scheduleName;
        public ScheduleEmbed schedule;
        public boolean shuffle;
        public String accountId;
        public String massiveMusicUserId;
        public String lastUpdateDate;
        public boolean allowExplicit;
        public String zoneId;
        public String locationId;
        public String playlistId;
        public String stationId;
        public String stationName;
        public OptiSoundV2Playlist playlist;
        public FlashAssetRest flashAsset;
        public List<AssetQueueItemRest> assetQueue;
        public String currentCampaignId;
    }

    public static class ScheduleEmbed implements Serializable {
        public List<ScheduleItemEmbed> scheduleItems;
    }

    public static class FlashAssetRest implements Serializable {
        public String assetId;
        public String queuedAt;
        @SerializedName("AWSS3ID")
        public String AWSS3ID;
        public String bucket;
        public String filename;
    }

    public static class AssetQueueItemRest extends FlashAssetRest {
        public String commonType;
        public Double duration;
        public String fileType;
    }

    public static class RepeatObject implements Serializable {
        public String rrule;
    }

    public static class ScheduleItemEmbed implements Serializable {
        public String _id;
        public String name;
        public String playbackMode;
        public Range range;
        public String startDate;
        public String endDate;
        public Boolean single;
        public RepeatObject repeatObject;
        public String playlistId;
        public String assetId;
        public OptiSoundV2Playlist playlist;
        public AssetEmbed asset;
    }

    public static class AssetEmbed implements Serializable {
        public String _id;
        @SerializedName("AWSS3ID")
        public String AWSS3ID;
        public String bucket;
        public String originalFileName;
        public String name;
        public Double duration;
        public String fileType;
    }

    public static class Campaign implements Serializable {
        public String _id;
        public String updatedAt;
        public String intervalMode;
        public Integer intervalValue;
        public String playMode;
        public String playbackMode;
        public boolean shuffle;
        public boolean queuePriority;
        public List<CampaignItem> items;
        public List<String> daysOfWeek;
        public String activeTimeStart;
        public String activeTimeEnd;
    }

    public static class CampaignItem implements Serializable {
        public List<CampaignMessage> messages;
    }

    public static class CampaignMessage implements Serializable {
        public String assetId;
        @SerializedName("AWSS3ID")
        public String AWSS3ID;
        public String bucket;
        public String filename;
        public Double duration;
        public String fileType;
    }
}
