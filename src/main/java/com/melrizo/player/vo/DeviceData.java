package com.melrizo.player.vo;

import java.io.Serializable;
import java.util.List;

/**
 * The device settings a display needs while it plays.
 */
public class DeviceData implements Serializable {
    public String deviceId;
    public List<String> tags;
    public boolean syncPlay;
    public boolean playbackEnable;
    public boolean backgroundMusicPriority;
    public DeviceBackground background;
    public ContentTagRule contentTagRule;

    public static DeviceData fromDevice(Device device) {
        DeviceData data = new DeviceData();
        data.deviceId = device._id;
        data.tags = device.tags;
        data.syncPlay = device.syncPlay;
        data.playbackEnable = device.feature != null && device.feature.playbackEnable;
        data.backgroundMusicPriority = device.priorityBackgroundMusic();
        data.background = DeviceBackground.fromDevice(device);
        data.contentTagRule = device.featureData != null ? device.featureData.contentTagRule : null;
        return data;
    }

    /**
     * A kiosk player plays inside the kiosk: no sync, no playback controls, no own background.
     */
    public static DeviceData fromKioskPlayer(Device device) {
        DeviceData data = fromDevice(device);
        data.syncPlay = false;
        data.playbackEnable = false;
        data.background = null;
        return data;
    }

    /**
     * Local (standalone) playback: no server device.
     */
    public static DeviceData fromLocal() {
        return new DeviceData();
    }
}
