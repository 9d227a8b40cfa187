/*
 * Builds the pairing request that describes this device. generate() fills in the pairing code, cpu
 * id, timezone, serial number and build type on top of field defaults. Those defaults come from
 * android.os.Build and fixed literals and are read when the object is constructed. toMap() copies
 * every field into a HashMap under the same keys the Gson annotations use, so the payload has the
 * same key names whether it is sent as JSON or as a map.
 */
package com.melrizo.player.vo;

import app.health.StringResources;

import android.os.Build;
import android.text.TextUtils;

import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class AutoPairData {

  /**
   * Both fields are private and written only through the setters; they serialize as "pairingCode"
   * and "cpuid".
   */
  @SerializedName("pairingCode") private String mPairCode;
  @SerializedName("cpuid") private String mUUID;
  public String os = "android";
  public String browser = "Webview";
  public String browserVersion = "56.0.2924.87";
  /**
   * Each Build value is read once per instance, at construction.
   */
  public String osVersion = Build.VERSION.RELEASE;

  public String device = Build.MANUFACTURER;
  public String model = Build.MODEL;
  public String platform = Build.BOARD;
  public String manufacturer = Build.MANUFACTURER;

  public boolean isVirtual = false;
  public boolean isWebViewer = false;

  public String localAppVersion = "5.19.61";

  public String typeBuild;

  @SerializedName("tz")
  public String timezone;

  @SerializedName("serialNo")
  public String serialNo;

  /**
   * The dotted names are literal flat keys, not nested objects; toMap() uses the same literal
   * strings.
   */
  @SerializedName("feature.isVolumeFixed")
  public boolean isVolumeFixed;

  @SerializedName("feature.isPowerDisable")
  public boolean isPowerDisable;

  public void setPairCode(String pairCode){
    mPairCode = pairCode;
  }

  public void setUUID(String uuid){
    mUUID = uuid;
  }

  /**
   * App.getInstance() must already be available, because typeBuild is read from its string
   * resources.
   */
  public static AutoPairData generate(String uuid, String pairCode){
    AutoPairData data = new AutoPairData();
    data.setUUID(uuid);
    data.setPairCode(pairCode);
    data.timezone = DeviceUtils.getTimezone();
    String serialNo = DeviceUtils.getSerialNumber();
    // An empty serial is treated like a missing one, so serialNo stays null.
    if(!TextUtils.isEmpty(serialNo)){
      data.serialNo = serialNo;
    }
    data.isVolumeFixed = false;
    data.isPowerDisable = false;
    data.typeBuild = App.getInstance().getString(StringResources.typeBuild);
    return data;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put("pairingCode", mPairCode);
    paramMap.put("cpuid", mUUID);
    paramMap.put("os", os);
    paramMap.put("browser", browser);
    paramMap.put("browserVersion", browserVersion);
    paramMap.put("osVersion", osVersion);

    paramMap.put("device", device);
    paramMap.put("model", model);
    paramMap.put("platform", platform);
    paramMap.put("manufacturer", manufacturer);

    paramMap.put("isVirtual", isVirtual);
    paramMap.put("isWebViewer", isWebViewer);
    paramMap.put("localAppVersion", localAppVersion);
    paramMap.put("tz", timezone);
    // When serialNo is null, the key is still present with a null value, because HashMap accepts
    // null values.
    paramMap.put("serialNo", serialNo);
    paramMap.put("feature.isVolumeFixed", isVolumeFixed);
    paramMap.put("feature.isPowerDisable", isPowerDisable);
    paramMap.put("typeBuild", typeBuild);

    return paramMap;
  }
}
