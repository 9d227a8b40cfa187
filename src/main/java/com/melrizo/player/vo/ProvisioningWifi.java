package com.melrizo.player.vo;

public class ProvisioningWifi {
    public String ssid;
    public String password;
    public String security;

    @Override
    public String toString() {
        return "ProvisioningWifi{ssid='" + ssid + "', security='" + security + "'}";
    }
}
