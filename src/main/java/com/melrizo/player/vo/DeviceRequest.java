package com.melrizo.player.vo;

import android.text.TextUtils;

/**
 * The device's registration as the player keeps it: server id, its registered uuid, and the
 * pairing code while unpaired.
 */
public class DeviceRequest {
    public String _id;
    public String UUID;
    public String pairingCode;
    public String autoPairingUrl;
    public String accountId;

    public boolean isPaired() {
        return !TextUtils.isEmpty(accountId);
    }
}
