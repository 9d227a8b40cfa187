package com.melrizo.player.vo;

import com.google.gson.Gson;

/**
 * The device as the REST api answers it.
 */
public class DeviceRest extends Device {
    public String UUID;
    public String cpuid;
    public String autoPairingUrl;

    public boolean isAssigned() {
        return isAssignment();
    }

    /** A plain Device with the same fields. */
    public Device convertToDevice() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), Device.class);
    }

    public DeviceRequest convertToDeviceRequest() {
        DeviceRequest request = new DeviceRequest();
        request._id = _id;
        request.UUID = UUID;
        request.pairingCode = pairingCode;
        request.autoPairingUrl = autoPairingUrl;
        request.accountId = accountId;
        return request;
    }
}
