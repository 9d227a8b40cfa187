package com.melrizo.player.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melrizo.player.App;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.BrowserInfo;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.Size;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import app.transition.NoTransition;
import app.transition.SlideTransition;

/**
 * Device, screen, version and launch helpers.
 */
public class DeviceUtils {

    private static int screenWidth;
    private static int screenHeight;

    /** Free and total memory, bytes. */
    public static class MemoryInfo {
        public long available;
        public long total;
    }

    /**
     * Reads the real screen size once; the getters read it live until then.
     */
    public static void init() {
        DisplayMetrics dm = readMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    private static DisplayMetrics readMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        App app = App.getInstance();
        WindowManager wm = app != null ? (WindowManager) app.getSystemService(Context.WINDOW_SERVICE) : null;
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            dm = android.content.res.Resources.getSystem().getDisplayMetrics();
        }
        return dm;
    }

    public static int getScreenWidth() {
        return screenWidth > 0 ? screenWidth : readMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return screenHeight > 0 ? screenHeight : readMetrics().heightPixels;
    }

    public static Size getScreenSize() {
        return new Size(getScreenWidth(), getScreenHeight());
    }

    public static boolean isPortrait(String rotation) {
        return "portrait".equals(rotation) || "reverse_portrait".equals(rotation);
    }

    public static boolean isReverseRotation(String rotation) {
        return "reverse_landscape".equals(rotation) || "reverse_portrait".equals(rotation);
    }

    /**
     * Whether an area of the given size shows upright in portrait under the given rotation.
     */
    public static boolean isPortrait(String rotation, Size size) {
        return (size.height > size.width) != isPortrait(rotation);
    }

    /** The long side of the screen in landscape, the short one in portrait. */
    public static int getWidthFactor(String rotation) {
        int w = getScreenWidth(), h = getScreenHeight();
        return isPortrait(rotation) ? Math.min(w, h) : Math.max(w, h);
    }

    public static int getHeightFactor(String rotation) {
        int w = getScreenWidth(), h = getScreenHeight();
        return isPortrait(rotation) ? Math.max(w, h) : Math.min(w, h);
    }

    /**
     * The app's window is much smaller than the screen (split screen or a free window).
     */
    public static boolean isMultiWindow() {
        android.content.res.Configuration c = App.getInstance().getResources().getConfiguration();
        float density = App.getInstance().getResources().getDisplayMetrics().density;
        int w = Math.round(c.screenWidthDp * density), h = Math.round(c.screenHeightDp * density);
        int sw = getScreenWidth(), sh = getScreenHeight();
        return w < sw * 0.8f || h < sh * 0.8f;
    }

    public static boolean equalsSafe(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isDifferent(String a, String b) {
        return !TextUtils.equals(a, b);
    }

    public static boolean isSameStoragePath(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /**
     * -1 when a is older than b, 1 when newer, 0 when equal; parts are compared as numbers. A
     * missing version counts as older.
     */
    public static int compareVersion(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return TextUtils.isEmpty(a) == TextUtils.isEmpty(b) ? 0 : (TextUtils.isEmpty(a) ? -1 : 1);
        }
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? parseLong(pa[i]) : 0;
            long y = i < pb.length ? parseLong(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /** "+05:30" style offset of the zone now. */
    public static String formatUtcOffset(TimeZone tz) {
        int minutes = tz.getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    public static String getSerialNumber() {
        return DeviceSerial.getSerial();
    }

    public static String getSerial() {
        return DeviceSerial.getSerial();
    }

    /**
     * The stored device uuid; a new one is made and stored when there is none.
     */
    public static String getDeviceUuid() {
        String uuid = App.getInstance().featureFlags.getUuid();
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            App.getInstance().featureFlags.setUuid(uuid);
        }
        return uuid;
    }

    /** SHA-256 hex of the value, or null. */
    public static String hash(String value) {
        if (value == null) return null;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String hashOf(String value) {
        return hash(value);
    }

    public static BrowserInfo getBrowserInfo(Context context) {
        if (Build.VERSION.SDK_INT < 26) return null;
        PackageInfo info = WebView.getCurrentWebViewPackage();
        return info != null ? new BrowserInfo(info.packageName, info.versionName) : null;
    }

    public static MemoryInfo getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        MemoryInfo info = new MemoryInfo();
        info.available = mi.availMem;
        info.total = mi.totalMem;
        return info;
    }

    public static boolean isDeviceReady() {
        return DeviceCapabilities.isReadyForPlayback(App.getInstance());
    }

    public static boolean isOffline(String url) {
        return !AddressUtils.isNetworkAvailable();
    }

    public static boolean isLocalFile(String url) {
        return url != null && (url.startsWith("/") || url.startsWith("file:"));
    }

    /** Milliseconds; the config's api timeout in seconds, 30 s when not set. */
    public static int getApiTimeout(AppConfig config) {
        return (config != null && config.apiTimeout > 0 ? config.apiTimeout : 30) * 1000;
    }

    /** Seconds (DeviceConfigSync's timers count seconds); the device's heartbeat interval, 60 s when not set. */
    public static int getHeartbeatInterval(Device device, AppConfig config) {
        return device != null && device.heartbeatInterval > 0 ? device.heartbeatInterval : 60;
    }

    /** Seconds (DeviceConfigSync's timers count seconds); the device's polling interval, 60 s when not set. */
    public static int getPollInterval(Device device, AppConfig config) {
        return device != null && device.pollingInterval > 0 ? device.pollingInterval : 60;
    }

    public static boolean isWebSocketEnabled(Device device, AppConfig config) {
        return device != null
                && (Boolean.TRUE.equals(device.wsEnabled) || !Boolean.TRUE.equals(device.wsDisabled));
    }

    /** A color string ("#rrggbb", "#aarrggbb", names), or null when it does not parse. */
    public static Integer parseColor(String color) {
        if (TextUtils.isEmpty(color)) return null;
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static int applyAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return (color & 0x00ffffff) | (a << 24);
    }

    public static SlideTransition transitionFor(String type) {
        return TextUtils.isEmpty(type) || "none".equals(type) ? new NoTransition() : new SlideTransition();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showMessage(Context context, String message) {
        ToastUtils.showCenteredToast(context, message);
    }

    // ---- web views ----

    public static void applyWebViewDefaults(WebView webView) {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
    }

    /** Defaults, plus a see-through background when asked. */
    public static void setupView(WebView webView, boolean transparent) {
        applyWebViewDefaults(webView);
        if (transparent) webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public static void clearWebView(WebView webView) {
        webView.stopLoading();
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
    }

    public static void resetZoom(WebView webView) {
        webView.setInitialScale(0);
        while (webView.zoomOut()) {
            // back to the page's own scale
        }
    }

    /** A desktop browser's user agent and wide viewport, or the defaults back. */
    public static void setDesktopMode(WebView webView, boolean desktop) {
        WebSettings s = webView.getSettings();
        if (desktop) {
            String ua = WebSettings.getDefaultUserAgent(webView.getContext());
            s.setUserAgentString(ua.replaceAll("\\(Linux; Android[^)]*\\)", "(X11; Linux x86_64)").replace(" Mobile", ""));
        } else {
            s.setUserAgentString(null);
        }
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
    }

    // ---- launching ----

    /** The app's launcher screen (the splash). */
    private static Intent mainIntent(Context context, String reason) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        intent.putExtra("launch_reason", reason);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /** Opens the main screen from the splash, which finishes. */
    public static void launchMain(Activity activity, String reason) {
        Intent intent = new Intent().setClassName(activity, "com.melrizo.player.view.main.MainActivity");
        intent.putExtra("launch_reason", reason);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void launchApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchAfterUpdate(Context context, String reason) {
        context.startActivity(mainIntent(context, reason));
    }

    /** Starts the app after the given seconds through the alarm manager. */
    public static void launchWithDelay(Context context, int seconds, String reason) {
        PendingIntent pi = PendingIntent.getActivity(context, 0, mainIntent(context, reason),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L, pi);
    }

    /** A new process: the launch is armed for one second later, then this process ends. */
    public static void restartApp(Context context, String reason) {
        launchWithDelay(context, 1, reason);
        Process.killProcess(Process.myPid());
    }

    /** The screens start again from the splash in this process. */
    public static void restartWithReason(Context context, String reason) {
        context.startActivity(mainIntent(context, reason));
    }

    public static void bringToFront(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        if (tasks != null && !tasks.isEmpty()) tasks.get(0).moveToFront();
    }

    /** Closes the app's tasks so the next launch starts clean. */
    public static void prepareRelaunch(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : am.getAppTasks()) task.finishAndRemoveTask();
    }

    /** Leaves without the closing animation. */
    public static void beforeActivityExit(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }
}
