/*
 * Holds an immutable snapshot of a device's four background fields, copied by fromDevice. It turns
 * the snapshot into a ColorDrawable, compares it with a newer snapshot using the same rules as
 * Device.isDiffBackground, and classifies it as image or transparent. Because the class is
 * Serializable, a snapshot can be stored or passed as a single value.
 */
package com.melrizo.player.vo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.melrizo.player.util.DeviceUtils;

import java.io.Serializable;

public class DeviceBackground implements Serializable {

  public final String backgroundType;
  public final String backgroundColor;
  public final String backgroundAWSS3ID;
  public final String backgroundBucket;

  public DeviceBackground(String backgroundType, String color, String s3Id, String bucket) {
    this.backgroundType = backgroundType;
    this.backgroundColor = color;
    this.backgroundAWSS3ID = s3Id;
    this.backgroundBucket = bucket;
  }

  public static DeviceBackground fromDevice(Device device) {
    return new DeviceBackground(
        device.backgroundType,
        device.backgroundColor,
        device.backgroundAWSS3ID,
        device.backgroundBucket);
  }

  public ColorDrawable getBackgroundColor() {
    // The result stays transparent unless the type is color and the string parses.
    ColorDrawable backgroundColor = new ColorDrawable(Color.TRANSPARENT);
    if (BackgroundType.COLOR.getName().equals(this.backgroundType)) {
      try {
        // parseColor throws on a null or malformed string, and the catch below absorbs it.
        backgroundColor =
                new ColorDrawable(Color.parseColor(this.backgroundColor));
      } catch (Exception e) {
        // An unparsable color keeps the transparent default.
      }
    }
    return backgroundColor;
  }

  /**
   * The color matters only for the color type and the S3 id only for the image type; a type change
   * always counts.
   */
  public boolean isDiffBackground(DeviceBackground newDevice) {
    return DeviceUtils.isDifferent(backgroundType, newDevice.backgroundType)
        || BackgroundType.COLOR.getName().equals(backgroundType)
            && DeviceUtils.isDifferent(backgroundColor, newDevice.backgroundColor)
        || BackgroundType.IMAGE.getName().equals(backgroundType)
            && DeviceUtils.isDifferent(backgroundAWSS3ID, newDevice.backgroundAWSS3ID);
  }

  public boolean isImage() {
    // Only null is excluded, so an empty S3 id still counts as an image.
    return BackgroundType.IMAGE.getName().equals(backgroundType) && backgroundAWSS3ID != null;
  }

  public boolean isTransparent() {
    // A color background is transparent only when its string is exactly "#00000000"; other colors
    // and spellings do not match.
    return BackgroundType.TRANSPARENT.getName().equals(backgroundType)
        || BackgroundType.COLOR.getName().equals(backgroundType) &&
              "#00000000".equals(backgroundColor);
  }

  @Override
  public String toString() {
    // Unlike Device, this prints every field, including the bucket.
    return "DeviceBackground{"
        + "backgroundType='"
        + backgroundType
        + '\''
        + ", backgroundColor='"
        + backgroundColor
        + '\''
        + ", backgroundAWSS3ID='"
        + backgroundAWSS3ID
        + '\''
        + ", backgroundBucket='"
        + backgroundBucket
        + '\''
        + '}';
  }
}
