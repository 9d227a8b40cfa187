/*
 * Holds serial-port settings as deserialized data. It converts the parity name to an int code,
 * detects a changed configuration by its id and update stamp, and reads the port number from path.
 */
package com.melrizo.player.vo;

import com.melrizo.player.util.DeviceUtils;

public class ComConnection {

  public String _id;
  public String eol;
  public String encoding;
  public String parity;
  public int dataBits;
  public int stopBits;
  public String path;
  public int baudRate;
  public boolean rtscts;
  public boolean xon;
  public boolean xoff;
  public String lastUpdatedDate;

  /**
   * Matching is case-sensitive; null or any unlisted string falls through to 0.
   */
  public int convertParity(){
    if ("odd".equals(parity)) {
      return 1;
    } else if ("even".equals(parity)) {
      return 2;
    } else if ("mark".equals(parity)) {
      return 3;
    } else if ("space".equals(parity)) {
      return 4;
    } else {
      return 0;
    }
  }

  /**
   * Only the id and update stamp are compared, so edits to the baud rate or other settings without
   * a new stamp are not detected; another must be non-null.
   */
  public boolean isChange(ComConnection another){
    return DeviceUtils.isDifferent(_id, another._id)
        || DeviceUtils.isDifferent(lastUpdatedDate, another.lastUpdatedDate);
  }

  /**
   * Any path that is not a plain integer, including null, yields 0; for example, "3" gives 3 and
   * "COM3" gives 0.
   */
  public int getPort() {
    try {
      return Integer.parseInt(path);
    } catch (Exception e) {
      return 0;
    }
  }
}
