package app.mdm;

import io.reactivex.Observable;
import io.reactivex.Single;

import android.content.Context;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.AudioStatus;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiData;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkData;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ResourceData;
import com.amazon.ads.ema.api.model.ScreenshotChunk;
import com.amazon.ads.ema.api.model.ScreenshotData;
import com.amazon.ads.ema.api.model.ScreenshotResult;
import com.amazon.ads.ema.api.model.SystemResources;
import com.amazon.ads.ema.api.model.UpdateStatus;
import com.amazon.ads.ema.api.model.WifiConfig;
import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.util.mdm.amazon.EmaException;
import com.melrizo.player.util.mdm.amazon.EmaServiceClient;

import scheduler.SchedulerProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * {@link DeviceControl} implementation for Amazon Signage Stick devices.
 *
 * <p>Every operation is an EMA agent call routed through {@link EmaServiceClient}.
 *
 * <p>Capability gating: commands that need a newer agent ({@code setScreenRotation},
 * {@code getScreenRotation}, {@code restartCms}, {@code setTimezone} and Wi-Fi configuration
 * on pre-1.2 agents) check the agent version up front and fail fast with an upgrade message.
 *
 * <p>Failures are returned as a failed {@link CommandResult} rather than as an error.
 */
public class AmazonSignageController implements DeviceControl {

  private final Context appContext;
  private final EmaServiceClient emaClient;
  private final SchedulerProvider scheduler;

  /**
   * Last device snapshot and when it was built. Within {@code DEVICE_INFO_TTL_MS} this cache
   * is served instead of querying the agent again.
   */
  private volatile DeviceInfo2 deviceInfoCache;
  private volatile long deviceInfoCacheAtMs;

  /** How long a device snapshot is reused before re-querying the agent. */
  private static final long DEVICE_INFO_TTL_MS = 10_000;

  public AmazonSignageController(Context context, EmaServiceClient emaClient,
      SchedulerProvider sch) {
    // Only the application context is kept, so a passed Activity is not retained; it is used for
    // the cache directory.
    this.appContext = context.getApplicationContext();
    this.emaClient = emaClient;
    this.scheduler = sch;
  }

  // ─── Lifecycle ────────────────────────────────────────────────────────────

  /**
   * Reboot the device. A transient transport error after the call was handed off is
   * reported as success, since the device is most likely already going down.
   */
  @Override
  public Single<CommandResult> reboot() {
    return emaClient.rebootDevice(0)
        .map(this::rebootResult)
        .onErrorReturn(this::rebootIssued);
  }

  /** Emits whether the EMA agent is currently connected. */
  @Override
  public Observable<Boolean> getDeviceStatus() {
    return emaClient.observeConnectionState()
        .map(state -> state == EmaServiceClient.ConnectionState.CONNECTED)
        .distinctUntilChanged();
  }

  // ─── Screen Operations ──────────────────────────────────────

  @Override
  public Single<Screenshot> takeScreenshot() {
    // captureScreen blocks on agent calls, so it must run on the io scheduler; unlike the command
    // methods, its failures arrive as a Single error, not a failed CommandResult.
    return Single.fromCallable(this::captureScreen).subscribeOn(scheduler.io());
  }

  // ─── System Commands ────────────────────────────────────────

  /**
   * Restart MelriZo — the EMA {@code restartCms} operation. Requires agent 1.1+, so the
   * version is checked up front. A restart kills our own app, so a transient transport loss
   * counts as success, as with {@link #reboot()}.
   */
  @Override
  public Single<CommandResult> restartApp() {
    // The version gate is evaluated when this method is called, not when the returned Single is
    // subscribed.
    if (!emaClient.isApiAtLeast1_1()) {
      return Single.just(CommandResult.failureWithCode(
          "Remote app restart requires EMA V1.1+ (agent reports " + emaVersionOrDefault() + ")",
          "needs_ema_v11"));
    }
    return emaClient.restartCms()
        .map(this::restartCmsResult)
        .onErrorReturn(this::restartCmsFailure);
  }

  /** Ask the agent to check for an MelriZo app update, optionally forced. */
  @Override
  public Single<CommandResult> checkCmsUpdate(boolean force) {
    return emaClient.checkCmsUpdate(force)
        .map(r -> checkAppUpdateResult(force, r))
        .onErrorReturn(AmazonSignageController::checkAppUpdateFailure);
  }

  @Override
  public Single<CommandResult> checkOsUpdate(boolean force) {
    return emaClient.checkOsUpdate(force)
        .map(r -> checkOsUpdateResult(force, r))
        .onErrorReturn(AmazonSignageController::checkOsUpdateFailure);
  }

  @Override
  public Single<UpdateStatus2> getUpdateStatus() {
    return emaClient.getUpdateStatus()
        .map(this::parseUpdateStatus);
  }

  /** Copy EMA's update status into {@link UpdateStatus2}; a null status yields defaults. */
  private UpdateStatus2 parseUpdateStatus(UpdateStatus status) {
    UpdateStatus2 us = new UpdateStatus2();
    if (status == null) {
      return us;
    }
    us.cmsUpdateAvailable = status.cmsUpdateAvailable;
    us.cmsCurrentVersion = orEmpty(status.cmsCurrentVersion);
    us.cmsTargetVersion = orEmpty(status.cmsTargetVersion);
    us.cmsUpdateStatus = orEmpty(status.cmsUpdateStatus);
    us.cmsDownloadProgress = status.cmsDownloadProgress;
    us.osUpdateAvailable = status.osUpdateAvailable;
    us.osCurrentVersion = orEmpty(status.osCurrentVersion);
    us.osTargetVersion = orEmpty(status.osTargetVersion);
    us.osUpdateStatus = orEmpty(status.osUpdateStatus);
    us.osDownloadProgress = status.osDownloadProgress;
    return us;
  }

  // ─── Device Info ────────────────────────────────────────────

  @Override
  public Single<DeviceInfo2> getDeviceInfo() {
    // Reuse the last snapshot within the TTL instead of querying the agent again.
    DeviceInfo2 cached = deviceInfoCache;
    // Age is measured on the wall clock; e.g. cached at 1,000 ms, a call at 9,000 ms sees 8,000 ms
    // and is served from cache, while one at 11,000 ms queries again.
    if (cached != null && System.currentTimeMillis() - deviceInfoCacheAtMs < DEVICE_INFO_TTL_MS) {
      return Single.just(cached);
    }
    // The HDMI/CEC state rides on the snapshot. A failed read degrades the HDMI fields
    // but never sinks the poll.
    Single<HdmiStatus> hdmi = fetchHdmiStatus();
    // Only getDeviceInfo is left without a fallback, so its failure fails the whole snapshot, and
    // doOnSuccess then caches nothing.
    return Single.zip(
        emaClient.getDeviceInfo(),
        emaClient.getSystemResources().onErrorReturnItem(new SystemResources()),
        hdmi,
        this::buildDeviceInfo)
        .doOnSuccess(this::cacheDeviceInfo);
  }

  /** getDeviceInfo + getSystemResources + hdmi → DeviceInfo2, degrading partial results. */
  private DeviceInfo2 buildDeviceInfo(DeviceInfo info,
      SystemResources resources, HdmiStatus hdmi) {
    // Each part is filled only when present, so a partially empty result still yields
    // whatever subset remained.
    DeviceInfo2 d = new DeviceInfo2();
    if (info != null && info.data != null) {
      d.serialNumber = orEmpty(info.data.dsn);
      d.model = orEmpty(info.data.model);
      // The manufacturer is set only when device info data is present, so it stays at the
      // snapshot's default otherwise.
      d.manufacturer = "Amazon";
      // For example, versionName "7.6" and versionCode 42 give "Fire OS 7.6 (42)"; a null name
      // gives "Fire OS  (42)".
      d.osVersion = "Fire OS " + orEmpty(info.data.versionName)
          + " (" + info.data.versionCode + ")";
      d.firmwareVersion = "EMA " + orEmpty(info.data.emaVersion);
      d.timezone = orEmpty(info.data.timezone);
      d.uptimeMs = info.data.elapsedMs;
    }
    if (resources != null && resources.data != null) {
      ResourceData rd = resources.data;
      if (rd.memory != null) {
        d.totalMemoryBytes = rd.memory.total;
        d.freeMemoryBytes = rd.memory.free;
      }
      if (rd.storage != null) {
        d.totalStorageBytes = rd.storage.total;
        d.freeStorageBytes = rd.storage.free;
      }
      if (rd.temperature != null) {
        // A negative reading means no reading; publish null instead.
        d.cpuTempCelsius = nonNegativeFloat(rd.temperature.cpuCelsius);
        d.gpuTempCelsius = nonNegativeFloat(rd.temperature.gpuCelsius);
        d.thermalState = orEmpty(rd.temperature.thermalState);
      }
      if (rd.cpu != null) {
        d.cpuUsagePercent = rd.cpu.usagePercent;
      }
    }
    // HDMI/CEC state — every sub-message is optional on HdmiStatus, so guard each.
    if (hdmi != null && hdmi.data != null) {
      HdmiData hd = hdmi.data;
      d.hdmiConnected = hd.connected;
      d.cecEnabled = hd.cecEnabled;
      if (hd.power != null) {
        d.displayOn = hd.power.displayOn;
        d.displayPowerState = orEmpty(hd.power.state);
        d.displayCanControl = hd.power.canControl;
      }
      if (hd.display != null) {
        d.displayManufacturer = orEmpty(hd.display.manufacturer);
        d.displayModel = orEmpty(hd.display.model);
        d.displayResolution = orEmpty(hd.display.resolution);
        // Omit (null) when the sink didn't report a positive rate.
        d.displayRefreshRate = hd.display.refreshRate > 0 ? hd.display.refreshRate : null;
      }
      // The sink's HDMI-CEC audio over this link.
      if (hd.audio != null) {
        d.audioMuted = hd.audio.muted;
        // Volume 0 is kept as a real level; only negative values become null.
        d.audioVolume = hd.audio.volume >= 0 ? hd.audio.volume : null;
        d.audioCanControl = hd.audio.canControl;
      }
    }
    return d;
  }

  /**
   * Ask the agent to refresh its HDMI/CEC status, wait briefly for it to settle, then read
   * it. A failed refresh still proceeds to the read; a failed read yields an empty
   * {@link HdmiStatus}.
   */
  private Single<HdmiStatus> fetchHdmiStatus() {
    // The 500 ms delay runs whether the refresh succeeded or failed, and its Boolean is ignored;
    // the read always follows, and only the read's failure is turned into an empty HdmiStatus.
    return emaClient.refreshHdmiStatus()
        .map(r -> Boolean.TRUE)
        .onErrorReturnItem(false)
        .delay(500, TimeUnit.MILLISECONDS, scheduler.io())
        .flatMap(ok -> emaClient.getHdmiStatus())
        .onErrorReturnItem(new HdmiStatus());
  }

  /**
   * The timestamp is taken when the snapshot completes, after the HDMI delay, so the TTL counts
   * from completion, not from the request.
   */
  private void cacheDeviceInfo(DeviceInfo2 snapshot) {
    deviceInfoCache = snapshot;
    deviceInfoCacheAtMs = System.currentTimeMillis();
  }

  private static String orEmpty(String s) {
    return s == null ? "" : s;
  }

  /**
   * Treat a negative temperature as "no reading" (null) so the sentinel is never
   * surfaced as a real temperature.
   */
  static Float nonNegativeFloat(float v) {
    // NaN also yields null, since every comparison with NaN is false; 0.0 is kept as a real
    // reading.
    return v >= 0 ? v : null;
  }

  // ─── Network ────────────────────────────────────────────────

  @Override
  public Single<NetworkDetails> getNetworkInfo() {
    return emaClient.getNetworkStatus()
        .map(status -> {
          NetworkDetails nd = parseNetworkInfo(status);
          // Log a poll that yields no usable link so a misreporting agent is diagnosable.
          if ("none".equals(nd.linkType)) {
            AppLog.log(Tag.MDM, LogEvent.API_CALL, Level.WARN,
                "op", "getNetworkStatus", "via", "ema",
                "reason", status != null && status.data != null ? "no_link" : "no_data",
                "code", status == null ? -1L : status.code);
          }
          return nd;
        })
        .doOnError(error -> AppLog.log(Tag.MDM, LogEvent.API_CALL, Level.WARN,
            "op", "getNetworkStatus", "via", "ema",
            "cause", MdmCommandHandler.errorCode(error)));
  }

  /** Parse EMA network_status into the normalized {@link NetworkDetails}. */
  private NetworkDetails parseNetworkInfo(NetworkStatus status) {
    NetworkDetails nd = new NetworkDetails();
    if (status == null || status.data == null) {
      return nd;
    }
    NetworkData data = status.data;
    // Ethernet wins if both links are up.
    if (data.ethernet != null && data.ethernet.connected) {
      nd.linkType = "ethernet";
      nd.ipAddress = orEmpty(data.ethernet.ipAddress);
      nd.macAddress = orEmpty(data.ethernet.macAddress);
    } else if (data.wifi != null && data.wifi.connected) {
      nd.linkType = "wifi";
      nd.ipAddress = orEmpty(data.wifi.ipAddress);
      nd.macAddress = orEmpty(data.wifi.macAddress);
      nd.ssid = orEmpty(data.wifi.ssid);
      nd.wifiSignalDbm = data.wifi.signalStrengthDbm;
      nd.wifiSignalLevel = data.wifi.signalLevel;
      nd.linkSpeedMbps = data.wifi.linkSpeedMbps;
      nd.frequencyMhz = data.wifi.frequency;
    }
    return nd;
  }

  // ─── Screenshot ─────────────────────────────────────────────

  private Screenshot captureScreen() throws Exception {
    ScreenshotResult result;
    if (emaClient.isApiAtLeast1_1()) {
      // V1.1+ agents: request a scaled-down JPEG.
      result = emaClient.captureScreenScaled("JPEG", 75, 1280).blockingGet();
    } else {
      // Older agents: full-resolution JPEG at quality 50, retried once at quality 30 when
      // the transaction is too large.
      try {
        result = emaClient.captureScreen("JPEG", 50).blockingGet();
      } catch (EmaException e) {
        // Only TRANSACTION_TOO_LARGE is retried, and only once; any other EmaException, or a
        // failure of the quality-30 retry, propagates out of captureScreen.
        if (e.reason != EmaException.Reason.TRANSACTION_TOO_LARGE) {
          throw e;
        }
        AppLog.log(Tag.MDM, LogEvent.CAP_RESULT, Level.NOTICE,
            "ev", "too_large_retry", "via", "ema");
        result = emaClient.captureScreen("JPEG", 30).blockingGet();
      }
    }
    // Any non-200 code counts as failure; thrown exceptions become the error of the Single built
    // in takeScreenshot.
    if (result == null || result.code != 200 || result.data == null) {
      throw new IllegalStateException("captureScreen failed: "
          + (result != null ? result.code + " " + orEmpty(result.message) : "null result"));
    }
    ScreenshotData shot = result.data;
    byte[] bytes;
    // A chunked result carries its bytes separately, so imageData is not read in that case.
    if (shot.chunked) {
      bytes = captureScreenshotBytes(shot.totalSize);
    } else {
      bytes = shot.imageData;
    }
    if (bytes == null || bytes.length == 0) {
      throw new IllegalStateException("captureScreen returned an empty image");
    }
    // Files are named by millisecond, so two captures in the same millisecond share a name and the
    // later write replaces the earlier.
    File out = new File(appContext.getCacheDir(), "ema_screenshot_" + System.currentTimeMillis() + ".jpg");
    try (FileOutputStream fos = new FileOutputStream(out)) {
      fos.write(bytes);
    }
    return new Screenshot(out, shot.widthPx, shot.heightPx);
  }

  /**
   * Reassemble a {@code chunked} capture by reading chunks until the one flagged
   * {@code isLastChunk}. Called from captureScreen() on a background thread, where
   * {@code blockingGet} is safe. Bounded to 16 MiB and 4097 chunk reads so a stuck agent
   * can't spin the loop; a failed chunk or an empty non-final chunk fails loudly.
   */
  private byte[] captureScreenshotBytes(long totalBytes) {
    // A chunked capture with zero, negative or over-16 MiB size is rejected before any chunk is
    // read, but the finally block below is not entered yet, so no clear is sent.
    if (totalBytes <= 0 || totalBytes > 16 * 1024 * 1024) {
      throw new IllegalStateException("screenshot size out of range: " + totalBytes);
    }
    // The cast to int cannot overflow: totalBytes was just bounded to at most 16,777,216 (16 *
    // 1024 * 1024), so the buffer is presized to exactly the announced length.
    ByteArrayOutputStream out = new ByteArrayOutputStream((int) totalBytes);
    long offset = 0;
    int guard = 0;
    try {
      while (true) {
        // The counter is pre-incremented, so at most 4097 chunk reads happen; the 4098th pass
        // throws before reading anything.
        if (++guard > 4097) {
          throw new IllegalStateException("screenshot chunk loop exceeded 4097 iterations at offset "
              + offset);
        }
        ScreenshotChunk chunk = emaClient.getScreenshotChunk(offset).blockingGet();
        if (chunk == null || chunk.code != 200) {
          throw new IllegalStateException("getScreenshotChunk failed at offset " + offset
              + ": " + (chunk != null ? chunk.code + " " + orEmpty(chunk.message) : "null"));
        }
        byte[] b = chunk.data;
        boolean emptyChunk = b == null || b.length == 0;
        if (!emptyChunk) {
          out.write(b, 0, b.length);
          // The next request asks for the byte offset just past what was received, so chunks of
          // any size line up; e.g. chunks of 4000 and 3000 bytes ask next for offset 7000.
          offset += b.length;
        }
        // A last chunk may be empty and is still accepted; if nothing was collected at all, the
        // caller's empty-image check throws.
        if (chunk.isLastChunk) {
          return out.toByteArray();
        }
        // An empty chunk that isn't the last one would never advance the offset.
        if (emptyChunk) {
          throw new IllegalStateException("empty non-final chunk at offset " + offset);
        }
        // The cap is checked after the bytes are written, and a last chunk returns before reaching
        // here, so only a non-final chunk that pushes the offset past 16,777,216 fails.
        if (offset > 16 * 1024 * 1024) {
          throw new IllegalStateException("screenshot chunk stream overran the size cap");
        }
      }
    } finally {
      // Release the agent's capture buffer on every exit path. Best-effort — a lost
      // release must never mask the real outcome.
      try {
        // This also runs after a successful return has built the byte array, so the agent's buffer
        // is released before the image is written to disk.
        emaClient.clearScreenshot().blockingGet();
      } catch (Throwable ignored) {
      }
    }
  }

  // ─── CEC ────────────────────────────────────────────────────

  @Override
  public boolean isHdmiCecSupported() {
    // CEC support is reported as agent connectivity, so it turns false whenever the agent is
    // disconnected.
    return emaClient.isConnected();
  }

  @Override
  public Single<CommandResult> setMute2(boolean muted) {
    // Read the live CEC audio state first: the only audio write is a toggle, so it is sent
    // only when the sink is controllable and not already in the requested state.
    return fetchHdmiStatus().flatMap(hdmi -> {
      // A missing audio sub-message covers a failed refresh, a failed read and a sink that sent no
      // audio state.
      AudioStatus a = (hdmi != null && hdmi.data != null) ? hdmi.data.audio : null;
      if (a == null) {
        return Single.just(CommandResult.failureWithCode(
            "setMute: no CEC audio status from EMA — sink answered no CEC query", "no_cec_audio"));
      }
      if (!a.canControl) {
        return Single.just(CommandResult.failureWithCode(
            "setMute: sink reports CEC audio not controllable", "cec_not_controllable"));
      }
      // No write is sent here, so the cached snapshot stays valid and is left in place.
      if (a.muted == muted) {
        return Single.just(CommandResult.success("setMute: sink already "
            + (muted ? "muted" : "unmuted")));
      }
      // The toggle flips whatever state the sink has when it arrives, so the result matches the
      // request only if the state read above still holds.
      return emaClient.toggleMute().map(this::setMuteResult)
          // The audio write changed the sink's state — drop the cached snapshot so the
          // next poll reports the new audio state.
          .doOnSuccess(r -> invalidateCacheOnSuccess(r));
    }).onErrorReturn(AmazonSignageController::setMuteFailure);
  }

  // ─── Display Control ────────────────────────────────────────

  @Override
  public Single<CommandResult> setDisplayPower(boolean powerOn) {
    // Errors are already turned into a CommandResult here, so the wake chain below always
    // completes with this result.
    Single<CommandResult> setPower = emaClient.setDisplayPower(powerOn)
        .map(this::setDisplayPowerResult)
        .onErrorReturn(AmazonSignageController::displayPowerFailure);
    // When turning the display on, request a screen wake first. The wake is best-effort:
    // its outcome is ignored and the power command runs either way.
    return !powerOn
        ? setPower
        : emaClient.wakeScreen()
            .map(resp -> Boolean.TRUE)
            .onErrorReturnItem(Boolean.FALSE)
            .flatMap(woke -> setPower);
  }

  // ─── Volume / Audio ─────────────────────────────────────────

  @Override
  public Single<CommandResult> adjustVolume(boolean volumeUp) {
    return emaClient.adjustVolume(volumeUp)
        .map(this::adjustVolumeResult)
        .onErrorReturn(AmazonSignageController::adjustVolumeFailure);
  }

  @Override
  public Single<CommandResult> toggleMute() {
    // This path does not clear the cached snapshot, so a poll within the TTL can still report the
    // audio state from before the toggle.
    return emaClient.toggleMute()
        .map(this::toggleMuteResult)
        .onErrorReturn(AmazonSignageController::toggleMuteFailure);
  }

  // ─── Timezone ───────────────────────────────────────────────

  /** Set the device timezone via EMA {@code setTimezone}. */
  @Override
  public Single<CommandResult> setTimezone(String timezone) {
    // Allowed when the agent advertises TIMEZONE_CONFIG or reports V1.2+.
    if (!emaClient.supportsFeature("TIMEZONE_CONFIG") && !emaClient.isApiAtLeast1_2()) {
      return Single.just(CommandResult.failureWithCode(
          "Setting the timezone is not available on Amazon Signage Stick (EMA " + emaVersionOrDefault()
              + "); requires the V1.2 OS update", "needs_ema_v12"));
    }
    return emaClient.setTimezone(timezone)
        .map(this::setTimezoneResult)
        .onErrorReturn(AmazonSignageController::setTimezoneFailure);
  }

  // ─── Network Config ─────────────────────────────────────────

  @Override
  public Single<CommandResult> addWifiNetwork(String ssid, String password,
      String securityType, boolean hidden) {
    // Only the version is checked here, not an advertised feature as setTimezone does.
    if (!emaClient.isApiAtLeast1_2()) {
      return Single.just(CommandResult.failureWithCode(
          "Wi-Fi configuration is not available on Amazon Signage Stick (EMA " + emaVersionOrDefault()
              + "); requires the V1.2 OS update", "needs_ema_v12"));
    }
    WifiConfig cfg = new WifiConfig();
    cfg.ssid = ssid;
    cfg.password = password;
    // A null or empty security type defaults to "WPA2_PSK"; any other value is passed to the agent
    // unchanged.
    cfg.securityType = securityType == null || securityType.isEmpty() ? "WPA2_PSK" : securityType;
    cfg.hidden = hidden;
    return emaClient.configureWifi(cfg)
        .map(this::addWifiResult)
        .onErrorReturn(AmazonSignageController::addWifiFailure);
  }

  @Override
  public List<String> getUploadAttempts() {
    return emaClient.getSupportedFeatures();
  }

  // ─── Agent identity ─────────────────────────────────────────

  @Override
  public String getPlatformId() {
    return "amazonSignage";
  }

  @Override
  public String getDeviceId() {
    return emaClient.getApiVersion();
  }

  /** The agent's version for version-gated error text, or a generic "V1.x" when unknown. */
  private String emaVersionOrDefault() {
    String v = emaClient.getApiVersion();
    // Used only in user-facing text, so a null version is replaced rather than printed.
    return v == null ? "V1.x" : v;
  }

  // ─── Screen Rotation ────────────────────────────────────────

  @Override
  public Single<CommandResult> setScreenRotation(String rotation) {
    // The value is validated before the version gate, so a bad value is reported as bad_value even
    // on an older agent.
    String value = normalizeRotation(rotation);
    if (value == null) {
      return Single.just(CommandResult.failureWithCode(
          "Unsupported rotation \"" + rotation + "\" — expected 0/90/180/270 or "
              + "landscape/portrait/reverse_landscape/reverse_portrait", "bad_value"));
    }
    if (!emaClient.isApiAtLeast1_1()) {
      return Single.just(CommandResult.failureWithCode(
          "Screen rotation requires EMA V1.1+ (agent reports " + emaVersionOrDefault() + ")", "needs_ema_v11"));
    }
    return emaClient.setScreenRotation(rotationToEma(value))
        .map(this::setScreenRotationResult)
        .onErrorReturn(AmazonSignageController::setScreenRotationFailure);
  }

  @Override
  public Single<CommandResult> getScreenRotation() {
    if (!emaClient.isApiAtLeast1_1()) {
      return Single.just(CommandResult.failureWithCode(
          "Screen rotation requires EMA V1.1+ (agent reports " + emaVersionOrDefault() + ")", "needs_ema_v11"));
    }
    return emaClient.getScreenRotation()
        .map(this::screenRotationResult)
        .onErrorReturn(AmazonSignageController::getScreenRotationFailure);
  }

  /** Shape the success response into a CommandResult whose message is the rotation value. */
  private CommandResult screenRotationResult(ApiResponse r) {
    if (r == null || r.code != 200 || r.data == null) {
      return responseResult(r, "getScreenRotation");
    }
    // The message is the agent's rotation mapped through normalizeRotation; e.g. "rotate_90"
    // becomes "portrait", "landscape" stays, and unknown values give a null message.
    return CommandResult.success(normalizeRotation(extractRotation(r)));
  }

  private static String extractRotation(ApiResponse r) {
    Object data = r.data;
    if (data instanceof Map) {
      Map<?, ?> m = (Map<?, ?>) data;
      // Keys are tried in this order and the first non-null value wins; a single-entry map with
      // another key falls back to its only value.
      for (String k : new String[] { "rotation", "screenRotation", "value", "orientation" }) {
        Object v = m.get(k);
        if (v != null) {
          return String.valueOf(v);
        }
      }
      if (m.size() == 1) {
        return String.valueOf(m.values().iterator().next());
      }
    }
    // Any other shape is stringified whole; e.g. Integer 90 becomes "90", and a null data value
    // becomes "null".
    return String.valueOf(data);
  }

  /**
   * Accept either numeric-degrees or enum-string forms (including {@code rotate_*}) and
   * return the canonical enum string; anything unrecognized returns null.
   */
  private static String normalizeRotation(String rotation) {
    // A null or blank input falls to the default case and yields null; input is trimmed and
    // lower-cased, so " ROTATE_90 " maps to "portrait".
    String lower = rotation == null ? "" : rotation.trim().toLowerCase();
    switch (lower) {
      // "rotate_0" is not listed, so it yields null.
      case "0": case "landscape": return "landscape";
      case "90": case "portrait": case "rotate_90": return "portrait";
      case "180": case "reverse_landscape": case "rotate_180": return "reverse_landscape";
      case "270": case "reverse_portrait": case "rotate_270": return "reverse_portrait";
      default: return null;
    }
  }

  /** Product enum → EMA rotation value; other values pass through lower-cased. */
  private static String rotationToEma(String rotation) {
    String lower = rotation == null ? "" : rotation.trim().toLowerCase();
    switch (lower) {
      case "landscape": return "landscape";
      case "portrait": return "rotate_90";
      case "reverse_landscape": return "rotate_180";
      case "reverse_portrait": return "rotate_270";
      default: return lower;
    }
  }

  private static String errorKey(ApiResponse r) {
    // For example, code 500 gives "api_500".
    return r == null ? "null_response" : "api_" + r.code;
  }

  /** Map an EMA generic response into the MDM ack shape. */
  private CommandResult responseResult(ApiResponse r, String op) {
    // Only code 200 counts as accepted; any other code, including other 2xx codes, is a failure.
    if (r != null && r.code == 200) {
      return CommandResult.success(op + " accepted");
    }
    String msg = op + " failed: " + (r != null ? r.code + " " + orEmpty(r.message) : "null response");
    return CommandResult.failureWithCode(msg, errorKey(r));
  }

  private CommandResult rebootResult(ApiResponse r) { return responseResult(r, "reboot"); }
  private CommandResult restartCmsResult(ApiResponse r) { return responseResult(r, "restartCms"); }
  private CommandResult addWifiResult(ApiResponse r) { return responseResult(r, "addWifiNetwork"); }
  private CommandResult rebootIssued(Throwable t) {
    return failOrAssumeExecuted(t, "reboot", "reboot issued — device going down, awaiting reconnect");
  }
  private CommandResult restartCmsFailure(Throwable t) {
    return failOrAssumeExecuted(t, "restartCms", "restartCms issued — player restarting");
  }

  /**
   * Only a transient EmaException is treated as executed; every other error, including a
   * non-transient EmaException, becomes a failed result.
   */
  private CommandResult failOrAssumeExecuted(Throwable t, String op, String assumedMessage) {
    // A transient transport loss after the command was handed off most likely means the
    // command is already taking the agent down, so it counts as success.
    if (t instanceof EmaException && ((EmaException) t).isTransient()) {
      AppLog.log(Tag.MDM, LogEvent.API_CALL, Level.WARN,
          "op", op, "via", "ema",
          "reason", "likely_executed", "cause", MdmCommandHandler.errorCode(t));
      return CommandResult.success(assumedMessage);
    }
    return CommandResult.failureFrom(op + " failed: " + describeError(t), t);
  }
  private CommandResult checkAppUpdateResult(boolean force, ApiResponse r) {
    return responseResult(r, force ? "checkAppUpdate(force)" : "checkAppUpdate");
  }
  private CommandResult checkOsUpdateResult(boolean force, ApiResponse r) {
    return responseResult(r, force ? "checkOsUpdate(force)" : "checkOsUpdate");
  }
  private CommandResult setDisplayPowerResult(ApiResponse r) {
    return responseResult(r, "setDisplayPower");
  }
  private CommandResult toggleMuteResult(ApiResponse r) { return responseResult(r, "toggleMute"); }
  private CommandResult adjustVolumeResult(ApiResponse r) { return responseResult(r, "adjustVolume"); }
  private CommandResult setMuteResult(ApiResponse r) { return responseResult(r, "setMute(toggle)"); }
  private CommandResult setScreenRotationResult(ApiResponse r) {
    return responseResult(r, "setScreenRotation");
  }
  private CommandResult setTimezoneResult(ApiResponse r) {
    return responseResult(r, "setTimezone");
  }

  private static CommandResult checkAppUpdateFailure(Throwable t) {
    return CommandResult.failureFrom("checkAppUpdate failed: " + describeError(t), t);
  }
  private static CommandResult checkOsUpdateFailure(Throwable t) {
    return CommandResult.failureFrom("checkOsUpdate failed: " + describeError(t), t);
  }
  private static CommandResult displayPowerFailure(Throwable t) {
    return CommandResult.failureFrom("display power failed: " + describeError(t), t);
  }
  private static CommandResult adjustVolumeFailure(Throwable t) {
    return CommandResult.failureFrom("adjustVolume failed: " + describeError(t), t);
  }
  private static CommandResult toggleMuteFailure(Throwable t) {
    return CommandResult.failureFrom("toggleMute failed: " + describeError(t), t);
  }
  private static CommandResult setMuteFailure(Throwable t) {
    return CommandResult.failureFrom("setMute failed: " + describeError(t), t);
  }
  // Drop the cached snapshot once a mute write succeeded so the next poll re-reads the
  // audio state.
  private void invalidateCacheOnSuccess(CommandResult r) {
    // Only a successful result clears the cache; clearing the snapshot alone is enough, since
    // getDeviceInfo treats a null cache as a miss whatever the timestamp.
    if (r.ok) {
      deviceInfoCache = null;
    }
  }

  private static CommandResult setScreenRotationFailure(Throwable t) {
    return CommandResult.failureFrom("setScreenRotation failed: " + describeError(t), t);
  }
  private static CommandResult setTimezoneFailure(Throwable t) {
    return CommandResult.failureFrom("setTimezone failed: " + describeError(t), t);
  }
  private static CommandResult addWifiFailure(Throwable t) {
    return CommandResult.failureFrom("addWifiNetwork failed: " + describeError(t), t);
  }
  private static CommandResult getScreenRotationFailure(Throwable t) {
    return CommandResult.failureFrom("getScreenRotation failed: " + describeError(t), t);
  }

  /** Short description of an error: reason and operation for EMA errors, else class and message. */
  private static String describeError(Throwable t) {
    if (t instanceof EmaException) {
      EmaException e = (EmaException) t;
      // For example, "TRANSACTION_TOO_LARGE (captureScreen)"; other throwables give their simple
      // class name and message, which may read "null".
      return e.reason + " (" + e.operation + ")";
    }
    return t.getClass().getSimpleName() + ": " + t.getMessage();
  }
}
