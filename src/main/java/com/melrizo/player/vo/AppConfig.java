package com.melrizo.player.vo;

/**
 * The parts of the device config the player screens use.
 */
public class AppConfig {
    public String minVersion;
    public String minVersionMsg = "";
    public String recommendedVersion;
    public String recommendedVersionMsg = "";
    /** Seconds. */
    public int apiTimeout;
    /** Minutes. */
    public int opsScheduleHdmiLock;
    /** Seconds. */
    public int downloadRetryInterval;
    public PowerByMelriZo powerbyMelriZo;

    /**
     * Seconds before a failed download is tried again; 60 when not set.
     */
    public int getDownloadRetryInterval() {
        return downloadRetryInterval > 0 ? downloadRetryInterval : 60;
    }
}
