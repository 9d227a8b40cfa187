package com.melrizo.player.vo;

import java.io.Serializable;

import screenshare.ScreenShareConfig;
import java.util.List;

/**
 * The player configuration the server sends (or conf.json holds): app version policy, timings and
 * the socket servers.
 */
public class DeviceConfig implements Serializable {
    public String _id;
    /** Seconds. */
    public long slideDuration;
    /** Seconds. */
    public int apiTimeout;
    public int socketTimeout;
    public String minVersion;
    public String minVersionMsg = "";
    public String recommendedVersion;
    public String recommendedVersionMsg = "";
    public int opsScheduleHdmiLock;
    public int downloadRetryInterval;
    public PowerByMelriZo powerbyMelriZo;
    public List<WSServer> wss;
    public ScreenShareConfig screenShare;
    public int wsServerURLGiveupAfter;
    public int wsServerURLRetryAfter;
    public int apiServerURLGiveupAfter;
    public int apiServerURLRetryAfter;
    public int aiPollingInterval;
    public int ensureAIPollingInterval;
    public int backgroundMusicAppPollingInterval;
    public int backgroundMusicAppEnsurePollingInterval;

    public String getId() {
        return _id;
    }

    public long getSlideDuration() {
        return slideDuration;
    }

    public int getApiTimeout() {
        return apiTimeout;
    }

    public AppConfig convertToAppConfig() {
        AppConfig config = new AppConfig();
        config.minVersion = minVersion;
        config.minVersionMsg = minVersionMsg != null ? minVersionMsg : "";
        config.recommendedVersion = recommendedVersion;
        config.recommendedVersionMsg = recommendedVersionMsg != null ? recommendedVersionMsg : "";
        config.apiTimeout = apiTimeout;
        config.opsScheduleHdmiLock = opsScheduleHdmiLock;
        config.downloadRetryInterval = downloadRetryInterval;
        config.powerbyMelriZo = powerbyMelriZo;
        return config;
    }
}
