package app.connectivity;

import android.content.Context;

import app.settings.AppPreferences;
import status.ConnectivityInfo;

/**
 * What the troubleshooting screen shows about this device: its addresses and name, and, while the
 * main screen runs, the bound device and its intervals.
 */
public class DiagnosticsInfo {
    public String macAddress;
    public String ipAddress;
    public String deviceName;
    public String deviceId;
    public String accountId;
    public String rotation;
    public int heartbeatInterval;
    public int pollingInterval;
    public Boolean displayOn;
    public long uptime;

    public void collectFrom(Context context, AppPreferences preferences, ConnectivityInfo info) {
        if (info.device != null) {
            deviceId = info.device._id;
            accountId = info.device.accountId;
        }
        heartbeatInterval = info.heartbeatInterval;
        pollingInterval = info.pollingInterval;
        displayOn = info.syncState;
        uptime = info.uptime;
        rotation = preferences.getRotation();
    }

    public void setDeviceInfo(String macAddress, String ipAddress, String deviceName) {
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.deviceName = deviceName;
    }
}
