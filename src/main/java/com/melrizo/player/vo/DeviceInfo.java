package com.melrizo.player.vo;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Device information reported to the server; only the set fields are sent.
 */
public class DeviceInfo {
    public String localAppVersion;
    public String timezone;
    public String serialNo;
    public String typeBuild;
    public String browser;
    public String browserVersion;
    public String deviceTime;
    public String macAddress;
    public String mdmVendor;
    public String emaApiVersion;
    public List<String> emaCapabilities;
    public String resolution;
    public Boolean isVolumeFixed;
    public Boolean isPowerDisable;
    public Long usedStorage;
    public Long availableStorage;
    public Long totalMem;
    public Integer pollingInterval;
    public Integer heartbeatInterval;
    public Integer volume;

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject(new Gson().toJson(this));
    }
}
