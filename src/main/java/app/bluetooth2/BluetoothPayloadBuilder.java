package app.bluetooth2;

import android.text.TextUtils;

import com.melrizo.player.util.DateUtils;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.ScheduleItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.bluetooth.DeviceSession;
import bluetooth.DeviceSnapshot;

public class BluetoothPayloadBuilder {

    /**
     * Both ids are required because every payload carries them as ACCOUNT_ID and DEVICE_ID.
     */
    public boolean isValidDevice(Device device) {
        if (TextUtils.isEmpty(device._id)) return false;
        if (TextUtils.isEmpty(device.accountId)) return false;
        return true;
    }

    /**
     * Builds one scan record: the ids, the UTC scan time, one entry per discovered session, the
     * content now showing and the scanner preset. IS_CACHED starts false and becomes true only
     * when the record is written to the file cache.
     */
    public Map buildPayload(long scanTimeUtcMillis, Map discoveredMap, Device device) {
        Map payload = new HashMap();
        payload.put("ACCOUNT_ID", device.accountId);
        payload.put("DEVICE_ID", device._id);

        Date scanDate = new Date(scanTimeUtcMillis);
        payload.put("SCAN_TIME_UTC", DateUtils.formatUtsMillis(scanDate));

        List discoveredDevices = new ArrayList();
        Iterator it = discoveredMap.values().iterator();
        while (it.hasNext()) {
            DeviceSession session = (DeviceSession) it.next();
            DeviceSnapshot snap = session.snapshot();

            Map deviceMap = new HashMap();

            // Empty or null optional fields are left out rather than sent blank. The three flags
            // below are always present.
            if (!TextUtils.isEmpty(snap.deviceName)) {
                deviceMap.put("DEVICE_NAME", snap.deviceName);
            }
            if (!TextUtils.isEmpty(snap.macAddress)) {
                deviceMap.put("MAC_ADDRESS", snap.macAddress);
            }
            if (!TextUtils.isEmpty(snap.bluetoothType)) {
                deviceMap.put("BLUETOOTH_TYPE", snap.bluetoothType);
            }
            if (!TextUtils.isEmpty(snap.deviceType)) {
                deviceMap.put("DEVICE_TYPE", snap.deviceType);
            }
            if (snap.rssi != null) {
                deviceMap.put("SIGNAL_STRENGTH", snap.rssi);
            }
            if (snap.txPower != null) {
                deviceMap.put("TXPOWER", snap.txPower);
            }
            if (!TextUtils.isEmpty(snap.deviceModel)) {
                deviceMap.put("DEVICE_MODEL", snap.deviceModel);
            }
            if (snap.manufacturerCode != null) {
                // Four uppercase hex digits, for example 76 becomes "0x004C". The same format is
                // used for APPEARANCE_VALUE.
                deviceMap.put("MANUFACTURER", String.format("0x%04X", snap.manufacturerCode));
            }
            if (!TextUtils.isEmpty(snap.manufacturerName)) {
                deviceMap.put("MANUFACTURER_NAME", snap.manufacturerName);
            }
            if (snap.appearanceValue != null) {
                deviceMap.put("APPEARANCE_VALUE", String.format("0x%04X", snap.appearanceValue));
            }
            deviceMap.put("IS_CONNECTABLE", snap.isConnectable);
            deviceMap.put("HAS_INTERROGATED", snap.hasInterrogated);
            deviceMap.put("IS_INTERROGATION_SUCCESS", snap.isInterrogationSuccess);

            discoveredDevices.add(deviceMap);
        }
        payload.put("DISCOVERED_DEVICE", discoveredDevices);

        // Content is resolved in this order: direct asset, direct playlist, then the current
        // schedule item. If nothing matches, CONTENT_TYPE and its id are left out.
        if ("asset".equals(device.currentType) && !TextUtils.isEmpty(device.currentAssetId)) {
            payload.put("CONTENT_TYPE", "asset");
            payload.put("ASSET_ID", device.currentAssetId);
        } else if ("playlist".equals(device.currentType) && !TextUtils.isEmpty(device.currentPlaylistId)) {
            payload.put("CONTENT_TYPE", "playlist");
            payload.put("PLAYLIST_ID", device.currentPlaylistId);
        } else if ("schedule".equals(device.currentType)) {
            ScheduleItem schedule = device.findCurrentSchedule();
            if (schedule != null) {
                if ("asset".equals(schedule.type) && !TextUtils.isEmpty(schedule.assetId)) {
                    payload.put("CONTENT_TYPE", "asset");
                    payload.put("ASSET_ID", schedule.assetId);
                } else if ("playlist".equals(schedule.type) && !TextUtils.isEmpty(schedule.playlistId)) {
                    payload.put("CONTENT_TYPE", "playlist");
                    payload.put("PLAYLIST_ID", schedule.playlistId);
                }
            }
        }

        // Assumes device.feature is set; a null feature throws here.
        payload.put("CONFIG_ID", device.feature.bluetoothScannerPreset);
        payload.put("IS_CACHED", false);
        return payload;
    }
}
