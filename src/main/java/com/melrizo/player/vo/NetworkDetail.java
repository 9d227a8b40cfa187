package com.melrizo.player.vo;

public class NetworkDetail {
    public String wifiNetwork;
    /** RSSI, dBm. */
    public Integer wifiStrength;
}
