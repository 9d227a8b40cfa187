/*
 * Carries one remote command as deserialized data: its command, device id, command id, type and
 * value. It also defines the string constants for the known command types, the two HDMI CEC values
 * and the response status strings.
 */
package com.melrizo.player.vo;

public class CommandExecution {

  public String command;

  public String UUID;

  public String cmdId;

  /**
   * Holds one of the TYPE_ strings declared below when it names a known type.
   */
  public String commandType;

  public String value;

  public static String TYPE_REFRESH_APP = "refreshApp";

  public static String TYPE_RESTART_APP = "restartApp";

  public static String TYPE_REBOOT = "reboot";

  public static String TYPE_SCREENSHOT = "screenshot";

  public static String TYPE_TOGGLE_MUTE = "toggleMute";

  public static String TYPE_VOLUME_UP = "volumeUp";

  public static String TYPE_VOLUME_DOWN = "volumeDown";

  public static String TYPE_GET_STORAGE = "getUsedStorage";

  public static String TYPE_GET_NETWORK_INFO = "getNetworkInfo";

  public static String TYPE_ADD_WIFI = "addWifi";

  public static String TYPE_SET_TIMEZONE = "setTimezone";

  public static String TYPE_SET_BRIGHTNESS = "setBrightness";

  public static String TYPE_GET_DEVICE_INFO = "getDeviceInfo";

  public static String TYPE_HDMI_CEC = "hdmiCEC";

  public static String TYPE_OTA_UPDATE = "otaUpdate";

  public static String TYPE_RS232 = "rs232";

  /**
   * These two are separate from the TYPE_ list and are not command types.
   */
  public static String HDMI_CEC_ON = "cecHDMIOn";

  public static String HDMI_CEC_OFF = "cecHDMIOff";

  /**
   * Status strings, compared by exact value.
   */
  public static String RESPONSE_OK = "OK";
  public static String RESPONSE_ERROR = "ERROR";
  public static String RESPONSE_NOT_SUPPORTED = "NOT_SUPPORTED";
  public static String RESPONSE_NO_WAKE = "NO_WAKE";
}
