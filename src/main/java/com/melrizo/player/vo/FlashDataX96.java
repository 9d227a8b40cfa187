package com.melrizo.player.vo;

/**
 * Provisioning files found on attached storage.
 */
public class FlashDataX96 {
    private String sdcardPath;
    private String wifiPath;
    private String timeZonePath;
    private String pairingCodePath;

    public String getSdcardPath() {
        return sdcardPath;
    }

    public void setSdcardPath(String sdcardPath) {
        this.sdcardPath = sdcardPath;
    }

    public String getWifiPath() {
        return wifiPath;
    }

    public void setWifiPath(String wifiPath) {
        this.wifiPath = wifiPath;
    }

    public String getTimeZonePath() {
        return timeZonePath;
    }

    public void setTimeZonePath(String timeZonePath) {
        this.timeZonePath = timeZonePath;
    }

    public String getPairingCodePath() {
        return pairingCodePath;
    }

    public void setPairingCodePath(String pairingCodePath) {
        this.pairingCodePath = pairingCodePath;
    }
}
