package com.melrizo.player.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Which devices an item plays on: "in" / "nin" (currentApplyTo) the listed devices or tags
 * (currentType "device" / "tag").
 */
public class ApplyToData implements Serializable {
    public String currentApplyTo;
    public String currentType;
    public List<String> currentDevices;
    public List<String> currentTags;

    public boolean checkDeviceId(String deviceId) {
        return deviceId != null && currentDevices != null && currentDevices.contains(deviceId);
    }

    public boolean checkDeviceTag(String tag) {
        return tag != null && currentTags != null && currentTags.contains(tag);
    }
}
