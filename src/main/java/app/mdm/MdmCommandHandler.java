package app.mdm;

import app.socket.CommandCallback;
import app.socket.DeviceEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import dagger.Lazy;

import io.reactivex.Single;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.util.mdm.amazon.EmaException;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.CommandExecution;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * MDM command handler: device/network info, reboot, timezone, display power, screenshot, OTA update,
 * Wi-Fi, HDMI-CEC, volume and app restart. Commands are executed on background threads.
 */
public class MdmCommandHandler implements DeviceEventListener {

  private final DeviceControl device;
  private final Lazy screenshots; // lazily provides the screenshot uploader
  private final long timeoutMs; // screenshot completion deadline (default 25 s)
  private final Gson resultMapper = new Gson();
  /**
   * Every command runs on commandExecutor, one at a time and in submission order. A slow action or
   * a blocking screenshot capture therefore delays every command queued behind it. Uploads and the
   * screenshot deadline have their own threads, so neither waits on that queue.
   */
  private final ExecutorService commandExecutor = Executors.newSingleThreadExecutor(MdmCommandHandler::newCommandThread);
  private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor(MdmCommandHandler::newUploadThread);
  private final ScheduledExecutorService deadlineScheduler = Executors.newSingleThreadScheduledExecutor(MdmCommandHandler::newDeadlineThread);

  public MdmCommandHandler(DeviceControl device, Lazy screenshots) {
    // 25_000 ms is 25 s. This budget runs from the call to handleScreenshot until its single
    // reported result, and covers capture and upload together.
    this(device, screenshots, 25_000L);
  }

  private MdmCommandHandler(DeviceControl device, Lazy screenshots, long timeoutMs) {
    this.device = device;
    this.screenshots = screenshots;
    this.timeoutMs = timeoutMs;
  }

  /**
   * Daemon threads, so these workers do not keep the JVM from exiting.
   */
  private static Thread newCommandThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "mdm-commands");
    thread.setDaemon(true);
    return thread;
  }

  private static Thread newUploadThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "mdm-upload");
    thread.setDaemon(true);
    return thread;
  }

  private static Thread newDeadlineThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "mdm-deadline");
    thread.setDaemon(true);
    return thread;
  }

  /** Parse an integer value as a flag (> 0 is true); null when absent or not an integer (reject). */
  private static Boolean parseBooleanFlag(String value) {
    // Null is rejected the same way as text that is not an integer. For example, "1" and " 2 "
    // give true, "0" and "-1" give false, and "on" or "1.0" give null.
    if (value == null) return null;
    try {
      return Integer.parseInt(value.trim()) > 0;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Unwrap bare RuntimeException wrappers down to the first cause that is not one. Stops at a
   * self-referencing cause; returns the given throwable when there is nothing to unwrap.
   */
  private static Throwable rootCause(Throwable t) {
    // Only objects whose class is exactly RuntimeException are unwrapped. Subclasses such as
    // IllegalStateException stop the walk. For example,
    // RuntimeException(RuntimeException(TimeoutException)) yields the TimeoutException.
    Throwable c = t;
    while (c != null && c.getClass() == RuntimeException.class
        && c.getCause() != null && c.getCause() != c) {
      c = c.getCause();
    }
    // c can only be null when t itself is null, so a null throwable comes back as null.
    return c != null ? c : t;
  }

  /**
   * Name of the EMA reason of the root cause, or null when the root cause is not an
   * EmaException or has no reason.
   */
  static String emaReasonName(Throwable t) {
    // Only the root cause is inspected. An EmaException nested under anything other than bare
    // RuntimeException wrappers yields null.
    Throwable cause = rootCause(t);
    return (cause instanceof EmaException) && ((EmaException) cause).reason != null
        ? ((EmaException) cause).reason.name() : null;
  }

  /**
   * Fixed-vocabulary class family of the root cause (class-based, no message).
   */
  static String errorKind(Throwable t) {
    // The checks run top to bottom and the first match wins. Anything unmatched, including a null
    // throwable, becomes "Error". The message is never read, so the result is always one of five
    // fixed tokens.
    Throwable cause = rootCause(t);
    if (cause instanceof EmaException) {
      return "EmaError";
    }
    if (cause instanceof TimeoutException) {
      return "Timeout";
    }
    if (cause instanceof UnsupportedOperationException) {
      return "Unsupported";
    }
    if (cause instanceof IllegalStateException) {
      return "IllegalState";
    }
    return "Error";
  }

  /** {@code {"__mdmError":{"op":...,"type":<fixed class token>,"message":...}}}. */
  private String errorJson(String what, Throwable t) {
    // String.valueOf writes a null message as the text "null". If building the JSON throws, the
    // caller gets the plain RESPONSE_ERROR constant instead.
    JSONObject err = new JSONObject();
    try {
      err.put("op", what);
      err.put("type", errorKind(t));
      err.put("message", String.valueOf(t.getMessage()));
      JSONObject wrapper = new JSONObject();
      wrapper.put("__mdmError", err);
      return wrapper.toString();
    } catch (JSONException e) {
      return CommandExecution.RESPONSE_ERROR;
    }
  }

  /**
   * Screenshot error JSON: op = "screenshot/&lt;phase&gt;" (parse-options/capture/upload/deadline),
   * {@code type} (UnusableUploadTargets / NoFile / UploadFailed / Deadline) and optional
   * per-target upload {@code attempts}.
   */
  private String screenshotErrorJson(String phase, String type, List<ScreenshotUploader.UploadAttempt> attempts) {
    JSONObject err = new JSONObject();
    try {
      err.put("op", "screenshot/" + phase);
      err.put("type", type);
      if (attempts != null && !attempts.isEmpty()) {
        JSONArray arr = new JSONArray();
        for (ScreenshotUploader.UploadAttempt a : attempts) {
          JSONObject o = new JSONObject();
          o.put("type", a.targetType);
          o.put("kind", a.status);
          if (a.code != null) {
            o.put("status", a.code);
          }
          arr.put(o);
        }
        err.put("attempts", arr);
      }
      JSONObject wrapper = new JSONObject();
      wrapper.put("__mdmError", err);
      return wrapper.toString();
    } catch (JSONException e) {
      return CommandExecution.RESPONSE_ERROR;
    }
  }

  /**
   * Screenshot error JSON with an optional {@code reason} (the EMA reason name of a capture failure).
   */
  private String buildErrorJson(String phase, String type, List<ScreenshotUploader.UploadAttempt> attempts, String reason) {
    // Same shape as screenshotErrorJson, plus reason. A null reason omits the key.
    JSONObject err = new JSONObject();
    try {
      err.put("op", "screenshot/" + phase);
      err.put("type", type);
      if (reason != null) err.put("reason", reason);
      if (attempts != null && !attempts.isEmpty()) {
        JSONArray arr = new JSONArray();
        for (ScreenshotUploader.UploadAttempt a : attempts) {
          JSONObject o = new JSONObject();
          o.put("type", a.targetType);
          o.put("kind", a.status);
          if (a.code != null) o.put("status", a.code);
          arr.put(o);
        }
        err.put("attempts", arr);
      }
      JSONObject wrapper = new JSONObject();
      wrapper.put("__mdmError", err);
      return wrapper.toString();
    } catch (JSONException e) {
      return CommandExecution.RESPONSE_ERROR;
    }
  }

  /** Report once — first caller wins via the flag. */
  private static void reportOnce(AtomicBoolean done, CommandCallback callback, String result) {
    // compareAndSet lets exactly one of the racing deadline and completion threads through. Every
    // later result is dropped without being logged.
    if (done.compareAndSet(false, true)) {
      callback.onData(result);
    }
  }

  /** Cancel the deadline timer and report (unless the deadline fired first). */
  private static void cancelAndReport(ScheduledFuture<?> deadline, AtomicBoolean done,
      CommandCallback callback, String result) {
    // cancel(false) does not interrupt a deadline task that has already started. In that case the
    // flag still decides which result is sent.
    deadline.cancel(false);
    reportOnce(done, callback, result);
  }

  /** Waits for an action result and reports RESPONSE_OK or RESPONSE_ERROR. */
  private static void reportExecResult(Single<CommandResult> result,
      CommandCallback callback, String what) {
    // blockingGet() waits on the calling thread, which here is always the command thread. Any throwable from
    // it is answered as RESPONSE_ERROR rather than propagated, so the executor thread keeps
    // running.
    try {
      CommandResult r = result.blockingGet();
      if (r.ok) {
        AppLog.log(Tag.MDM, LogEvent.MDM_CMD, Level.NOTICE, "ev", "exec", "cmd", what, "ok", "1");
        callback.onData(CommandExecution.RESPONSE_OK);
      } else {
        AppLog.log(Tag.MDM, LogEvent.MDM_CMD, Level.WARN, "ev", "exec", "cmd", what, "ok", "0", "cause",
            r.cause == null ? "unclassified" : r.cause);
        callback.onData(CommandExecution.RESPONSE_ERROR);
      }
    } catch (Throwable t) {
      AppLog.log(Tag.MDM, LogEvent.MDM_CMD, Level.WARN, "ev", "exec", "cmd", what, "ok", "0", "cause", errorCode(t));
      callback.onData(CommandExecution.RESPONSE_ERROR);
    }
  }

  /**
   * Failure code for logs: the EMA reason name when there is one, otherwise the error kind.
   */
  public static String errorCode(Throwable t) {
    String code = emaReasonName(t);
    return code != null ? code : errorKind(t);
  }

  /**
   * Returning false leaves the callback unanswered. Returning true means the callback is answered,
   * possibly later and from another thread.
   */
  @Override
  public boolean onCommand(CommandExecution command, CommandCallback callback) {
    if (command == null || command.commandType == null) {
      return false;
    }

    // Without a platform id all but hdmiCEC answer NOT_SUPPORTED, so the baseline adapter's actions are never
    // reached from here.
    if (device.getPlatformId() == null && !CommandExecution.TYPE_HDMI_CEC.equals(command.commandType)) {
      callback.onData(CommandExecution.RESPONSE_NOT_SUPPORTED);
      return true; // no supported platform
    }

    String commandType = command.commandType;

    // ------------------------------------------------------------------
    // Read-only commands
    if (CommandExecution.TYPE_GET_DEVICE_INFO.equals(commandType)) {
      // The Single is obtained on the caller's thread. Only waiting on it and mapping the result
      // happen on the command thread.
      runQueryAsync(device.getDeviceInfo(), callback, "getDeviceInfo");
      return true;
    }

    if (CommandExecution.TYPE_GET_NETWORK_INFO.equals(commandType)) {
      runQueryAsync(device.getNetworkInfo(), callback, "getNetworkInfo");
      return true;
    }

    // ------------------------------------------------------------------
    // Action commands
    if (CommandExecution.TYPE_REBOOT.equals(commandType)) {
      runOnCommandThread(device.reboot(), callback, "reboot");
      return true;
    }

    if (CommandExecution.TYPE_SET_TIMEZONE.equals(commandType)) {
      runOnCommandThread(device.setTimezone(command.value), callback, "setTimezone");
      return true;
    }

    if (CommandExecution.TYPE_SET_BRIGHTNESS.equals(commandType)) {
      // setBrightness only switches the panel on or off. A positive value means on; zero or a
      // negative value means off.
      Boolean on = parseBooleanFlag(command.value);
      if (on == null) {
        AppLog.log(Tag.MDM, LogEvent.MDM_CMD, Level.WARN, "ev", "reject", "cmd", "setBrightness", "reason", "invalid_value");
        callback.onData(CommandExecution.RESPONSE_ERROR);
      } else {
        runOnCommandThread(device.setDisplayPower(on), callback, "setBrightness");
      }
      return true;
    }

    if (CommandExecution.TYPE_SCREENSHOT.equals(commandType)) {
      handleScreenshot(command, callback);
      return true;
    }

    // ------------------------------------------------------------------
    // OTA update commands — `check`/`status`/`force`/`os`/`osForce`.
    if (CommandExecution.TYPE_OTA_UPDATE.equals(commandType)) {
      handleOtaUpdate(command, callback);
      return true;
    }

    // ------------------------------------------------------------------
    // Volume commands — step up/down and toggle mute.
    if (CommandExecution.TYPE_VOLUME_UP.equals(commandType)) {
      runOnCommandThread(device.adjustVolume(true), callback, "volumeUp");
      return true;
    }

    if (CommandExecution.TYPE_VOLUME_DOWN.equals(commandType)) {
      runOnCommandThread(device.adjustVolume(false), callback, "volumeDown");
      return true;
    }

    if (CommandExecution.TYPE_TOGGLE_MUTE.equals(commandType)) {
      runOnCommandThread(device.toggleMute(), callback, "toggleMute");
      return true;
    }

    // ------------------------------------------------------------------
    // Wi-Fi config push
    if (CommandExecution.TYPE_ADD_WIFI.equals(commandType)) {
      handleAddWifi(command, callback);
      return true;
    }

    // ------------------------------------------------------------------
    // Remote restart of the app
    if (CommandExecution.TYPE_RESTART_APP.equals(commandType)) {
      runOnCommandThread(device.restartApp(), callback, "restartApp");
      return true;
    }

    // ------------------------------------------------------------------
    // HDMI-CEC: map the on/off command onto the display power path (setDisplayPower).
    // Platforms without support return false.
    if (CommandExecution.TYPE_HDMI_CEC.equals(commandType)) {
      // On platforms without CEC support this returns false without answering the callback.
      if (!device.isHdmiCecSupported()) return false;
      // The on/off token is read from command.command, not from command.value as in the other
      // commands.
      boolean on = CommandExecution.HDMI_CEC_ON.equals(command.command);
      boolean off = CommandExecution.HDMI_CEC_OFF.equals(command.command);
      if (!on && !off) {
        AppLog.log(Tag.MDM, LogEvent.MDM_CMD, Level.WARN, "ev", "reject", "cmd", "hdmiCec", "reason", "unknown_command");
        callback.onData(CommandExecution.RESPONSE_ERROR);
        return true;
      }
      runOnCommandThread(device.setDisplayPower(on), callback, "hdmiCEC");
      return true;
    }

    // not handled here
    return false;
  }

  /**
   * Only onCommand does work. The remaining hooks are no-ops, and the other command hooks report
   * false.
   */
  @Override
  public void onAssetChanged(String ipAddress) {
  }

  @Override
  public boolean onRs232(ComConnection serverAddr, List screens, CommandCallback callback) {
    return false;
  }

  @Override
  public boolean onHdmiCec(boolean syncNow, CommandCallback callback) {
    return false;
  }

  @Override
  public boolean onRelaunch(CommandCallback callback) {
    return false;
  }

  @Override
  public void onConnected() {
  }

  @Override
  public void onDisconnected() {
  }

  @Override
  public void onDeviceChanged() {
  }

  // --- Helpers ---

  private void runOnCommandThread(Single<CommandResult> result, CommandCallback callback, String label) {
    // The label is used only in the log line, never in the response.
    commandExecutor.execute(() -> reportExecResult(result, callback, label));
  }

  private void runQueryAsync(Single<?> query, CommandCallback callback, String commandName) {
    commandExecutor.execute(() -> {
      try {
        Object result = query.blockingGet();
        callback.onData(resultMapper.toJson(result));
      } catch (Throwable t) {
        AppLog.log(Tag.MDM, LogEvent.MDM_CMD, Level.WARN, "ev", "query", "cmd", commandName, "ok", "0", "cause", errorCode(t));
        // A failed query answers with the __mdmError JSON. A failed action answers with the bare
        // RESPONSE_ERROR constant instead.
        callback.onData(errorJson(commandName, t));
      }
    });
  }

  /**
   * `addWifi`. Payload `{"ssid":"…","password":"…","securityType":"…","hidden":false}`.
   * An action, so it goes through {@link #runOnCommandThread}. Malformed JSON or an EMPTY
   * SSID → RESPONSE_ERROR.
   */
  private void handleAddWifi(CommandExecution command, CommandCallback callback) {
    // Anything thrown while parsing the payload, or while obtaining the device Single, is answered
    // here as invalid_payload.
    try {
      JSONObject json = new JSONObject(command.value);
      String ssid = json.optString("ssid", "");
      // A missing or empty ssid is rejected. The other fields fall back to "", "" and false.
      if (ssid.isEmpty()) {
        AppLog.log(Tag.MDM, LogEvent.MDM_CMD, Level.WARN, "ev", "reject", "cmd", "addWifi", "reason", "missing_field");
        callback.onData(CommandExecution.RESPONSE_ERROR);
        return;
      }
      String password = json.optString("password", "");
      String securityType = json.optString("securityType", "");
      boolean hidden = json.optBoolean("hidden", false);
      runOnCommandThread(device.addWifiNetwork(ssid, password, securityType, hidden), callback, "addWifi");
    } catch (Exception exception) { // malformed payload
      AppLog.log(Tag.MDM, LogEvent.MDM_CMD, Level.WARN, "ev", "reject", "cmd", "addWifi", "reason", "invalid_payload");
      callback.onData(CommandExecution.RESPONSE_ERROR);
    }
  }

  /**
   * `otaUpdate`. `status` reports the update status; an empty value or `check` runs a CMS update
   * check, `force` a forced one; `os` checks for an OS update, `osForce` a forced one. An
   * unrecognized value → RESPONSE_ERROR (reject).
   */
  private void handleOtaUpdate(CommandExecution command, CommandCallback callback) {
    // Matching is exact and case-sensitive after trimming, and a null or blank value runs a normal
    // CMS check. For example, " force " forces a check while "Force" is rejected.
    String value = command.value == null ? "" : command.value.trim();
    if ("status".equals(value)) {
      // status is a query, so it answers with mapped data or __mdmError JSON rather than
      // RESPONSE_OK or RESPONSE_ERROR.
      runQueryAsync(device.getUpdateStatus(), callback, "otaUpdate/status");
    } else if (value.isEmpty() || "check".equals(value)) {
      runOnCommandThread(device.checkCmsUpdate(false), callback, "otaUpdate/check");
    } else if ("force".equals(value)) {
      runOnCommandThread(device.checkCmsUpdate(true), callback, "otaUpdate/force");
    } else if ("os".equals(value)) {
      runOnCommandThread(device.checkOsUpdate(false), callback, "otaUpdate/os");
    } else if ("osForce".equals(value)) {
      runOnCommandThread(device.checkOsUpdate(true), callback, "otaUpdate/osForce");
    } else {
      AppLog.log(Tag.MDM, LogEvent.MDM_CMD, Level.WARN, "ev", "reject", "cmd", "otaUpdate", "reason", "invalid_value");
      callback.onData(CommandExecution.RESPONSE_ERROR);
    }
  }

  /** Screenshot: capture on the command thread, upload on the upload thread. Exactly one result
   *  is reported — the outcome, or a deadline error once {@code timeoutMs} has passed. */
  private void handleScreenshot(CommandExecution command, CommandCallback callback) {
    // Exactly one of {deadline timer, completion} reports via the AtomicBoolean.
    long deadline = ScreenshotUploader.nowMillis() + timeoutMs;
    // The deadline and the timer are fixed before capture is queued. Time spent behind other
    // commands and capturing therefore counts against timeoutMs. For example, with 25 000 ms and a
    // 10 s capture, about 15 s remain for the upload.
    AtomicBoolean done = new AtomicBoolean(false);
    ScheduledFuture<?> timer = deadlineScheduler.schedule(() -> reportDeadline(done, callback),
        timeoutMs, TimeUnit.MILLISECONDS);
    // Every outcome path reports through this wrapper, which cancels the timer and then defers to
    // the flag.
    CommandCallback once = result -> cancelAndReport(timer, done, callback, (String) result);

    // Capture shares the command thread, so it is serialized with all other commands.
    commandExecutor.execute(() -> captureScreenshot(command, once, deadline));
  }

  /**
   * Runs on the deadline thread. If it wins, capture and upload still run to completion and their
   * result is dropped, and uploadScreenshot still deletes the file.
   */
  private void reportDeadline(AtomicBoolean done, CommandCallback callback) {
    reportOnce(done, callback,
        screenshotErrorJson("deadline", "Deadline", null));
  }

  private void captureScreenshot(CommandExecution command, CommandCallback once, long deadline) {
    // A command without usable upload targets is rejected.
    List<UploadTarget> targets = UploadTarget.parseTargets(command.value);
    // A null list from parseTargets means the options are unusable. The answer is sent before any
    // capture starts.
    if (targets == null) {
      AppLog.log(Tag.MDM, LogEvent.MDM_CMD, Level.WARN, "ev", "reject", "cmd", "screenshot", "reason", "no_upload_targets");
      once.onData(screenshotErrorJson("parse-options", "UnusableUploadTargets",
          null));
      return;
    }
    Screenshot shot;
    try {
      // A capture failure reports the error kind as type. When the root cause is an EmaException
      // with a reason, its name is reported as reason.
      shot = device.takeScreenshot().blockingGet(); // blocking call on the command thread
    } catch (Throwable t) {
      AppLog.log(Tag.MDM, LogEvent.CAP_RESULT, Level.WARN, "ev", "capture_failed", "via", "ema", "cause", errorCode(t));
      once.onData(buildErrorJson("capture", errorKind(t),
          null, emaReasonName(t)));
      return;
    }
    // No result, no file, or a file that does not exist all report NoFile. No deletion happens on
    // this path.
    if (shot == null || shot.file == null || !shot.file.exists()) {
      once.onData(screenshotErrorJson("capture", "NoFile", null));
      return;
    }
    // Upload on the dedicated upload thread so the command thread stays free.
    uploadExecutor.execute(() -> uploadScreenshot(deadline, once, shot, targets));
  }

  private void uploadScreenshot(long deadline, CommandCallback once, Screenshot shot,
      List<UploadTarget> targets) {
    // The finally block deletes the captured file on every exit from this method, including the
    // early deadline return and a crash.
    try {
      // Deadline already passed → report the failure without uploading.
      if (ScreenshotUploader.nowMillis() >= deadline) {
        once.onData(screenshotErrorJson("upload", "Deadline", null));
        return;
      }
      String name = "screenshot_" + System.currentTimeMillis() + ".jpg";
      // The uploader receives the same absolute deadline that drives the timer.
      ScreenshotUploader.UploadOutcome outcome =
          ((ScreenshotUploader) screenshots.get()).uploadToTargets(shot.file, name, targets, deadline);
      if (outcome.success) {
        once.onData(CommandExecution.RESPONSE_OK);
      } else {
        once.onData(screenshotErrorJson("upload", "UploadFailed", outcome.attempts));
      }
    } catch (Throwable t) {
      // Fixed kind only — never the throwable's message.
      AppLog.log(Tag.MDM, LogEvent.CAP_RESULT, "ev", "upload_crashed", "cause", errorCode(t));
      // A crash is answered as UploadFailed without attempts. Only the error code reaches the log.
      once.onData(screenshotErrorJson("upload", "UploadFailed", null));
    } finally {
      // This runs even when the deadline has already answered. The boolean result of delete is
      // ignored.
      shot.file.delete(); // the image is removed after use
    }
  }
}
