/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (JitPack only). The stand-in carries no
 * chip drivers: every USB device the host has attached is offered as a RecordingSerialDriver,
 * whose ports record what is written and echo it back to the reader. A device keeps its driver
 * (and so its ports' record) while it stays attached.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    private final Map<UsbDevice, UsbSerialDriver> drivers = new IdentityHashMap<>();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public synchronized List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        Map<UsbDevice, UsbSerialDriver> attached = new IdentityHashMap<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = drivers.get(device);
            attached.put(device, driver != null ? driver : new RecordingSerialDriver(device));
        }
        drivers.clear();
        drivers.putAll(attached);
        return new ArrayList<>(attached.values());
    }
}
