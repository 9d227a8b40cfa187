package com.melrizo.player.util.backgroundmusic.analytics;

import io.reactivex.Observable;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;
import com.melrizo.player.vo.PlaybackEvent;

import app.backgroundmusic.BackgroundMusicAssetData;
import app.backgroundmusic.BackgroundMusicDevice;

import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import repository.ServerInfo;

import queue.OfflineEventQueue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a playback event to the analytics backend after a track finishes. Events that could not
 * be sent are queued on disk ({@link OfflineEventQueue}) and replayed later. Call
 * {@link #dispose()} to stop the timers and pending work.
 */
public class OptiSoundAnalyticsService {

  /**
   * Sent as the body content type of every analytics POST.
   */
  private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

  /** Outcome of a send attempt — lets callers tell "queue for retry" apart from "drop". */
  private enum SendResult { SUCCESS, DROP, RETRY }

  private final OkHttpClient httpClient;
  private final OfflineEventQueue offlineQueue;
  /**
   * Holds the one-shot send and flush jobs so that dispose() can cancel them. The two timers are
   * kept separately.
   */
  private final CompositeDisposable subscriptions = new CompositeDisposable();
  private BackgroundMusicDevice account;
  private String playlistName;
  private Disposable cleanupTimer;
  private Disposable flushTimer;
  /**
   * Guarded by the monitor of flushQueue(); true only while a flush pass runs.
   */
  private boolean flushing;

  public OptiSoundAnalyticsService(Context context, BackgroundMusicDevice account) {
    this.account = account;
    this.offlineQueue = new OfflineEventQueue(context);
    this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();
    // The timers start as soon as the service exists and run until dispose().
    scheduleTimers();
  }

  /**
   * Records a finished track. Builds the event on the caller's thread, then sends it on the IO
   * thread, queueing it on disk when it could not be sent.
   */
  public void trackPlayback(BackgroundMusicAssetData.AssetItem track, long startedAt, long endedAt, String reason, String playMode) {
    AppLog.log(Tag.AUD, LogEvent.AUD_ROUTE, Level.DEBUG,
            "ev", "track_end", "reason", reason, "playedMs", endedAt);
    // Without an account the event is neither sent nor queued. It is logged and lost.
    if (account == null || account.accountId == null) {
      AppLog.info(Tag.AUD, LogEvent.API_CALL,
              "op", "optisoundAnalytics", "reason", "no_account");
      return;
    }
    // Skip if this device has no UUID.
    DeviceRequest deviceInfo = App.getInstance().sessionStore.getRequest();
    // An event with no device UUID is also dropped rather than queued; replayFile skips such rows
    // too.
    if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.UUID)) {
      AppLog.info(Tag.AUD, LogEvent.API_CALL,
              "op", "optisoundAnalytics", "reason", "no_device_id");
      return;
    }
    String deviceId = deviceInfo.UUID;
    Device device = App.getInstance().sessionStore.getDevice();
    String deviceName = device != null ? device.deviceName : null;
    // The event is built here, so it takes the playlist name and account current at this call, not
    // at send time.
    PlaybackEvent event = buildEvent(account, playlistName, deviceId, deviceName, track, startedAt, endedAt, reason, playMode);
    subscriptions.add(Observable.fromCallable(() -> sendOrQueue(event))
            .subscribeOn(Schedulers.io())
            .subscribe(OptiSoundAnalyticsService::ignoreFlag, t -> onSendError(event, t)));
  }

  /**
   * Returns true only when the server accepted the event. Offline, or a RETRY result, puts the
   * event on the disk queue; DROP discards it.
   */
  private Boolean sendOrQueue(PlaybackEvent event) {
    boolean online = AddressUtils.isOnline();
    // When offline no request is attempted; the event goes straight to the queue.
    if (online) {
      SendResult result = send(event);
      if (result == SendResult.SUCCESS) {
        return Boolean.TRUE;
      }
      if (result == SendResult.DROP) {
        AppLog.info(Tag.AUD, LogEvent.API_CALL,
                "op", "optisoundAnalytics", "reason", "rejected_dropped");
        return Boolean.FALSE;
      }
    }
    AppLog.error(Tag.AUD, LogEvent.API_CALL, "op", "optisoundAnalytics",
            "reason", online ? "send_failed" : "offline", "fallback", "queue");
    offlineQueue.enqueue(event);
    return Boolean.FALSE;
  }

  private static void ignoreFlag(Boolean flag) {
  }

  /**
   * Reached only if sendOrQueue itself threw. The event is still queued so it is not lost.
   */
  private void onSendError(PlaybackEvent event, Throwable error) {
    AppLog.error(Tag.AUD, LogEvent.API_CALL, "op", "optisoundAnalytics",
            "reason", "threw", "cause", error.getClass().getSimpleName());
    offlineQueue.enqueue(event);
  }

  /** Flushes the offline queue now. */
  public void requestFlush() {
    subscriptions.add(Observable.fromCallable(this::flushOnDemand)
            .subscribeOn(Schedulers.io())
            .subscribe(OptiSoundAnalyticsService::ignoreOutcome, t -> AppLog.error(Tag.AUD,
                    LogEvent.API_CALL, "op", "optisoundQueueFlush", "reason", "threw",
                    "cause", t.getClass().getSimpleName())));
  }

  /**
   * flushQueue may return at once when offline or already flushing; the result is TRUE either way.
   */
  private Boolean flushOnDemand() {
    flushQueue();
    return Boolean.TRUE;
  }

  private static void ignoreOutcome(Boolean flag) {
  }

  public void setPlaylistName(String name) {
    this.playlistName = name;
  }

  public void setAccount(BackgroundMusicDevice account) {
    this.account = account;
  }

  /**
   * Timers are separate from subscriptions and must be disposed on their own.
   */
  public void dispose() {
    subscriptions.dispose();
    if (cleanupTimer != null) {
      cleanupTimer.dispose();
      cleanupTimer = null;
    }
    if (flushTimer != null) {
      flushTimer.dispose();
      flushTimer = null;
    }
  }

  /** Cleans up the offline queue and, when online, flushes it in the background. */
  public void resume() {
    // Cleanup runs even when offline; only the flush needs the network.
    offlineQueue.cleanup();
    if (AddressUtils.isOnline()) {
      subscriptions.add(Observable.fromCallable(this::flushInBackground)
              .subscribeOn(Schedulers.io())
              .subscribe(OptiSoundAnalyticsService::ignoreResult, OptiSoundAnalyticsService::ignoreError));
    }
  }

  private Boolean flushInBackground() {
    flushQueue();
    return Boolean.TRUE;
  }

  private static void ignoreResult(Boolean ok) {
  }

  private static void ignoreError(Throwable t) {
  }

  /** Sends one event; returns the outcome. Network errors and non-permanent HTTP failures are retryable; permanent ones are dropped. */
  private SendResult send(PlaybackEvent event) {
    // Any exception here, including a signing or serialization failure, becomes RETRY, so the
    // event stays queued.
    try {
      String json = event.toJson();
      // Signed on every attempt, so a replayed event gets a fresh Expires and signature.
      String url = sign(json);

      RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);

      Request request = new Request.Builder()
              .url(url)
              .post(body)
              .build();

      // try-with-resources closes the response so the connection is released.
      try (Response response = httpClient.newCall(request).execute()) {
        if (response.isSuccessful()) {
          return SendResult.SUCCESS;
        }
        int code = response.code();
        AppLog.warn(Tag.AUD, LogEvent.API_CALL,
                "op", "optisoundAnalytics", "reason", "http", "code", code);
        // For example, 404 gives DROP, while 429, 503 or any other non-2xx outside the permanent
        // set give RETRY.
        return isPermanentFailure(code) ? SendResult.DROP : SendResult.RETRY;
      }
    } catch (Exception e) {
      AppLog.error(Tag.AUD, LogEvent.API_CALL,
              "op", "optisoundAnalytics", "reason", "threw", "cause", e.getClass().getSimpleName());
      return SendResult.RETRY;
    }
  }

  /**
   * Replays one queued file event by event. Returns true if the file can be deleted, false if it
   * could not be read or still holds events to retry.
   */
  private boolean replayFile(File file) {
    // Order is kept. If rows A, B, C, D are queued and B needs a retry, A is sent and B, C, D stay
    // in the file.
    List<String> remaining = new ArrayList<>();  // first row = column header; the rest are queued events
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      boolean header = true;
      boolean queueRest = false;   // once any row must be retried, keep the whole remainder
      String line;
      while ((line = reader.readLine()) != null) {
        if (header) {
          header = false;
          continue;
        }
        // Blank lines are skipped and not carried into the rewritten file.
        if (line.trim().isEmpty()) {
          continue;
        }
        // Rows after the first retry are kept unparsed and unsent, so they are retried in their
        // original order.
        if (queueRest) {
          remaining.add(line);
          continue;
        }
        PlaybackEvent event = PlaybackEvent.fromCsvLine(line);
        // Rows that do not parse or lack a device id are discarded, as are rows the server
        // rejected with DROP.
        if (event == null || TextUtils.isEmpty(event.deviceId)) {
          continue;
        }
        if (send(event) == SendResult.RETRY) {
          queueRest = true;
          remaining.add(line);
        }
      }
    } catch (Exception e) {
      AppLog.error(Tag.AUD, LogEvent.API_CALL,
              "op", "optisoundQueueFile", "reason", "threw", "cause", e.getClass().getSimpleName());
      // The file is left untouched, not rewritten.
      return false;  // keep it; a later pass will retry
    }
    if (remaining.isEmpty()) {
      return true;
    }
    // The header row is not part of remaining.
    offlineQueue.rewrite(file, remaining);
    return false;
  }

  /** Replays every queued file that still needs it. One flush at a time. */
  private synchronized void flushQueue() {
    // Callers run one at a time through synchronized; the flag stops a nested call on the same
    // thread.
    if (flushing) {
      return;
    }
    if (!AddressUtils.isOnline()) {
      return;
    }
    flushing = true;
    try {
      offlineQueue.prepare();
      for (File file : offlineQueue.listFiles()) {
        if (replayFile(file)) {
          offlineQueue.delete(file);
        }
      }
    } finally {
      // Cleared in finally so an exception from the queue cannot block all later flushes.
      flushing = false;
    }
  }

  /** Builds the event from the account, the track and its timing. */
  static PlaybackEvent buildEvent(BackgroundMusicDevice account, String playlistName,
                                     String resolvedDeviceId, String deviceName,
                                     BackgroundMusicAssetData.AssetItem track, long startedAt, long endedAt,
                                     String endReason, String playMode) {
    PlaybackEvent event = new PlaybackEvent();

    event.deviceId = resolvedDeviceId;
    event.deviceName = deviceName;

    // Requires non-null account and track; trackPlayback checks the account first.
    event.accountId = account.accountId;
    event.massiveMusicUserId = account.massiveMusicUserId;
    event.zoneId = account.zoneId;
    event.locationId = account.locationId;

    event.trackName = track.title;
    event.artistName = track.artist;
    event.trackAlbum = track.album;
    event.trackSource = track.source;
    event.trackAssetId = track.trackAssetId;
    event.massiveMusicTrackId = track.massiveMusicTrackId;
    event.massiveMusicReleaseId = track.massiveMusicReleaseId;
    // A zero or negative duration leaves trackDuration at its default. The item's length is in
    // ms; the event's in seconds.
    if (track.sourceId > 0) {
      event.trackDuration = track.sourceId / 1000;
    }

    event.stationAssetId = account.stationId;
    event.stationName = account.stationName;
    event.stationPlaylistId = account.assetId;
    event.stationPlaylistName = playlistName;

    // Timing first, then the completion percentage derived from it.
    event.setPlaybackTiming(startedAt, endedAt);
    event.endReason = endReason;
    event.playMode = playMode;
    // Must run after setPlaybackTiming, which supplies the timing it is computed from.
    event.calculateCompletionPercentage();

    return event;
  }

  /** Builds the signed analytics URL. The signature covers the JSON body with AccessKeyId and Expires appended. */
  private String sign(String json) throws InvalidKeyException, NoSuchAlgorithmException {
    String baseUrl = baseUrl() + "/api/analytics/log";
    String accessKeyId = App.getInstance().dataSource.accessKeyId;
    String accessKey = App.getInstance().dataSource.secretAccessKey;
    // Expires is now plus 300000 ms, so the URL is valid for five minutes.
    String expires = String.valueOf(new Date().getTime() + 5 * 60 * 1000);
    // The closing '}' of the body is replaced. For example, {"a":1} is signed as
    // {"a":1,"AccessKeyId":"K","Expires":"E"}. This requires toJson() to end with '}'.
    String signature = SignatureUtil.sign(
            json.substring(0, json.length() - 1) +
                    ",\"AccessKeyId\":\"" + accessKeyId + "\"" +
                    ",\"Expires\":\"" + expires + "\"" +
                    "}",
            accessKey
    );
    return baseUrl +
            "?AccessKeyId=" + accessKeyId +
            "&Expires=" + expires +
            "&Signature=" + signature;
  }

  /** Server base URL with a default fallback so a missing/blank cache entry can't break the request. */
  private String baseUrl() {
    ServerInfo serverInfo = App.getInstance().cacheManager.getServerInfo();
    // A null server info or an empty baseUrl falls back to the default host.
    if (serverInfo == null || TextUtils.isEmpty(serverInfo.url)) {
      return "https://analytics.example";
    }
    // The custom server url may end in '/'; the path below brings its own.
    return serverInfo.url.replaceAll("/+$", "");
  }

  /** Periodic timers: cleanup of the on-disk queue every 2 minutes, a queue flush every 5 minutes. */
  private void scheduleTimers() {
    // The first tick comes after the initial delay, so cleanup first runs at 2 minutes and a flush
    // first runs at 5 minutes.
    cleanupTimer = Observable.interval(2, 2, TimeUnit.MINUTES)
            .subscribeOn(Schedulers.io())
            .subscribe(i -> onCleanupTick(i));
    flushTimer = Observable.interval(5, 5, TimeUnit.MINUTES)
            .subscribeOn(Schedulers.io())
            .subscribe(i -> onFlushTick(i));
  }

  private void onCleanupTick(Long tick) {
    offlineQueue.cleanup();
  }

  private void onFlushTick(Long tick) {
    flushQueue();
  }

  /** A 4xx response other than 408 and 429 is a permanent rejection; such events are dropped rather than queued. */
  private static boolean isPermanentFailure(int httpCode) {
    // Codes outside 400–499 are never permanent.
    return httpCode >= 400
            && httpCode < 500
            && httpCode != 408   // 408 Request Timeout
            && httpCode != 429;  // 429 Too Many Requests
  }
}
