/*
 * Static device helpers for the player: they detect TV mode, HDMI audio and lock-task state, check
 * the overlay permission, choose and size cache directories, clear caches and web data, post work
 * to the main thread and pick per-API-level values from Assets. Most checks read the application
 * context from App and branch on Build.VERSION.SDK_INT, so results can differ between devices and
 * Android releases. Boolean resources in BoolResources turn the workarounds and the overlay check
 * on or off per build. The lock-task helpers act on a MainActivity and print and swallow any
 * exception.
 */
package com.melrizo.player.util;

import app.health.BoolResources;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Tag;
import com.instacart.library.truetime.TrueTime;
import com.melrizo.player.App;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.StorageStat;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DeviceCapabilities {
    /**
     * Public single-thread executor; tasks submitted to it run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static boolean shouldUseTvWorkaround() {
        Context ctx = App.getInstance().getApplicationContext();
        if (!ctx.getResources().getBoolean(BoolResources.tvWorkaround)) return false;
        // True when the resource flag is on and the device is either not in TV mode or reports no
        // HDMI audio output; compare isTvWithoutHdmi, which needs both TV mode and no HDMI.
        return !isTelevision(ctx) || !hasHdmiAudioOutput(ctx);
    }

    public static boolean needsLegacyWorkaround() {
        // Applies only below API 24, and only when the resource flag is set.
        return App.getInstance().getApplicationContext().getResources().getBoolean(BoolResources.legacyWorkaround)
                && Build.VERSION.SDK_INT < 24;
    }

    /**
     * Falls back to the device clock while TrueTime has no time.
     */
    public static long getTrustedTimeMillis() {
        Date ntpTime = TrueTime.isInitialized() ? TrueTime.now() : null;
        return ntpTime != null ? ntpTime.getTime() : System.currentTimeMillis();
    }

    public static String extractSegment(String str) {
        // A null or empty input is returned unchanged.
        if (TextUtils.isEmpty(str)) return str;
        // split drops trailing empty parts: "a---b" and "---b" give "b", "a---" and "abc" give
        // their first part, and "a---b---c" has three parts, so the whole string is returned.
        String[] parts = str.split("---");
        if (parts.length == 2) return parts[1];
        if (parts.length == 1) return parts[0];
        return str;
    }

    public static void postToMain(Runnable r) {
        postToMainDelayed(r, 0L);
    }

    public static void postToMainDelayed(Runnable r, long delayMs) {
        // Zero goes through post; any other value, including a negative one, goes through
        // postDelayed.
        if (delayMs == 0) {
            App.mainHandler.post(r);
        } else {
            App.mainHandler.postDelayed(r, delayMs);
        }
    }

    public static void startLockTaskIfPermitted(MainActivity activity) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Lock task starts only when device policy permits this package and it is not already
            // active, so repeated calls do nothing.
            if (dpm.isLockTaskPermitted(activity.getPackageName())) {
                if (!isLockTaskActive(activity)) {
                    AppLog.info(Tag.BOOT, LogEvent.SYS_CAP, "cap", "lock_task", "state", "on");
                    activity.startLockTask();
                }
            } else {
                AppLog.log(Tag.BOOT, LogEvent.SYS_CAP, Level.WARN, "cap", "lock_task", "state", "not_permitted");
            }
        } catch (Exception e) {
            // Any exception is printed and ignored, so the caller never sees a failure.
            e.printStackTrace();
        }
    }

    /**
     * Mirrors startLockTaskIfPermitted: it stops only when the package is permitted and lock task
     * is active, and logs a warning when not permitted.
     */
    public static void stopLockTaskIfActive(MainActivity activity) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm.isLockTaskPermitted(activity.getPackageName())) {
                if (isLockTaskActive(activity)) {
                    AppLog.info(Tag.BOOT, LogEvent.SYS_CAP, "cap", "lock_task", "state", "off");
                    activity.stopLockTask();
                }
            } else {
                AppLog.log(Tag.BOOT, LogEvent.SYS_CAP, Level.WARN, "cap", "lock_task", "state", "stop_not_permitted");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at once when overlays can already be drawn. Otherwise it checks whether the
     * overlay permission settings screen can be opened, and it still returns true when the skip
     * flag is set or the release is below Android 10.
     */
    public static boolean hasOverlayPermission(Context ctx) {
        if (canDrawOverlay(ctx)) return true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + ctx.getPackageName()));
        ComponentName cn = intent.resolveActivity(ctx.getPackageManager());
        // A CTS dummy handler does not count as an overlay settings screen
        boolean hasActivity = cn != null && !".compliance.CTSDummyIntentHandler".equals(cn.getShortClassName());
        return ctx.getResources().getBoolean(BoolResources.skipOverlayCheck)
            || !isAndroid10OrLater()
            || hasActivity;
    }

    public static boolean isReadyForPlayback(Context ctx) {
        // Needs auto-start enabled and the overlay permission either granted or not required.
        return App.getInstance().featureFlags.isAutoStart() && canSkipOverlayPermission(ctx);
    }

    public static boolean canSkipOverlayPermission(Context ctx) {
        // Unlike hasOverlayPermission, a reachable settings screen does not count here; overlays
        // must be drawable unless the flag or an older release allows skipping the check.
        return ctx.getResources().getBoolean(BoolResources.skipOverlayCheck)
                || !isAndroid10OrLater()
                || canDrawOverlay(ctx);
    }

    private static boolean hasHdmiAudioOutput(Context ctx) {
        // A "0" value of this property counts as HDMI output without looking at audio devices.
        if ("0".equals(getSystemProperty("ro.hdmi.device_type"))) return true;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Output device lists exist from API 23; below that, only the property can make this true.
        if (Build.VERSION.SDK_INT >= 23) {
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices != null && devices.length > 0) {
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_HDMI) return true;
                }
            }
        }
        return false;
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure
            // gives null, which never equals "0" above.
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isTelevision(Context ctx) {
        return ((UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static void clearCacheDirs() {
        try {
            Context ctx = App.getInstance().getApplicationContext();
            File cacheDir = ctx.getCacheDir();
            // Each directory is skipped unless it exists and is a directory, and any error while
            // clearing is ignored.
            if (cacheDir != null && cacheDir.isDirectory()) StorageUtil.delete(cacheDir, false);
            File webviewDir = ctx.getDir("webview", Context.MODE_PRIVATE);
            if (webviewDir != null && webviewDir.isDirectory()) StorageUtil.delete(webviewDir, false);
        } catch (Exception e) {
            // clearing is best effort
        }
    }

    public static void clearWebData() {
        try {
            WebStorage.getInstance().deleteAllData();
            // A null callback means the cookie removal result is neither awaited nor reported.
            CookieManager.getInstance().removeAllCookies(null);
        } catch (Exception e) {
            // clearing is best effort
        }
    }

    public static void runDelayedIfActive(Activity activity, long delayMs, String tag) {
        // The activity's state is checked when the runnable runs, not when it is posted, so an
        // activity that finishes during the delay is skipped.
        postToMainDelayed(() -> runIfActive(activity, tag), delayMs);
    }

    private static void runIfActive(Activity activity, String tag) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        DeviceSerial.show(activity, tag);
    }

    public static int dpToPx(int dp) {
        // Scales by the system display density and truncates: 3 dp at density 1.5 gives 4.5, so 4
        // px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static StorageStat getCacheStat() {
        return StorageUtil.getStat(getBestCacheDir());
    }

    public static File getExternalCacheSubdir() {
        File extCache = App.getInstance().getExternalCacheDir();
        // Null when there is no external cache dir; getBestCacheDir then falls back to internal
        // storage.
        return extCache == null ? null : getMelrizoCacheDir(extCache);
    }

    public static File getInternalCacheSubdir() {
        return getMelrizoCacheDir(App.getInstance().getCacheDir());
    }

    public static File getAutoUpdateDir(Context ctx) {
        File cacheDir = ctx.getExternalCacheDir();
        if (cacheDir == null) cacheDir = ctx.getCacheDir();
        // Prefers external cache and falls back to internal; mkdir creates one level only, so the
        // parent must already exist.
        if (!cacheDir.exists()) cacheDir.mkdir();
        File updateDir = new File(cacheDir, "melrizoAutoUpdate");
        if (!updateDir.exists()) updateDir.mkdir();
        return updateDir;
    }

    public static File getBestCacheDir() {
        File extCache = getExternalCacheSubdir();
        return extCache != null ? extCache : getInternalCacheSubdir();
    }

    /**
     * Creates the base dir and the melrizoCache subdir when missing. The mkdirs results are not
     * checked.
     */
    public static File getMelrizoCacheDir(File baseDir) {
        if (!baseDir.exists()) baseDir.mkdirs();
        File cacheDir = new File(baseDir, "melrizoCache");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        return cacheDir;
    }

    /**
     * API 22 and 25 each have their own value and every other level shares one; null assets give
     * an empty string.
     */
    public static String getRequireUserGesture(Assets assets) {
        if (assets == null) return "";
        switch (Build.VERSION.SDK_INT) {
            case 22:
                return assets.getLevel22requireUserGesture();
            case 25:
                return assets.getLevel25requireUserGesture();
            default:
                return assets.getLevelOtherrequireUserGesture();
        }
    }

    public static long getCacheSize() {
        return StorageUtil.getSize(getBestCacheDir());
    }

    public static int getCacheSizeMb() {
        // Integer division by 1048576 (1024 × 1024) truncates, so 3 MiB minus one byte reports 2.
        return (int) (getCacheSize() / 1048576);
    }

    public static long getTotalMemory(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes.
        return info.totalMem;
    }

    /**
     * Same API-level choice as getRequireUserGesture.
     */
    public static String getRenderEngine(Assets assets) {
        if (assets == null) return "";
        switch (Build.VERSION.SDK_INT) {
            case 22:
                return assets.getLevel22renderEngine();
            case 25:
                return assets.getLevel25renderEngine();
            default:
                return assets.getLevelOtherrenderEngine();
        }
    }

    public static void grantPermissions(Context ctx) {
        String pkg = ctx.getPackageName();
        // Runs one pm grant command per permission through ShellRunner; the result is not looked
        // at here.
        ShellRunner.run(new String[]{
                "pm grant " + pkg + " android.permission.SYSTEM_ALERT_WINDOW",
                "pm grant " + pkg + " android.permission.READ_EXTERNAL_STORAGE",
                "pm grant " + pkg + " android.permission.WRITE_EXTERNAL_STORAGE",
                "pm grant " + pkg + " android.permission.INSTALL_PACKAGES",
                "pm grant " + pkg + " android.permission.CHANGE_WIFI_STATE",
                "pm grant " + pkg + " android.permission.RECORD_AUDIO",
                "pm grant " + pkg + " android.permission.CAMERA",
                "pm grant " + pkg + " android.permission.ACCESS_COARSE_LOCATION",
                "pm grant " + pkg + " android.permission.ACCESS_FINE_LOCATION",
                "pm grant " + pkg + " android.permission.WRITE_SECURE_SETTINGS"
        });
    }

    public static boolean isAndroid10OrLater() {
        // API 28 is Android 9, so this is true from API 29 on.
        return Build.VERSION.SDK_INT > 28;
    }

    public static boolean isLockTaskActive(MainActivity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            // Any state other than NONE counts, so both locked and pinned modes return true;
            // isLockTaskLocked counts only pinned.
            return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        }
        //noinspection deprecation
        return am.isInLockTaskMode();
    }

    public static boolean isLockTaskLocked(Context ctx) {
        // getLockTaskModeState exists from API 23, so older releases always report false.
        if (Build.VERSION.SDK_INT < 23) return false;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED;
    }

    public static boolean canDrawOverlay(Context ctx) {
        // Settings.canDrawOverlays exists from API 23; earlier releases have no runtime check, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= 23) return Settings.canDrawOverlays(ctx);
        return true;
    }

    public static boolean isTvWithoutHdmi(Context ctx) {
        // Needs TV mode and no HDMI audio output found.
        return isTelevision(ctx) && !hasHdmiAudioOutput(ctx);
    }
}
