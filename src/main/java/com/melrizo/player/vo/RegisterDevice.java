/*
 * Device description used for registration, filled at construction with fixed defaults and
 * android.os.Build values. toMap exposes the same fields as a map whose keys follow the JSON
 * names, tz and serialNo included.
 */
package com.melrizo.player.vo;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class RegisterDevice {
    public String UUID = "";
    public String secret = "";
    public String browser = "Webview";
    public String browserVersion = "56.0.2924.87";
    public String os = "android";
    /**
     * Field initializers run before the constructor body, so osVersion is already set when device,
     * model and the rest are assigned.
     */
    public String osVersion = Build.VERSION.RELEASE;
    public String device;
    public String model;
    public String platform;
    public String manufacturer;
    public boolean isVirtual;
    public boolean isWebViewer;
    public String localAppVersion;
    public String typeBuild;
    public String deviceTime;
    @SerializedName("tz")
    public String timezone;
    @SerializedName("serialNo")
    public String serialNo;

    public RegisterDevice() {
        // Both device and manufacturer take Build.MANUFACTURER, while model and platform come from
        // Build.MODEL and Build.BOARD.
        device = Build.MANUFACTURER;
        model = Build.MODEL;
        platform = Build.BOARD;
        manufacturer = Build.MANUFACTURER;
        isVirtual = false;
        isWebViewer = false;
        localAppVersion = "5.19.61";
    }

    @Override
    public String toString() {
        // Prints nine fields in order, leaving out secret, the flags, the serial number and the
        // time fields.
        return String.format("%s %s %s %s %s %s %s %s %s", UUID, browser, browserVersion, os, osVersion, device, model, platform, manufacturer);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("UUID", UUID);
        map.put("secret", secret);
        map.put("browser", browser);
        map.put("browserVersion", browserVersion);
        map.put("os", os);
        map.put("osVersion", osVersion);
        map.put("device", device);
        map.put("model", model);
        map.put("platform", platform);
        map.put("manufacturer", manufacturer);
        map.put("isVirtual", isVirtual);
        map.put("isWebViewer", isWebViewer);
        map.put("localAppVersion", localAppVersion);
        map.put("typeBuild", typeBuild);
        // typeBuild, tz, serialNo and deviceTime stay null unless the caller sets them, and
        // HashMap stores those nulls as values.
        map.put("tz", timezone);
        map.put("serialNo", serialNo);
        map.put("deviceTime", deviceTime);
        return map;
    }
}
