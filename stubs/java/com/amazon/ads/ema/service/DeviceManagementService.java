package com.amazon.ads.ema.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.SystemClock;

import com.amazon.ads.ema.api.IDeviceManagement;
import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.AudioStatus;
import com.amazon.ads.ema.api.model.CacheClearOptions;
import com.amazon.ads.ema.api.model.CacheClearResult;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiData;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkData;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ResourceData;
import com.amazon.ads.ema.api.model.ScreenRecordChunk;
import com.amazon.ads.ema.api.model.ScreenRecordConfig;
import com.amazon.ads.ema.api.model.ScreenRecordStatus;
import com.amazon.ads.ema.api.model.ScreenshotChunk;
import com.amazon.ads.ema.api.model.ScreenshotData;
import com.amazon.ads.ema.api.model.ScreenshotResult;
import com.amazon.ads.ema.api.model.SystemResources;
import com.amazon.ads.ema.api.model.TimezoneListResult;
import com.amazon.ads.ema.api.model.UpdateStatus;
import com.amazon.ads.ema.api.model.WifiConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for the signage stick's device-management agent (a system service that cannot be had
 * here). It keeps a simulated device: display power, CEC audio, timezone, rotation, Wi-Fi
 * networks, update checks and reboots, and renders a solid-colour screen for screenshots. Large
 * captures are handed out in chunks, as the real agent does.
 */
public class DeviceManagementService extends Service {
    private final Agent agent = new Agent();

    @Override
    public IBinder onBind(Intent intent) {
        return agent;
    }

    /** The simulated agent; public so a test can bind it directly. */
    public static class Agent extends IDeviceManagement.Stub {
        public static final int CHUNK_BYTES = 64 * 1024;

        public String apiVersion = "1.2";
        public final Set<String> features = new HashSet<>(Arrays.asList(
                "HDMI_CEC", "SCREENSHOT", "WIFI_CONFIG", "OTA_UPDATE", "SCREEN_ROTATION", "TIMEZONE_CONFIG"));
        public boolean displayOn = true;
        public boolean muted;
        public int volume = 10;
        public String timezone = TimeZone.getDefault().getID();
        public String rotation = "landscape";
        public final List<WifiConfig> wifiNetworks = new ArrayList<>();
        public int reboots;
        public int cmsRestarts;
        public int cmsChecks;
        public int osChecks;
        public int screenWidth = 1920;
        public int screenHeight = 1080;
        private byte[] pendingShot;

        private static ApiResponse ok(Object data) {
            ApiResponse r = new ApiResponse();
            r.code = 200;
            r.message = "OK";
            r.data = data;
            return r;
        }

        private static ApiResponse error(int code, String message) {
            ApiResponse r = new ApiResponse();
            r.code = code;
            r.message = message;
            return r;
        }

        @Override
        public synchronized ApiResponse adjustVolume(boolean up) {
            volume = Math.max(0, Math.min(100, volume + (up ? 1 : -1)));
            return ok(null);
        }

        @Override
        public synchronized ScreenshotResult captureScreen(String filename, int quality) {
            return capture(screenWidth, quality);
        }

        @Override
        public synchronized ScreenshotResult captureScreenScaled(String filename, int maxWidth, int quality) {
            return capture(Math.min(screenWidth, maxWidth), quality);
        }

        private ScreenshotResult capture(int width, int quality) {
            ScreenshotResult result = new ScreenshotResult();
            if (quality < 1 || quality > 100 || width < 1) {
                result.code = 400;
                result.message = "bad capture parameters";
                return result;
            }
            int height = Math.max(1, width * screenHeight / screenWidth);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(displayOn ? Color.DKGRAY : Color.BLACK);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bitmap.recycle();
            byte[] bytes = out.toByteArray();
            ScreenshotData data = new ScreenshotData();
            data.widthPx = width;
            data.heightPx = height;
            data.totalSize = bytes.length;
            if (bytes.length > CHUNK_BYTES) {
                data.chunked = true;
                pendingShot = bytes;
            } else {
                data.imageData = bytes;
            }
            result.code = 200;
            result.message = "OK";
            result.data = data;
            return result;
        }

        @Override
        public synchronized ScreenshotChunk getScreenshotChunk(long offset) {
            ScreenshotChunk chunk = new ScreenshotChunk();
            if (pendingShot == null || offset < 0 || offset > pendingShot.length) {
                chunk.code = 404;
                chunk.message = "no capture pending";
                return chunk;
            }
            int end = (int) Math.min(pendingShot.length, offset + CHUNK_BYTES);
            chunk.code = 200;
            chunk.data = Arrays.copyOfRange(pendingShot, (int) offset, end);
            chunk.isLastChunk = end == pendingShot.length;
            return chunk;
        }

        @Override
        public synchronized ApiResponse clearScreenshot() {
            pendingShot = null;
            return ok(null);
        }

        @Override
        public synchronized ApiResponse checkCmsUpdate(boolean forced) {
            cmsChecks++;
            return ok(null);
        }

        @Override
        public synchronized ApiResponse checkOsUpdate(boolean forced) {
            osChecks++;
            return ok(null);
        }

        @Override
        public CacheClearResult clearCache(CacheClearOptions options) {
            CacheClearResult r = new CacheClearResult();
            r.code = 200;
            return r;
        }

        @Override
        public ApiResponse clearScreenRecord() {
            return ok(null);
        }

        @Override
        public synchronized ApiResponse configureWifi(WifiConfig config) {
            if (config == null || config.ssid == null || config.ssid.isEmpty()) {
                return error(400, "ssid missing");
            }
            wifiNetworks.add(config);
            return ok(null);
        }

        @Override
        public ApiResponse factoryResetDevice(boolean confirm) {
            return confirm ? ok(null) : error(400, "not confirmed");
        }

        @Override
        public String getApiVersion() {
            return apiVersion;
        }

        @Override
        public synchronized DeviceInfo getDeviceInfo() {
            DeviceInfo info = new DeviceInfo();
            info.code = 200;
            info.data = new DeviceInfo.Data();
            info.data.dsn = "STANDIN0000000001";
            info.data.model = "Signage Stick (stand-in)";
            info.data.versionName = "7.6";
            info.data.versionCode = 1;
            info.data.emaVersion = apiVersion;
            info.data.timezone = timezone;
            info.data.elapsedMs = SystemClock.elapsedRealtime();
            return info;
        }

        @Override
        public synchronized HdmiStatus getHdmiStatus() {
            HdmiStatus status = new HdmiStatus();
            status.code = 200;
            HdmiData data = new HdmiData();
            data.connected = true;
            data.cecEnabled = true;
            data.power = new HdmiData.Power();
            data.power.displayOn = displayOn;
            data.power.state = displayOn ? "on" : "standby";
            data.power.canControl = true;
            data.display = new HdmiData.Display();
            data.display.manufacturer = "Stand-in";
            data.display.model = "Panel";
            data.display.resolution = screenWidth + "x" + screenHeight;
            data.display.refreshRate = 60;
            data.audio = new AudioStatus();
            data.audio.muted = muted;
            data.audio.volume = volume;
            data.audio.canControl = true;
            status.data = data;
            return status;
        }

        @Override
        public NetworkStatus getNetworkStatus() {
            NetworkStatus status = new NetworkStatus();
            status.code = 200;
            status.data = new NetworkData();
            NetworkData.Link wifi = new NetworkData.Link();
            wifi.connected = true;
            wifi.ipAddress = "127.0.0.1";
            wifi.macAddress = "02:00:00:00:00:00";
            wifi.ssid = wifiNetworks.isEmpty() ? "standin" : wifiNetworks.get(wifiNetworks.size() - 1).ssid;
            wifi.signalStrengthDbm = -50;
            wifi.signalLevel = 4;
            wifi.linkSpeedMbps = 72;
            wifi.frequency = 2437;
            status.data.wifi = wifi;
            return status;
        }

        @Override
        public ScreenRecordChunk getScreenRecordChunk(long offset) {
            ScreenRecordChunk r = new ScreenRecordChunk();
            r.code = 404;
            return r;
        }

        @Override
        public ScreenRecordStatus getScreenRecordStatus() {
            ScreenRecordStatus r = new ScreenRecordStatus();
            r.code = 200;
            return r;
        }

        @Override
        public synchronized ApiResponse getScreenRotation() {
            java.util.Map<String, Object> data = new java.util.HashMap<>();
            data.put("rotation", rotation);
            return ok(data);
        }

        @Override
        public SystemResources getSystemResources() {
            SystemResources r = new SystemResources();
            r.code = 200;
            r.data = new ResourceData();
            Runtime rt = Runtime.getRuntime();
            r.data.memory = new ResourceData.Amount();
            r.data.memory.total = rt.totalMemory();
            r.data.memory.free = rt.freeMemory();
            r.data.temperature = new ResourceData.Temperature();
            r.data.temperature.cpuCelsius = 45f;
            r.data.temperature.gpuCelsius = -1f;
            r.data.temperature.thermalState = "normal";
            return r;
        }

        @Override
        public TimezoneListResult getTimezoneList() {
            TimezoneListResult r = new TimezoneListResult();
            r.code = 200;
            return r;
        }

        @Override
        public synchronized UpdateStatus getUpdateStatus() {
            UpdateStatus status = new UpdateStatus();
            status.cmsCurrentVersion = "5.19.61";
            status.cmsTargetVersion = "5.19.61";
            status.cmsUpdateStatus = cmsChecks > 0 ? "checked" : "idle";
            status.osCurrentVersion = "7.6";
            status.osTargetVersion = "7.6";
            status.osUpdateStatus = osChecks > 0 ? "checked" : "idle";
            return status;
        }

        @Override
        public boolean isFeatureSupported(String feature) {
            return features.contains(feature);
        }

        @Override
        public synchronized ApiResponse rebootDevice(int delaySeconds) {
            reboots++;
            return ok(null);
        }

        @Override
        public ApiResponse refreshHdmiStatus() {
            return ok(null);
        }

        @Override
        public synchronized ApiResponse restartCms() {
            cmsRestarts++;
            return ok(null);
        }

        @Override
        public synchronized ApiResponse setDisplayPower(boolean on) {
            displayOn = on;
            return ok(null);
        }

        @Override
        public synchronized ApiResponse setScreenRotation(String orientation) {
            rotation = orientation;
            return ok(null);
        }

        @Override
        public synchronized ApiResponse setTimezone(String timezone) {
            if (timezone == null || !Arrays.asList(TimeZone.getAvailableIDs()).contains(timezone)) {
                return error(400, "unknown timezone");
            }
            this.timezone = timezone;
            return ok(null);
        }

        @Override
        public synchronized ApiResponse setVolumeLevel(int level) {
            volume = Math.max(0, Math.min(100, level));
            return ok(null);
        }

        @Override
        public ScreenRecordStatus startScreenRecord(ScreenRecordConfig config) {
            ScreenRecordStatus r = new ScreenRecordStatus();
            r.code = 501;
            return r;
        }

        @Override
        public synchronized ApiResponse toggleDisplayPower() {
            displayOn = !displayOn;
            return ok(null);
        }

        @Override
        public synchronized ApiResponse toggleMute() {
            muted = !muted;
            return ok(null);
        }

        @Override
        public synchronized ApiResponse wakeScreen() {
            displayOn = true;
            return ok(null);
        }
    }
}
