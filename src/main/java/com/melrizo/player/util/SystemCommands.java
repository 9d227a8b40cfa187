package com.melrizo.player.util;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import java.util.TimeZone;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;

public abstract class SystemCommands {
    /**
     * Requests a reboot, falling back to the shell
     */
    public static void reboot2(Context context){
        // PowerManager.reboot throws without the reboot permission, and the shell command is then
        // tried.
        try {
            AppLog.log(Tag.PROC, LogEvent.REBOOT_REQ, "cause", "requested");
            PowerManager powerManager = (PowerManager) (context.getSystemService(Context.POWER_SERVICE));
            powerManager.reboot(null);
        } catch (Exception e) {
            e.printStackTrace();
            //Use shell as an alternative
            ShellRunner.run(new String[]{"reboot"});
        }
    }

    /**
     * Sets the system time zone, falling back to a shell call to the alarm service.
     * Permissions should already have been granted to the APK to support this
     */
    public static void setTimeZone2(Context context, String tz) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setTimeZone(tz);
        } catch (Exception e) {
            e.printStackTrace();
            // Only an ID listed by TimeZone.getAvailableIDs() is placed into the shell command;
            // null or empty never is.
            if (isKnownTimeZoneId(tz)) {
                ShellRunner.run(new String []{"service call alarm 3 s16 " + tz});
            }
        }
    }

    private static boolean isKnownTimeZoneId(String tz) {
        if (tz == null || tz.isEmpty()) return false;
        for (String id : TimeZone.getAvailableIDs()) {
            if (id.equals(tz)) return true;
        }
        return false;
    }
}
