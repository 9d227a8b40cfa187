/*
 * Holds the device configuration received from the server as a Resource layout root whose size is
 * always the full screen. Its comparison methods take an older copy and a newer copy and report
 * which parts changed: account status or player type, update stamp, content tag rule, background,
 * or intervals. getFileUsingList extends the inherited list of in-use files with cache keys for
 * the background image and background music. isOnlyBackgroundMusicMirrorChange compares
 * whole-device JSON signatures that have volatile parts removed.
 */
package com.melrizo.player.vo;

import android.text.TextUtils;

import com.melrizo.player.App;
import com.melrizo.player.util.AdminAccounts;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DiskCacheEvictor;

import java.util.Objects;

import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.SerializedName;

public class Device extends Resource {

  @SerializedName("_id") public String _id;
  public String deviceName;
  public String lastUpdatedDate;
  @SerializedName("accountId") public String accountId;
  @SerializedName("accountStatus")
  public Boolean accountStatus;
  @SerializedName("pairingCode") public String pairingCode;
  @SerializedName("secret") public String secret;

  public long currentSelectionTS = 0L;
  @SerializedName("currentSelectionDate") public CurrentSelectionDate currentSelectionDate;

  public Playlists preloadPlaylist;
  public FeatureData featureData;
  public FeatureRest feature;
  public ComData sensorComData;
  public String sensorAssetId;
  public String sensorAssetLastUpdateDate;

  public ComData externalComData;
  public String aiAssetId;
  public boolean aiSendData;

  @SerializedName("backgroundColor")
  public String backgroundColor;
  @SerializedName("backgroundType")
  public String backgroundType;
  @SerializedName("backgroundBucket")
  public String backgroundBucket;
  @SerializedName("backgroundAWSS3ID")
  public String backgroundAWSS3ID;

  @SerializedName("heartbeatInterval")
  public int heartbeatInterval;

  @SerializedName("pollingInterval")
  public int pollingInterval;

  @SerializedName("flag")
  public boolean flag;

  public boolean powerbyMelriZo;

  public String orientation;
  public boolean muted;

  public String model;
  public String manufacturer;
  public String utilsVersion;
  public String osVersion;

  @SerializedName("localAppVersion")
  public String localAppVersion;
  public Boolean wsEnabled;
  public Boolean wsDisabled;

  @SerializedName("syncPlay")
  public boolean syncPlay;
  public boolean externalStorage;

  @SerializedName("serialNo") public String serialNo;

  public List<String> tags;

  @SerializedName("tz")
  public String timezone;

  public String scheduleOpsNextTS;
  public List<ScheduleItem> scheduleOps;

  public String scheduleCECNextTS;
  public List<ScheduleItem> scheduleCEC;

  /**
   * Three-valued: the result is null when there is no feature block, so callers can tell "unset"
   * from false.
   */
  public Boolean downloadingStatusDisabled() {
    return feature != null ? feature.downloadingStatusDisabled : null;
  }

  public Boolean offlineIndicator() {
    return feature != null ? feature.offlineIndicator : null;
  }

  public boolean isPaired() {
    return !TextUtils.isEmpty(accountId);
  }

  /**
   * Only an explicit FALSE counts as expired; a null accountStatus does not.
   */
  public boolean isAccountExpired(){
    return isPaired() && Boolean.FALSE.equals(accountStatus);
  }

  /**
   * Requires an explicit TRUE status as well as the flag and pairing.
   */
  public boolean isShowMelrizo(){
    return powerbyMelriZo && isPaired() && Boolean.TRUE.equals(accountStatus);
  }

  public boolean isValid() {
    return !TextUtils.isEmpty(_id);
  }

  /**
   * accountStatus is compared null-safely, then only the runtime class name of each player data is
   * compared, so content changes within the same class return false.
   */
  public boolean isPlayerChange(Device newDevice) {
    if (!Objects.equals(accountStatus, newDevice.accountStatus)) return true;
    PlayerData playerData = getPlayerData();
    PlayerData newPlayerData = newDevice.getPlayerData();

    String simpleName =
        playerData != null ? playerData.getClass().getName() : null;
    String newSimpleName =
        newPlayerData != null ? newPlayerData.getClass().getName() : null;
    return DeviceUtils.isDifferent(simpleName, newSimpleName);
  }

  public boolean isDiffLastUpdateDate(Device newDevice) {
    return DeviceUtils.isDifferent(lastUpdatedDate, newDevice.lastUpdatedDate);
  }

  /**
   * Only the content tag rule's lastUpdatedDate is compared; a missing featureData or rule on
   * either side counts as null.
   */
  public boolean isContentTagChange(Device newDevice) {
    String tagUpdatedAt = featureData != null && featureData.contentTagRule != null
        ? featureData.contentTagRule.lastUpdatedDate : null;
    String tagUpdatedAt2 = newDevice.featureData != null && newDevice.featureData.contentTagRule != null
            ? newDevice.featureData.contentTagRule.lastUpdatedDate : null;
    return DeviceUtils.isDifferent(tagUpdatedAt, tagUpdatedAt2);
  }

  /**
   * && binds tighter than ||, so a type change always counts. The color is compared only when the
   * current type is color, and the S3 id only when it is image; two image devices with the same S3
   * id but different buckets give false.
   */
  public boolean isDiffBackground(Device newDevice) {
    return DeviceUtils.isDifferent(backgroundType, newDevice.backgroundType)
        || BackgroundType.COLOR.getName().equals(backgroundType)
            && DeviceUtils.isDifferent(backgroundColor, newDevice.backgroundColor)
        || BackgroundType.IMAGE.getName().equals(backgroundType)
            && DeviceUtils.isDifferent(backgroundAWSS3ID, newDevice.backgroundAWSS3ID);
  }

  /**
   * Compares both interval ints and the two ws flags.
   */
  public boolean isIntervalChange(Device d){
    return d.heartbeatInterval != heartbeatInterval || d.pollingInterval != pollingInterval
        || d.wsEnabled != wsEnabled || d.wsDisabled != wsDisabled;
  }

  /**
   * Needs both the feature switch and a non-empty asset id.
   */
  public boolean hasBackgroundMusic() {
    return feature != null && feature.backgroundMusic
        && !TextUtils.isEmpty(feature.backgroundMusicAssetId);
  }

  /**
   * The device's own audio priority setting wins; without one, the app-wide setting decides.
   */
  public boolean priorityBackgroundMusic() {
    // Only the exact value "backgroundMusic" gives true; any other non-empty value gives false,
    // and an empty or missing value falls back.
    if (feature != null && !TextUtils.isEmpty(feature.priorityAudioBackgroundMusic)) {
      return "backgroundMusic".equals(feature.priorityAudioBackgroundMusic);
    }
    return App.getInstance().featureFlags.isBackgroundMusicPriority();
  }

  public boolean isDisableAutoUpdate() {
    return feature != null && feature.isDisableAutoUpdate;
  }

  @Override
  protected Size getSize() {
    return DeviceUtils.getScreenSize();
  }

  @Override
  protected Size getPercentSize() {
    return new Size(100.0f, 100.0f);
  }

  @Override
  protected int getViewWidth() {
    return DeviceUtils.getScreenWidth();
  }

  @Override
  protected int getViewHeight() {
    return DeviceUtils.getScreenHeight();
  }

  /**
   * For example, two zones with a 4K video give true, and three heavy zones without 4K give false.
   */
  public boolean has4ZoneHeavy() {
    return zoneHeavyCount() >= 4 || (zoneCount() > 1 && hasVideo4K());
  }

  public boolean isAdminMode() {
    // The null check keeps a missing account out of the lookup.
    return accountId != null && AdminAccounts.accountIds.contains(accountId);
  }

  @Override
  public List<FileUsing> getFileUsingList() {
    // Adds to the list built by the superclass instead of replacing it.
    List<FileUsing> fileUsingList = super.getFileUsingList();

    if (BackgroundType.IMAGE.getName().equals(backgroundType)
        && !TextUtils.isEmpty(backgroundAWSS3ID)) {
      // The cache key is the MD5 hex of the S3 id; a null key is skipped.
      String diskCacheKey = DiskCacheEvictor.md5Hex(backgroundAWSS3ID);
      if (diskCacheKey != null) fileUsingList.add(new FileUsing(diskCacheKey));
    }

    if (hasBackgroundMusic()) {
      BackgroundMusicAsset backgroundMusic =
          App.getInstance().sessionStore.getBackgroundMusicAsset();
      // An asset held in the session store for a different playlist adds no song keys.
      if (backgroundMusic != null
          && backgroundMusic.assetId.equals(feature.backgroundMusicAssetId)) {
        if (backgroundMusic.songs != null && !backgroundMusic.songs.isEmpty()) {
          for (BackgroundMusicAsset.Item song : backgroundMusic.songs) {
            // Songs without a path are skipped, so they never get a cache key.
            if (TextUtils.isEmpty(song.path)) continue;

            String diskCacheKey = DiskCacheEvictor.md5Hex(song.path);
            fileUsingList.add(new FileUsing(diskCacheKey));
          }
        }
      }
    }

    return fileUsingList;
  }

  @Override
  protected DeviceData getDeviceData() {
    return DeviceData.fromDevice(this);
  }

  @Override
  protected boolean getSupportAudio(){
    // Devices always report audio support, regardless of content.
    return true;
  }

  /** True when the device has no background music of its own configured. */
  @Override
  protected boolean isSupportBackgroundMusic() {
    return !hasBackgroundMusic();
  }

  /**
   * True when the content tag is unchanged and both devices serialize to the same tree once
   * feature.optisound_v2 and all lastUpdated/lastUpdatedDate stamps are removed.
   */
  public boolean isOnlyBackgroundMusicMirrorChange(Device newDevice) {
    // The content tag is checked on its own because stripping stamps would hide a change to the
    // rule's lastUpdatedDate; a null signature from either side makes the result false.
    if (newDevice == null) return false;
    if (isContentTagChange(newDevice)) return false;
    String cur = displayContentSignature(this);
    String next = displayContentSignature(newDevice);
    return cur != null && cur.equals(next);
  }

  private static String displayContentSignature(Device d) {
    // Gson serializes the whole object, inherited fields included; any Throwable gives null, which
    // the caller treats as "not equal".
    try {
      // Drop feature.optisound_v2 before building the signature.
      JsonElement tree = new Gson().toJsonTree(d);
      if (tree != null && tree.isJsonObject()) {
        JsonElement fe = tree.getAsJsonObject().get("feature");
        if (fe != null && fe.isJsonObject()) {
          fe.getAsJsonObject().remove("optisound_v2");
        }
      }
      // Stamps are removed at every depth, not only at the top level.
      stripWriteStamps(tree);
      return tree != null ? tree.toString() : null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Stamp keys are removed before the entries are walked, and primitives are left alone; for
   * example, {"a":{"lastUpdated":"x","b":1}} becomes {"a":{"b":1}}.
   */
  private static void stripWriteStamps(JsonElement el) {
    if (el == null) return;
    if (el.isJsonObject()) {
      JsonObject obj = el.getAsJsonObject();
      obj.remove("lastUpdatedDate");
      obj.remove("lastUpdated");
      for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
        stripWriteStamps(e.getValue());
      }
    } else if (el.isJsonArray()) {
      for (JsonElement e : el.getAsJsonArray()) {
        stripWriteStamps(e);
      }
    }
  }
}
