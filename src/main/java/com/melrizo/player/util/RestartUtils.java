package com.melrizo.player.util;

import android.content.Context;

/**
 * A full process restart relaunches the app from an alarm, which needs the app to be allowed to
 * start from the background.
 */
public class RestartUtils {
    public static boolean canRestart(Context context) {
        return DeviceCapabilities.canSkipOverlayPermission(context);
    }
}
