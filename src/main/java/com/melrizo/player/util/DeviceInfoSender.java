package com.melrizo.player.util;

import android.content.Context;
import android.content.Intent;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;

/**
 * Answers another app's request for this player's identity with a broadcast.
 */
public class DeviceInfoSender {

    public static final String ACTION = "com.melrizo.action.DEVICE_INFO";

    public static void send(Context context, DeviceRequest request, Device device) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("uuid", request.UUID);
        intent.putExtra("deviceId", device._id);
        intent.putExtra("deviceName", device.deviceName);
        intent.putExtra("paired", device.isPaired());
        context.sendBroadcast(intent);
    }
}
