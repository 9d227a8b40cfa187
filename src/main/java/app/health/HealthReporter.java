/*
 * Sends device health and app lifecycle events to Firebase Analytics and Crashlytics, and keeps
 * thread-safe counters that other components raise and later drain. Counters go up through inc*,
 * addDropFrames and recordFreezeDuration. get* reads them unchanged, while consume* reads and
 * zeroes them atomically, so a caller can take one interval's totals without losing concurrent
 * increments. Event methods build a Bundle, log it to Analytics and, except reportHealth, echo the
 * event name to the Crashlytics breadcrumb log through logEvent. Custom keys set by
 * setUserContext, setLastVideoInfo, setLaunchReason and reportCrashlyticsMetrics stay on the
 * Crashlytics instance and accompany later crash reports.
 */
package app.health;

import device.DeviceStats;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melrizo.optlog.AppLog;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.vo.BrowserInfo;
import com.melrizo.player.vo.CrashlyticsMetrics;
import com.melrizo.player.vo.HealthMetrics;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 헬스 메트릭과 앱 수명 이벤트를 Firebase Analytics / Crashlytics 에 전송하고,
 * 이벤트 카운터를 보관한다.
 *
 * <p>이벤트 명세:
 * <ul>
 *   <li>{@link #reportHealth(HealthMetrics)} - health_report</li>
 *   <li>{@link #reportDeviceUpdated(String)} - device_updated</li>
 *   <li>{@link #reportAppLaunch(String)} / {@link #reportAppExit(String)} / {@link #reportAppRecovered()}</li>
 * </ul>
 *
 * <p>대부분의 이벤트는 같은 이름을 Crashlytics 로그에도 기록한다.
 */
public class HealthReporter {

    /**
     * 이벤트 카운터 — consume*() 호출 시 0 으로 reset.
     * 모두 thread-safe.
     */
    private final AtomicInteger dropFrameCount = new AtomicInteger(0);
    /**
     * getAndSet(0) in the consume methods returns the total and zeroes it in one atomic step. An
     * increment racing with a consume is therefore counted either in that read or in the next one,
     * never lost.
     */
    private final AtomicInteger netDisconnectedCount = new AtomicInteger(0);
    private final AtomicInteger trimMemoryCount = new AtomicInteger(0);
    private final AtomicInteger webViewKilledCount = new AtomicInteger(0);
    private final AtomicInteger webViewHangCount = new AtomicInteger(0);

    /** freeze 횟수 — recordFreezeDuration() 이 증가 */
    private final AtomicInteger freezeCount = new AtomicInteger(0);
    /** 최대 freeze 지속 시간(ms) — consumeMaxFreezeDuration() 이 0 으로 reset */
    private final AtomicLong maxFreezeDurationMs = new AtomicLong(0);

    /** 마지막 미디어 정보 — setLastVideoInfo() 가 덮어씀 */
    private volatile String lastVideoInfo = null;

    /**
     * appContext is used later by setUserContext, reportAppRecovered and lastExitReason to get
     * browser info, CPU temperature, memory and process exit history.
     */
    private final Context appContext;
    private final FirebaseAnalytics analytics;
    private final FirebaseCrashlytics crashlytics;

    public HealthReporter(Context context) {
        this.appContext = context;
        // Both Firebase handles are fetched once here. getInstance returns process-wide instances,
        // so every HealthReporter logs to the same targets.
        this.analytics = FirebaseAnalytics.getInstance(context);
        this.crashlytics = FirebaseCrashlytics.getInstance();
    }

    /**
     * 헬스 메트릭 전송 (health_report).
     */
    public void reportHealth(HealthMetrics m) {
        // The trigger key is added on top of the shared field mapping only when it is present.
        // Unlike the other events, health_report is not echoed to the Crashlytics log.
        Bundle params = toHealthBundle(m);
        if (m.trigger != null) {
            params.putString("trigger", m.trigger);
        }
        analytics.logEvent("health_report", params);
    }

    /**
     * 낮은메모리 이벤트 기록으로 Firebase Analytics 및 Crashlytics 에 로그를 남긴다.
     */
    public void reportLowMemory() {
        // The Analytics event is logged with a null parameter bundle, then echoed by name to the
        // Crashlytics log.
        analytics.logEvent("low_memory", null);
        logEvent("low_memory");
    }

    /**
     * 프리즈 지속 시간 기록.
     * 횟수를 늘리고 최대 지속 시간을 갱신한다. 여러 스레드에서 호출해도 안전.
     *
     * @param durationMs 프리즈 지속 시간(ms)
     */
    public void recordFreezeDuration(long durationMs) {
        // The count rises on every call, including durations that do not change the maximum.
        freezeCount.incrementAndGet();
        long prev;
        // Lock-free maximum: the loop re-reads and retries until the stored value is already at
        // least durationMs or compareAndSet wins. With 500 stored, 300 exits at once. 800 tries to
        // swap 500 for 800; if another thread stored 900 first, the swap fails, the loop re-reads
        // 900 and stops because 800 is not larger.
        do {
            prev = maxFreezeDurationMs.get();
        } while (durationMs > prev && !maxFreezeDurationMs.compareAndSet(prev, durationMs));
    }

    /**
     * 비치명적 예외를 컨텍스트 로그와 함께 Crashlytics 에 기록한다.
     */
    public void logNonFatal(Throwable throwable, String during) {
        // The context line is logged before the exception is recorded, so it appears in the
        // breadcrumb log attached to that exception.
        crashlytics.log("Non-fatal error context: " + during);
        crashlytics.recordException(throwable);
    }

    /**
     * Analytics / Crashlytics 양쪽의 사용자 ID 와 기기 속성을 설정한다.
     */
    public void setUserContext(String bindingCode) {
        // The same binding code becomes the user ID in both services, so Analytics and Crashlytics
        // report under one identifier.
        analytics.setUserId(bindingCode);
        crashlytics.setUserId(bindingCode);

        // 기기 시리얼은 해시 후 커스텀 키로 함께 설정한다.
        String deviceId = DeviceUtils.getSerial();
        // Hashing is skipped when the serial is null or empty, and the keys are set only for a
        // non-empty hash; otherwise serial_hash is not touched.
        if (deviceId != null && !deviceId.isEmpty()) {
            String hashId = DeviceUtils.hash(DeviceUtils.getSerial());
            if (hashId != null && !hashId.isEmpty()) {
                analytics.setUserProperty("serial_hash", hashId);
                crashlytics.setCustomKey("serial_hash", hashId);
            }
        }

        // 브라우저 버전 (알 수 없으면 unknown)
        BrowserInfo bi = DeviceUtils.getBrowserInfo(appContext);
        // A null BrowserInfo reports the literal "unknown"; a non-null one reports its version
        // field as it is.
        String version = bi != null ? bi.version : "unknown";
        analytics.setUserProperty("browser_version", version);
        crashlytics.setCustomKey("browser_version", version);
    }

    /**
     * 재생 중 미디어 정보를 기록하고 Crashlytics 커스텀 키로 설정한다.
     *
     * @param contentId 미디어 ID
     * @param width 미디어 가로 해상도
     * @param height 미디어 세로 해상도
     * @param fps 프레임 레이트
     */
    public void setLastVideoInfo(String contentId, int width, int height, float fps) {
        // A null contentId leaves both the stored value and the Crashlytics key unchanged.
        if (contentId == null) return;
        // Builds a pipe-separated summary: abc, 1920, 1080, 29.97 gives abc|1920|1080|30.0. The
        // fps is formatted with the default locale, so the decimal mark follows the device
        // language.
        lastVideoInfo = String.format("%s|%d|%d|%.1f", contentId, width, height, fps);
        crashlytics.setCustomKey("last_video_info", lastVideoInfo);
    }

    /** CrashlyticsMetrics 를 Crashlytics 커스텀 키로 일괄 설정 */
    public void reportCrashlyticsMetrics(CrashlyticsMetrics m) {
        // Each metric becomes its own custom key, overwriting the value from the previous call.
        // Nothing is sent to Analytics here.
        crashlytics.setCustomKey("temp_cpu", m.tempCpu);
        crashlytics.setCustomKey("ram_free_mb", m.ramFreeMb);
        crashlytics.setCustomKey("drop_frame_1h", m.dropFrame1h);
        crashlytics.setCustomKey("max_temp_cpu_1h", m.maxTempCpu1h);
        crashlytics.setCustomKey("webview_killed_1h", m.webViewKilled1h);
        crashlytics.setCustomKey("webview_hang_1h", m.webViewHang1h);
        crashlytics.setCustomKey("trim_memory_1h", m.trimMemory1h);
        crashlytics.setCustomKey("app_uptime_hour", m.appUptimeHour);
        crashlytics.setCustomKey("device_uptime_hour", m.deviceUptimeHour);
        crashlytics.setCustomKey("heavy_content", m.heavyContent);
        crashlytics.setCustomKey("freeze_count_1h", m.freezeCount1h);
        crashlytics.setCustomKey("max_freeze_1h", m.maxFreezeDuration1h);
    }

    // ─── 카운터 제어 메서드 ──────────────────────────────────────
    public void addDropFrames(int n) {dropFrameCount.addAndGet(n);}
    /**
     * Each consume method returns the accumulated value and resets it, while the get methods below
     * read the same counter without resetting. Which callers use consume therefore decides who
     * sees each interval's totals.
     */
    public int  consumeDropFrames()  { return dropFrameCount.getAndSet(0); }
    public int  consumeFreezeCount() { return freezeCount.getAndSet(0); }
    public long consumeMaxFreezeDuration() { return maxFreezeDurationMs.getAndSet(0); }
    public int  consumeWebViewHangs(){ return webViewHangCount.getAndSet(0); }
    public int  consumeWebViewKilled(){ return webViewKilledCount.getAndSet(0); }
    public int  consumeTrimMemory()  { return trimMemoryCount.getAndSet(0); }
    public int  consumeNetDisconnected() { return netDisconnectedCount.getAndSet(0); }
    public int  getDropFrameCount()  { return dropFrameCount.get(); }
    public int  getFreezeCount()     { return freezeCount.get(); }
    public long getMaxFreezeDuration(){ return maxFreezeDurationMs.get(); }
    public int  getWebViewKilledCount() {return webViewKilledCount.get();}
    public String getLastVideoInfo() {return lastVideoInfo;}
    public int  getTrimMemoryCount()   { return trimMemoryCount.get(); }
    public int  getNetDisconnectedCount() { return netDisconnectedCount.get(); }

    /** 이벤트 카운트 증가 */
    public void incWebViewHang()      { webViewHangCount.incrementAndGet(); }
    public void incWebViewKilled()    { webViewKilledCount.incrementAndGet(); }
    public void incTrimMemory()       { trimMemoryCount.incrementAndGet(); }
    public void incNetDisconnected()  { netDisconnectedCount.incrementAndGet();}

    /** app_exit 이벤트 기록 */
    public void reportAppExit(String cause) {
        Bundle params = new Bundle();
        // The cause goes under user_exit, and the breadcrumb appends it to the event name: cause
        // reboot logs app_exit_reboot, and a null cause logs app_exit_null.
        params.putString("user_exit", cause);
        analytics.logEvent("app_exit", params);
        logEvent("app_exit_" + cause);
        AppLog.log(
                com.melrizo.optlog.Tag.PROC,
                com.melrizo.optlog.LogEvent.EXIT_REQ,
                com.melrizo.optlog.Level.NOTICE,
                "cause", cause
        );
    }

    /** app_launch 이벤트와 직전 프로세스 종료 사유 기록 (트리거가 없으면 user) */
    public void reportAppLaunch(String trigger) {
        String t = trigger != null ? trigger : "user";
        // latest_exit_reason is added only when lastExitReason finds and maps a record. Before
        // Android 11, with no history or on any error, it is omitted.
        String exitReason = lastExitReason();
        Bundle params = new Bundle();
        params.putString("launch_reason", t);
        if (exitReason != null) {
            params.putString("latest_exit_reason", exitReason);
        }
        analytics.logEvent("app_launch", params);
        logEvent("app_launch");
    }

    /** app_recovered 이벤트 기록 */
    public void reportAppRecovered() {
        int tempCpu = DeviceStats.getCpuTemperature(appContext);
        // The available figure is divided by 1048576 and truncated, so 536870912 becomes 512.
        long ramFreeMb = DeviceUtils.getMemoryInfo(appContext).available / (1024 * 1024);

        Bundle params = new Bundle();
        params.putInt("temp_cpu", tempCpu);
        params.putLong("ram_free_mb", ramFreeMb);
        analytics.logEvent("app_recovered", params);
        logEvent("app_recovered");
    }

    /** Sets the launch reason as a Crashlytics custom key. */
    public void setLaunchReason(String reason) {
        crashlytics.setCustomKey("launch_reason", reason);
    }

    /** Crashlytics 로그에 메시지를 남긴다 */
    public void logEvent(String message) {
        // Every method that logs an Analytics event, except reportHealth, routes its breadcrumb
        // through here.
        crashlytics.log(message);
    }

    /** device_updated 이벤트 기록 */
    public void reportDeviceUpdated(String latestVersion) {
        Bundle params = new Bundle();
        // The version string is sent under the key last_updated_date, and its format is not
        // checked.
        params.putString("last_updated_date", latestVersion);
        analytics.logEvent("device_updated", params);
        logEvent("device_updated");
    }

    private String lastExitReason() {
        // Process exit history needs Android 11 (API 30). Older versions return null without
        // touching ActivityManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        try {
            ActivityManager am = (ActivityManager) appContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits =
                    am.getHistoricalProcessExitReasons(appContext.getPackageName(), 0, 1);
            if (!exits.isEmpty()) {
                return exitReasonName(exits.get(0).getReason());
            }
        } catch (Exception ignored) {}
        return null;
    }

    private String exitReasonName(int reason) {
        // Maps ApplicationExitInfo reason codes to lowercase labels. A code not listed falls to
        // default and yields null, which reportAppLaunch then omits.
        return switch (reason) {
            case ApplicationExitInfo.REASON_ANR -> "anr";
            case ApplicationExitInfo.REASON_CRASH -> "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native";
            case ApplicationExitInfo.REASON_FREEZER -> "freezer";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "init_failure";
            case ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory";
            case ApplicationExitInfo.REASON_OTHER -> "other";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change";
            case ApplicationExitInfo.REASON_SIGNALED -> "signaled";
            case ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested";
            case ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource";
            case ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated";
            case ApplicationExitInfo.REASON_UNKNOWN -> "unknown_reason";
            default -> null;
        };
    }

    /**
     * Copies every HealthMetrics field into a fixed key. Only videoInfo is optional; a null
     * netType or hdmiStatus is still put as a null string. The trigger key is added by
     * reportHealth, not here.
     */
    private static Bundle toHealthBundle(HealthMetrics m) {
        Bundle params = new Bundle();
        // Device state
        params.putInt("temp_cpu", m.tempCpu);
        params.putLong("ram_free_mb", m.ramFreeMb);
        params.putLong("disk_free_mb", m.diskFreeMb);
        params.putFloat("device_uptime_hour", m.deviceUptimeHour);
        // Network state
        params.putString("net_type", m.netType);
        params.putInt("wifi_rssi", m.wifiRssi);
        params.putBoolean("ping_success", m.pingSuccess);
        // Counters
        params.putInt("drop_frame_count", m.dropFrameCount);
        params.putString("hdmi_status", m.hdmiStatus);
        params.putInt("trim_memory_count", m.trimMemoryCount);
        params.putInt("webview_killed_count", m.webViewKilledCount);
        params.putInt("webview_hang_count", m.webViewHangCount);
        params.putInt("max_temp_cpu", m.maxTempCpu);
        params.putInt("net_disconnected_count", m.netDisconnectedCount);
        // App state
        params.putFloat("app_uptime_hour", m.appUptimeHour);
        params.putBoolean("heavy_content", m.heavyContent);
        // Freeze 카운터
        params.putInt("freeze_count", m.freezeCount);
        params.putLong("max_freeze_duration_ms", m.maxFreezeDurationMs);
        // Video info (optional)
        if (m.videoInfo != null) {
            params.putString("last_video_info", m.videoInfo);
        }
        return params;
    }
}
