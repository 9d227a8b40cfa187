package com.melrizo.player.data;

import com.melrizo.player.vo.RegisterDevice;

/**
 * Makes the body of a device registration: the UUID, the secret the server must echo back, and
 * whether the serial number is included.
 */
public interface RegisterDeviceFactory {
    RegisterDevice createRegisterDevice(String uuid, String secret, boolean includeSerialNo);
}
