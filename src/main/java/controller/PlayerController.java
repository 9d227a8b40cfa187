package controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.os.SystemClock;

import app.display.HdmiDisplayController;
import app.health.HealthReporter;

import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.vo.CrashlyticsMetrics;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.HealthMetrics;

import device.DeviceStats;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import scheduler.SchedulerProvider;

/**
 * Collects the player's health figures and hands them to the HealthReporter: a health report on
 * demand (refresh) and, while a session runs, an hourly Crashlytics summary built from the
 * reporter's per-hour counters.
 */
public class PlayerController {
    private static final long MB = 1024L * 1024L;
    private static final float HOUR_MS = 3_600_000f;

    private final Context context;
    private final HealthReporter reporter;
    private final SchedulerProvider schedulers;
    private final HdmiDisplayController display;
    private Device device;
    private Disposable hourly;
    private int maxTempCpu;

    public PlayerController(Context context, HealthReporter reporter, SchedulerProvider schedulers,
                            HdmiDisplayController display) {
        this.context = context;
        this.reporter = reporter;
        this.schedulers = schedulers;
        this.display = display;
    }

    public void applyDevice(Device device) {
        this.device = device;
    }

    /** Starts the hourly summary for this session; a running one is kept. */
    public void saveSession() {
        if (hourly != null && !hourly.isDisposed()) return;
        hourly = Observable.interval(1L, 1L, TimeUnit.HOURS, schedulers.computation())
                .subscribe(tick -> reportHourly());
    }

    /** Ends the session's hourly summary and sends a last health report. */
    public void notifyPlatform() {
        if (hourly != null) {
            hourly.dispose();
            hourly = null;
        }
        refresh("app_stop");
    }

    /** Sends a health report now, tagged with what caused it. */
    public void refresh(String trigger) {
        reporter.reportHealth(buildHealth(trigger));
    }

    private void reportHourly() {
        CrashlyticsMetrics m = new CrashlyticsMetrics();
        m.tempCpu = sampleTemperature();
        m.maxTempCpu1h = maxTempCpu;
        maxTempCpu = m.tempCpu;
        m.ramFreeMb = DeviceUtils.getMemoryInfo(context).available / MB;
        m.dropFrame1h = reporter.consumeDropFrames();
        m.webViewKilled1h = reporter.consumeWebViewKilled();
        m.webViewHang1h = reporter.consumeWebViewHangs();
        m.trimMemory1h = reporter.consumeTrimMemory();
        m.freezeCount1h = reporter.consumeFreezeCount();
        m.maxFreezeDuration1h = reporter.consumeMaxFreezeDuration();
        m.appUptimeHour = appUptimeHours();
        m.deviceUptimeHour = SystemClock.elapsedRealtime() / HOUR_MS;
        m.heavyContent = isHeavyContent();
        reporter.reportCrashlyticsMetrics(m);
    }

    private HealthMetrics buildHealth(String trigger) {
        HealthMetrics m = new HealthMetrics();
        m.trigger = trigger;
        m.tempCpu = sampleTemperature();
        m.maxTempCpu = maxTempCpu;
        m.ramFreeMb = DeviceUtils.getMemoryInfo(context).available / MB;
        m.diskFreeMb = context.getFilesDir().getUsableSpace() / MB;
        m.deviceUptimeHour = SystemClock.elapsedRealtime() / HOUR_MS;
        m.appUptimeHour = appUptimeHours();
        m.netType = networkType();
        m.wifiRssi = wifiRssi();
        m.pingSuccess = AddressUtils.isOnline();
        m.hdmiStatus = display.isDisplayOn() ? "on" : "off";
        m.dropFrameCount = reporter.getDropFrameCount();
        m.trimMemoryCount = reporter.getTrimMemoryCount();
        m.webViewKilledCount = reporter.getWebViewKilledCount();
        m.netDisconnectedCount = reporter.getNetDisconnectedCount();
        m.freezeCount = reporter.getFreezeCount();
        m.maxFreezeDurationMs = reporter.getMaxFreezeDuration();
        m.videoInfo = reporter.getLastVideoInfo();
        m.heavyContent = isHeavyContent();
        return m;
    }

    private int sampleTemperature() {
        int temp = DeviceStats.getCpuTemperature(context);
        if (temp > maxTempCpu) maxTempCpu = temp;
        return temp;
    }

    private float appUptimeHours() {
        return (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / HOUR_MS;
    }

    private boolean isHeavyContent() {
        return device != null && device.isHaveVideo();
    }

    private String networkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm != null ? cm.getNetworkCapabilities(cm.getActiveNetwork()) : null;
        if (caps == null) return "none";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        return "other";
    }

    @SuppressWarnings("deprecation")
    private int wifiRssi() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getRssi() : 0;
    }
}
