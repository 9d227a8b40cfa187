/*
 * Answers device queries from stock Android APIs and turns down every action with a failed
 * CommandResult. Read queries are deferred with fromCallable, so the data is gathered when
 * MdmCommandHandler blocks on the Single on its command thread, not when the Single is created.
 * Each builder starts from a default object and fills fields inside separate try blocks, so a
 * failing system service leaves its fields at their defaults instead of failing the whole query.
 */
package app.mdm;

import io.reactivex.Observable;
import io.reactivex.Single;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.Formatter;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

/**
 * Baseline {@link DeviceControl} for devices without a platform-specific implementation.
 *
 * <p>Read-only queries answer from Android APIs; every action reports "not supported" and
 * {@link #takeScreenshot()} errors. {@link #getPlatformId()} returns {@code null}.
 */
public class UnsupportedDeviceAdapter implements DeviceControl {

    private final Context context;

    public UnsupportedDeviceAdapter(Context context) {
        // Keeps the application context rather than the one passed in, so this long-lived adapter
        // does not hold on to a shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
    }

    // --- Identity / telemetry ---

    @Override
    public String getPlatformId() {
        // When this is null, MdmCommandHandler answers NOT_SUPPORTED (hdmiCEC aside), so the actions
        // below are not reached through it.
        return null; // not a supported platform
    }

    @Override
    public Observable getDeviceStatus() {
        // The stream completes at once without emitting, so subscribers receive no device events.
        return Observable.empty(); // empty event stream
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public Single<Screenshot> takeScreenshot() {
        // UnsupportedOperationException is a plain RuntimeException subclass, so errorKind in the
        // command handler classifies this failure as Unsupported, with no EMA reason.
        return Single.error(
                new UnsupportedOperationException("Screenshot is not supported on this device"));
    }

    // --- Read-only queries ---

    @Override
    public Single<DeviceInfo2> getDeviceInfo() {
        // fromCallable runs buildDeviceInfo again on each subscription, on the subscribing thread,
        // so each blockingGet reads current values.
        return Single.fromCallable(this::buildDeviceInfo);
    }

    @Override
    public Single<NetworkDetails> getNetworkInfo() {
        return Single.fromCallable(this::buildNetworkDetails);
    }

    @Override
    public Single<UpdateStatus2> getUpdateStatus() {
        // A fresh default status: no update available, empty version and status strings, zero
        // progress.
        return Single.just(new UpdateStatus2());
    }

    // --- Actions / commands: not supported ---

    @Override
    public Single<CommandResult> reboot() {
        // Built with failure, so the cause is null; reportExecResult logs it as unclassified and
        // answers RESPONSE_ERROR.
        return Single.just(CommandResult.failure("Remote reboot is not supported on this device"));
    }

    @Override
    public Single<CommandResult> checkCmsUpdate(boolean overrideDeviceStatus) {
        return Single.just(CommandResult.failure("OTA update is not supported on this device"));
    }

    @Override
    public Single<CommandResult> checkOsUpdate(boolean overrideDeviceStatus) {
        return Single.just(CommandResult.failure("OTA update is not supported on this device"));
    }

    @Override
    public Single<CommandResult> setTimezone(String timezoneId) {
        return Single.just(CommandResult.failure("Setting the timezone is not supported on this device"));
    }

    @Override
    public Single<CommandResult> setDisplayPower(boolean on) {
        return Single.just(CommandResult.failure("Display power control is not supported on this device"));
    }

    @Override
    public Single<CommandResult> setMute2(boolean mute) {
        return Single.just(CommandResult.failure("Mute is not supported on this device"));
    }

    @Override
    public Single<CommandResult> adjustVolume(boolean up) {
        return Single.just(CommandResult.failure("Volume control is not supported on this device"));
    }

    @Override
    public Single<CommandResult> toggleMute() {
        return Single.just(CommandResult.failure("Mute is not supported on this device"));
    }

    @Override
    public Single<CommandResult> addWifiNetwork(
            String ssid, String password, String securityType, boolean hidden) {
        return Single.just(CommandResult.failure("Wi-Fi configuration is not supported on this device"));
    }

    @Override
    public Single<CommandResult> restartApp() {
        return Single.just(CommandResult.failure("Remote app restart is not supported on this device"));
    }

    @Override
    public boolean isHdmiCecSupported() {
        // Returning false makes onCommand return false for hdmiCEC, the one command type that gets
        // past its null-platform check.
        return false;
    }

    @Override
    public Single<?> getScreenRotation() {
        return Single.just(CommandResult.failure("Screen rotation is not supported on this device"));
    }

    @Override
    public Single<CommandResult> setScreenRotation(String rotation) {
        return Single.just(CommandResult.failure("Screen rotation is not supported on this device"));
    }

    @Override
    public List getUploadAttempts() {
        // No upload attempts are tracked here; callers get null, not an empty list.
        return null;
    }

    // --- Generic Android info builders ---

    private DeviceInfo2 buildDeviceInfo() {
        DeviceInfo2 info = new DeviceInfo2();
        info.serialNumber = Build.SERIAL;
        info.model = Build.MODEL;
        info.manufacturer = Build.MANUFACTURER;
        // For release 9 on API 28 this yields "Android 9 (API 28)".
        info.osVersion = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        info.firmwareVersion = Build.DISPLAY;
        info.timezone = TimeZone.getDefault().getID();
        // Milliseconds since boot, including time spent in deep sleep.
        info.uptimeMs = SystemClock.elapsedRealtime();

        // Memory and storage are read in separate try blocks, so a failure in one still leaves the
        // other filled and the query succeeds with zeros for the missing part.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                info.totalMemoryBytes = mi.totalMem;
                // availMem is the memory the system reports as available, which is what
                // freeMemoryBytes carries.
                info.freeMemoryBytes = mi.availMem;
            }
        } catch (Throwable ignored) {
            // best-effort
        }

        try {
            File dataDir = Environment.getDataDirectory();
            StatFs stat = new StatFs(dataDir.getAbsolutePath());
            // Both factors are long, so the product does not overflow int: 2,000,000 blocks of
            // 4096 bytes give 8,192,000,000 bytes.
            info.totalStorageBytes = stat.getBlockCountLong() * stat.getBlockSizeLong();
            // Counts only the blocks available to applications, which can be fewer than the
            // filesystem's total free blocks.
            info.freeStorageBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Throwable ignored) {
            // best-effort
        }

        return info;
    }

    private NetworkDetails buildNetworkDetails() {
        NetworkDetails details = new NetworkDetails();

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // With no connected active network, linkType keeps its default "none".
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        details.linkType = "wifi";
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        details.linkType = "ethernet";
                    } else {
                        details.linkType = "other";
                    }
                }
            }
        } catch (Throwable ignored) {
            // best-effort
        }

        // Wi-Fi details are read whatever linkType was set to above; they are not gated on it.
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    if (wi.getMacAddress() != null) details.macAddress = wi.getMacAddress();
                    int ipInt = wi.getIpAddress();
                    // An address of 0 means Wi-Fi has none, so ipAddress keeps its empty default.
                    if (ipInt != 0) details.ipAddress = Formatter.formatIpAddress(ipInt);
                    // Android wraps the SSID in double quotes when it decodes as UTF-8; every
                    // quote character is stripped here.
                    if (wi.getSSID() != null) details.ssid = wi.getSSID().replace("\"", "");
                    details.wifiSignalDbm = wi.getRssi();
                    // Maps the RSSI onto 5 buckets, giving 0 to 4 to match the field's stated
                    // range.
                    details.wifiSignalLevel = WifiManager.calculateSignalLevel(wi.getRssi(), 5);
                }
            }
        } catch (Throwable ignored) {
            // best-effort
        }

        return details;
    }
}
