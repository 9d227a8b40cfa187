package com.melrizo.optlog;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

/** Reads one memory sample (MB) for MemoryWindow: device available memory and this process's use. */
public final class MemorySampler {
    private static final long KB_PER_MB = 1024L;

    private MemorySampler() {}

    public static MemoryWindow.Sample capture(Context context) {
        ActivityManager.MemoryInfo device = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(device);
        }
        Debug.MemoryInfo process = new Debug.MemoryInfo();
        Debug.getMemoryInfo(process);
        return new MemoryWindow.Sample(device.availMem / (KB_PER_MB * KB_PER_MB),
                process.getTotalPss() / KB_PER_MB,
                statKb(process, "summary.java-heap") / KB_PER_MB,
                statKb(process, "summary.native-heap") / KB_PER_MB,
                statKb(process, "summary.graphics") / KB_PER_MB);
    }

    private static long statKb(Debug.MemoryInfo info, String name) {
        String value = info.getMemoryStat(name);
        try {
            return value != null ? Long.parseLong(value) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
