/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver (JitPack only). Only the members the app
 * calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
