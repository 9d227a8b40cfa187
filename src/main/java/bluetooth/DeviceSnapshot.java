package bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import app.bluetooth.Advertisement;
import app.bluetooth.DeviceRecord;
import app.bluetooth.DeviceSession;

/**
 * What is known of one sighted device: from the device itself, its advertisement and its GATT
 * interrogation.
 */
public class DeviceSnapshot {
    public String deviceName;
    public String macAddress;
    public String bluetoothType;
    public String deviceType;
    public Integer rssi;
    public Integer txPower;
    public String deviceModel;
    public Integer manufacturerCode;
    public String manufacturerName;
    public Integer appearanceValue;
    public boolean isConnectable;
    public boolean hasInterrogated;
    public boolean isInterrogationSuccess;
    /** The interrogation's values, or null when the device was not interrogated. */
    public String details;

    @SuppressLint("MissingPermission")
    public static DeviceSnapshot of(DeviceSession session) {
        DeviceSnapshot s = new DeviceSnapshot();
        BluetoothDevice device = session.device;
        Advertisement ad = session.advertisement;
        DeviceRecord record = session.connection;
        s.macAddress = device.getAddress();
        try {
            s.deviceName = device.getName();
            s.bluetoothType = typeName(device.getType());
            BluetoothClass cls = device.getBluetoothClass();
            if (cls != null) s.deviceType = String.format("0x%04X", cls.getMajorDeviceClass());
        } catch (SecurityException ignored) {
        }
        s.rssi = session.rssi;
        if (ad != null) {
            if (s.deviceName == null) s.deviceName = ad.name;
            s.txPower = ad.txPower;
            s.manufacturerCode = ad.manufacturerCode;
            s.appearanceValue = ad.appearance;
            s.isConnectable = ad.connectable;
        }
        if (record != null) {
            s.hasInterrogated = true;
            s.isInterrogationSuccess = record.valid;
            if (s.deviceName == null) s.deviceName = record.name;
            if (s.appearanceValue == null) s.appearanceValue = record.appearance;
            s.deviceModel = record.model;
            s.manufacturerName = record.manufacturer;
            s.details = record.getData();
        }
        return s;
    }

    private static String typeName(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC: return "CLASSIC";
            case BluetoothDevice.DEVICE_TYPE_LE: return "LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL: return "DUAL";
            default: return "UNKNOWN";
        }
    }
}
