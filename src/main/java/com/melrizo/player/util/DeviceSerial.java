package com.melrizo.player.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

/**
 * The device serial number, and small helpers kept beside it.
 */
public class DeviceSerial {

    /** The serial number, or "" when it cannot be read. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerial() {
        String serial = null;
        try {
            serial = Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            serial = Build.SERIAL;
        }
        return serial == null || Build.UNKNOWN.equals(serial) ? "" : serial;
    }

    public static boolean isNetworkUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Starts the screens again with the given reason (after a setting that needs it). */
    public static void show(Activity activity, String reason) {
        DeviceUtils.restartWithReason(activity, reason);
    }
}
