package health;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.NetworkDetail;
import com.melrizo.player.vo.StorageStat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * StatusSource read from the running device: connectivity, Wi-Fi, storage, memory and thermal
 * state, and an HTTP probe of each config URL (any answer below 500 counts as reachable; an
 * unreachable one is reported by its URL).
 */
public final class DeviceStatusSource implements StatusSource {
    private static final int PROBE_TIMEOUT_MS = 5_000;

    private final Context context;
    private final Device device;
    private final List<String> configUrls;

    public DeviceStatusSource(Context context, Device device, List<String> configUrls) {
        this.context = context.getApplicationContext();
        this.device = device;
        this.configUrls = configUrls;
    }

    private NetworkCapabilities capabilities() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm != null ? cm.getActiveNetwork() : null;
        return network != null ? cm.getNetworkCapabilities(network) : null;
    }

    @Override public boolean isConnected() {
        NetworkCapabilities caps = capabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override public boolean hasInternet() {
        NetworkCapabilities caps = capabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Override public NetworkDetail networkDetail() {
        NetworkCapabilities caps = capabilities();
        if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        if (info == null) return null;
        NetworkDetail detail = new NetworkDetail();
        String ssid = info.getSSID();
        detail.wifiNetwork = ssid != null ? ssid.replace("\"", "") : null;
        detail.wifiStrength = info.getRssi();
        return detail;
    }

    @Override public List<String> unreachableHosts() {
        List<String> hosts = new ArrayList<>();
        for (String url : configUrls) {
            if (!answers(url)) hosts.add(url);
        }
        return hosts;
    }

    private static boolean answers(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(PROBE_TIMEOUT_MS);
            conn.setReadTimeout(PROBE_TIMEOUT_MS);
            return conn.getResponseCode() < 500;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override public StorageStat storageStat() {
        StatFs fs = new StatFs(context.getFilesDir().getPath());
        return new StorageStat(fs.getTotalBytes(), fs.getAvailableBytes());
    }

    private ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (am != null) am.getMemoryInfo(info);
        return info;
    }

    @Override public StorageStat ramStat() {
        ActivityManager.MemoryInfo info = memoryInfo();
        return new StorageStat(info.totalMem, info.availMem);
    }

    @Override public boolean isRamPressured() {
        return memoryInfo().lowMemory;
    }

    @Override public boolean isHot() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE;
    }

    @Override public String timezoneId() {
        return device != null ? device.timezone : null;
    }

    @Override public Device device() {
        return device;
    }
}
