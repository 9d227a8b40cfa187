/*
 * Describes how background music should play on one device, built from the device's feature
 * settings, with two ways to compare configurations. fromDevice chooses between the OptiSound V2
 * settings and the older single-asset settings. The V2 settings yield either a schedule-mode or a
 * station-mode device. It returns null when nothing should play. equals and hashCode cover the
 * full configuration, including lastUpdateDate, while isSamePlayback compares only the fields that
 * select what is heard.
 */
package app.backgroundmusic;

import android.text.TextUtils;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;

import java.util.Objects;

public class BackgroundMusicDevice {
    public final boolean priorityBackgroundMusic;
    public final String assetId;
    public final boolean syncPlay;
    public final boolean shuffle;
    public final boolean crossFade;
    public final long crossFadeDuration;
    /**
     * Boxed, but every constructor takes a primitive boolean, so this is never null when built
     * through them; comparisons still use Objects.equals.
     */
    public final Boolean enableStream;
    public final boolean isV2;
    public final String mode;
    public final String stationId;
    public final String stationName;
    public final String scheduleId;
    public final String scheduleName;
    public final String accountId;
    public final String massiveMusicUserId;
    public final String lastUpdateDate;
    public final boolean allowExplicit;
    public final com.melrizo.player.vo.OptiSoundV2Playlist playlist;
    public final java.util.List scheduleItems;
    public final String zoneId;
    public final String locationId;

    public BackgroundMusicDevice(boolean priorityBackgroundMusic, String assetId, boolean syncPlay, boolean shuffle,
                                 boolean crossFade, long crossFadeDuration, boolean enableStream) {
        // Legacy form: sets isV2 false, mode station and allowExplicit false, and leaves the ids,
        // playlist, schedule items, zone and location null.
        this(priorityBackgroundMusic, assetId, syncPlay, shuffle, crossFade, crossFadeDuration,
                enableStream, false, "station", null, null, null, null, null, null, null, false, null, null,
                null, null);
    }

    public BackgroundMusicDevice(boolean priorityBackgroundMusic, String assetId, boolean syncPlay, boolean shuffle,
                                 boolean crossFade, long crossFadeDuration, boolean enableStream, boolean isV2,
                                 String mode, String stationId, String stationName, String scheduleId,
                                 String scheduleName, String accountId, String massiveMusicUserId,
                                 String lastUpdateDate, boolean allowExplicit,
                                 com.melrizo.player.vo.OptiSoundV2Playlist playlist,
                                 java.util.List scheduleItems) {
        // Same as the full constructor with zoneId and locationId left null.
        this(priorityBackgroundMusic, assetId, syncPlay, shuffle, crossFade, crossFadeDuration, enableStream,
                isV2, mode, stationId, stationName, scheduleId, scheduleName, accountId, massiveMusicUserId,
                lastUpdateDate, allowExplicit, playlist, scheduleItems, null, null);
    }

    public BackgroundMusicDevice(boolean priorityBackgroundMusic, String assetId,
                          boolean syncPlay, boolean shuffle, boolean crossFade, long crossFadeDuration,
                          boolean enableStream, boolean isV2, String mode,
                          String stationId, String stationName, String scheduleId, String scheduleName,
                          String accountId, String massiveMusicUserId, String lastUpdateDate,
                          boolean allowExplicit,
                          com.melrizo.player.vo.OptiSoundV2Playlist playlist,
                          java.util.List scheduleItems,
                          String zoneId, String locationId) {
        this.priorityBackgroundMusic = priorityBackgroundMusic;
        this.assetId = assetId;
        this.syncPlay = syncPlay;
        this.shuffle = shuffle;
        this.crossFade = crossFade;
        this.crossFadeDuration = crossFadeDuration;
        this.enableStream = enableStream;
        this.isV2 = isV2;
        this.mode = mode;
        this.stationId = stationId;
        this.stationName = stationName;
        this.scheduleId = scheduleId;
        this.scheduleName = scheduleName;
        this.accountId = accountId;
        this.massiveMusicUserId = massiveMusicUserId;
        this.lastUpdateDate = lastUpdateDate;
        this.allowExplicit = allowExplicit;
        this.playlist = playlist;
        this.scheduleItems = scheduleItems;
        this.zoneId = zoneId;
        this.locationId = locationId;
    }

    /**
     * Returns the configured duration only when crossfade is on. The legacy path in fromDevice
     * stores 3000 even when crossfade is off, and this yields 0 for it.
     */
    public long effectiveCrossFadeDuration() {
        return crossFade ? crossFadeDuration : 0L;
    }

    /**
     * A schedule mode string alone is not enough; the device must also be V2, which fromDevice
     * sets in both OptiSound branches.
     */
    public boolean isScheduleMode() {
        return isV2 && "schedule".equals(mode);
    }

    /**
     * Converts seconds to milliseconds, treating null, zero and negative values as no crossfade
     * and capping at 12 seconds. For example, 5 gives 5000, 20 gives 12000 and -1 gives 0.
     */
    static long crossFadeMillis(Integer crossFadeSeconds) {
        if (crossFadeSeconds == null || crossFadeSeconds <= 0) {
            return 0L;
        }
        return Math.min(crossFadeSeconds, 12) * 1000L;
    }

    static BackgroundMusicDevice fromDevice(Device device, boolean androidVersionSupported) {
        // An unsupported Android version, a missing device or feature, or a feature on hold all
        // mean no background music.
        if (!androidVersionSupported || device == null || device.feature == null || Boolean.TRUE.equals(device.feature.isOnHold)) {
            return null;
        }
        FeatureRest feature = device.feature;
        FeatureRest.OptiSoundV2 optiSound = feature.optisoundV2;
        // When OptiSound V2 is enabled, its settings alone decide the result. The legacy
        // background-music fields below are not consulted even if V2 yields nothing.
        if (optiSound != null && optiSound.enabled) {
            boolean priority = device.priorityBackgroundMusic();
            boolean enableStream = device.feature.backgroundMusicEnableStream;
            long crossFadeDuration = crossFadeMillis(optiSound.crossFadeSeconds);
            // The schedule type is matched case-insensitively and needs a non-empty scheduleId.
            // The schedule id doubles as assetId, syncPlay is forced off, and crossfade is on only
            // if crossFadeMillis gave a positive value.
            if ("schedule".equalsIgnoreCase(optiSound.currentType) && !TextUtils.isEmpty(optiSound.scheduleId)) {
                java.util.List scheduleItems = optiSound.schedule != null ? optiSound.schedule.scheduleItems : null;
                return new BackgroundMusicDevice(priority, optiSound.scheduleId, false, optiSound.shuffle,
                        crossFadeDuration > 0L, crossFadeDuration, enableStream, true, "schedule",
                        null, null, optiSound.scheduleId, optiSound.scheduleName, optiSound.accountId,
                        optiSound.massiveMusicUserId, optiSound.lastUpdateDate, optiSound.allowExplicit,
                        null, scheduleItems, optiSound.zoneId, optiSound.locationId);
            }
            // An empty type is treated like an asset or playlist type
            boolean hasPlaylist = (TextUtils.isEmpty(optiSound.currentType)
                    || "asset".equalsIgnoreCase(optiSound.currentType)
                    || "playlist".equalsIgnoreCase(optiSound.currentType))
                    && !TextUtils.isEmpty(optiSound.playlistId);
            // Any other type, or an empty playlistId, means nothing to play.
            if (!hasPlaylist) {
                return null;
            }
            // Station mode keys the device by playlistId and carries the playlist object and
            // station details; no schedule fields are set.
            return new BackgroundMusicDevice(priority, optiSound.playlistId, false, optiSound.shuffle,
                    crossFadeDuration > 0L, crossFadeDuration, enableStream, true, "station",
                    optiSound.stationId, optiSound.stationName, null, null, optiSound.accountId,
                    optiSound.massiveMusicUserId, optiSound.lastUpdateDate, optiSound.allowExplicit,
                    optiSound.playlist, null, optiSound.zoneId, optiSound.locationId);
        }
        // Legacy path: uses the seven-argument constructor, so the result is not V2, mode is
        // station, and the crossfade duration is a fixed 3000 ms.
        if (feature.backgroundMusic && !TextUtils.isEmpty(feature.backgroundMusicAssetId)) {
            return new BackgroundMusicDevice(
                    device.priorityBackgroundMusic(),
                    device.feature.backgroundMusicAssetId,
                    device.syncPlay,
                    device.feature.backgroundMusicShuffle,
                    device.feature.backgroundMusicCrossFade, 3000,
                    device.feature.backgroundMusicEnableStream
            );
        }
        return null;
    }

    /**
     * Compares only what changes the music itself: source ids, mode, shuffle, sync, explicit
     * filter, streaming and the V2 flag. Crossfade settings, priority and lastUpdateDate are
     * ignored, so a change in those alone still counts as the same playback.
     */
    public boolean isSamePlayback(BackgroundMusicDevice that) {
        if (that == null) {
            return false;
        }
        return syncPlay == that.syncPlay &&
                shuffle == that.shuffle &&
                allowExplicit == that.allowExplicit &&
                isV2 == that.isV2 &&
                Objects.equals(enableStream, that.enableStream) &&
                Objects.equals(mode, that.mode) &&
                Objects.equals(assetId, that.assetId) &&
                Objects.equals(stationId, that.stationId) &&
                Objects.equals(scheduleId, that.scheduleId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackgroundMusicDevice that = (BackgroundMusicDevice) o;
        // Unlike isSamePlayback, this includes priority, crossfade settings and lastUpdateDate,
        // but leaves out enableStream, stationId and allowExplicit. hashCode uses exactly these
        // fields, which keeps the two consistent.
        return priorityBackgroundMusic == that.priorityBackgroundMusic &&
                syncPlay == that.syncPlay &&
                shuffle == that.shuffle &&
                crossFade == that.crossFade &&
                crossFadeDuration == that.crossFadeDuration &&
                isV2 == that.isV2 &&
                Objects.equals(mode, that.mode) &&
                Objects.equals(assetId, that.assetId) &&
                Objects.equals(scheduleId, that.scheduleId) &&
                Objects.equals(lastUpdateDate, that.lastUpdateDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(priorityBackgroundMusic, assetId, syncPlay, shuffle, crossFade, crossFadeDuration, isV2, mode, scheduleId, lastUpdateDate);
    }

    @Override
    public String toString() {
        return "BackgroundMusicDevice{" +
                "priorityBackgroundMusic=" + priorityBackgroundMusic +
                ", assetId='" + assetId + '\'' +
                ", syncPlay=" + syncPlay +
                ", shuffle=" + shuffle +
                ", crossFade=" + crossFade +
                ", crossFadeDuration=" + crossFadeDuration +
                ", isV2=" + isV2 +
                ", mode='" + mode + '\'' +
                ", stationId='" + stationId + '\'' +
                ", scheduleId='" + scheduleId + '\'' +
                '}';
    }
}
