package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;

/**
 * Reads what the device offers once at start-up and writes it to the log as one SYS_CAP record.
 */
public class DeviceCapabilities {
    private final Context context;

    public DeviceCapabilities(Context context) {
        this.context = context;
    }

    public void init() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        PackageManager pm = context.getPackageManager();
        AppLog.log(Tag.BOOT, LogEvent.SYS_CAP,
                "sdk", Build.VERSION.SDK_INT,
                "model", Build.MODEL,
                "abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "",
                "ram_mb", memoryInfo.totalMem / (1024 * 1024),
                "low_ram", am.isLowRamDevice(),
                "touch", pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
                "tv", pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
                "webview", pm.hasSystemFeature(PackageManager.FEATURE_WEBVIEW));
    }
}
