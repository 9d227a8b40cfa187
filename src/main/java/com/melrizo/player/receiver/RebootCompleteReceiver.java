/*
 * Relaunches the player after a boot or after this package is replaced, first logging every
 * broadcast with its kind. A replace launches with the APP_UPDATED reason, through one of two
 * paths picked by a resource flag. A boot launches with a delay argument of 5 and the BOOT reason,
 * but only when the device is ready for playback and app.isLoggingEnabled() is true. Any other
 * action is only logged.
 */
package com.melrizo.player.receiver;

import com.melrizo.player.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.vo.LaunchReason;

public class RebootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        App app = App.getInstance();
        String action = intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action);
        // The custom action is prefixed with this package's name, so it matches only a broadcast
        // built for this package.
        boolean replace = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || (context.getPackageName() + ".INSTALL_COMPLETE")
                    .equals(action);
        AppLog.info(Tag.BOOT, LogEvent.BOOT_SYS, "ev", "broadcast",
                "what", action,
                "kind", boot ? "boot" : (replace ? "replace" : "other"));
        if (boot || replace) {
            if (replace) {
                if (context.getResources().getBoolean(R.bool.work_around_android13)) {
                    DeviceUtils.launchAfterUpdate(context, LaunchReason.APP_UPDATED.getValue());
                } else {
                    DeviceUtils.launchWithDelay(context, 0, LaunchReason.APP_UPDATED.getValue());
                }
            } else if (DeviceCapabilities.isReadyForPlayback(context) && app.isLoggingEnabled()) {
                DeviceUtils.launchWithDelay(context, 5, LaunchReason.BOOT.getValue());
            }
        }
    }
}
