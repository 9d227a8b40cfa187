package app.bluetooth;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.SparseArray;

/**
 * What a device announces in its LE advertisement: name, transmit power, manufacturer id,
 * appearance and whether it accepts connections.
 */
public class Advertisement {
    public String name;
    public Integer txPower;
    public Integer manufacturerCode;
    public Integer appearance;
    public boolean connectable;

    public static Advertisement from(ScanResult result) {
        Advertisement ad = new Advertisement();
        ScanRecord record = result.getScanRecord();
        if (Build.VERSION.SDK_INT >= 26) ad.connectable = result.isConnectable();
        if (record == null) return ad;
        ad.name = record.getDeviceName();
        if (record.getTxPowerLevel() != Integer.MIN_VALUE) ad.txPower = record.getTxPowerLevel();
        SparseArray<byte[]> data = record.getManufacturerSpecificData();
        if (data != null && data.size() > 0) ad.manufacturerCode = data.keyAt(0);
        byte[] bytes = record.getBytes();
        // AD structures: length, type, data; type 0x19 is the 16-bit appearance, little endian.
        for (int i = 0; bytes != null && i + 1 < bytes.length; ) {
            int len = bytes[i] & 0xff;
            if (len == 0) break;
            if ((bytes[i + 1] & 0xff) == 0x19 && len >= 3 && i + 3 < bytes.length) {
                ad.appearance = (bytes[i + 2] & 0xff) | ((bytes[i + 3] & 0xff) << 8);
            }
            i += len + 1;
        }
        return ad;
    }

    /** Fills what this one lacks from another sighting of the same device. */
    public void merge(Advertisement other) {
        if (name == null) name = other.name;
        if (txPower == null) txPower = other.txPower;
        if (manufacturerCode == null) manufacturerCode = other.manufacturerCode;
        if (appearance == null) appearance = other.appearance;
        connectable |= other.connectable;
    }
}
