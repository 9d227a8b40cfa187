package com.melrizo.player.vo;

/**
 * The Esper MDM's id for this device, reported to the server.
 */
public class EsperInfo {
    public String esperDeviceId;
    public String esperEnterpriseId;
}
