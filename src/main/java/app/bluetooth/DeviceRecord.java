package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * The result of interrogating one device over GATT: its name, appearance, model and manufacturer
 * read from the Generic Access and Device Information services. The reads run one at a time;
 * when they end, or the link drops, onDone runs once.
 */
public class DeviceRecord {
    private static final UUID GENERIC_ACCESS = uuid16(0x1800);
    private static final UUID DEVICE_INFO = uuid16(0x180A);
    private static final UUID DEVICE_NAME = uuid16(0x2A00);
    private static final UUID APPEARANCE = uuid16(0x2A01);
    private static final UUID MODEL_NUMBER = uuid16(0x2A24);
    private static final UUID MANUFACTURER_NAME = uuid16(0x2A29);

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private final Runnable onDone;
    private final Deque<BluetoothGattCharacteristic> pending = new ArrayDeque<>();
    private boolean done;
    public long lastSeen;
    /** Set when at least one value was read. */
    public boolean valid;
    public String name;
    public Integer appearance;
    public String model;
    public String manufacturer;

    public DeviceRecord(Runnable onDone, long seenAt) {
        this.onDone = onDone;
        this.lastSeen = seenAt;
    }

    public void onServicesDiscovered(BluetoothGatt gatt) {
        queue(gatt.getService(GENERIC_ACCESS), DEVICE_NAME, APPEARANCE);
        queue(gatt.getService(DEVICE_INFO), MODEL_NUMBER, MANUFACTURER_NAME);
        readNext(gatt);
    }

    private void queue(BluetoothGattService service, UUID... ids) {
        if (service == null) return;
        for (UUID id : ids) {
            BluetoothGattCharacteristic c = service.getCharacteristic(id);
            if (c != null) pending.add(c);
        }
    }

    private void readNext(BluetoothGatt gatt) {
        while (!pending.isEmpty()) {
            if (gatt.readCharacteristic(pending.poll())) return;
        }
        finish();
    }

    public void onCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        if (value != null && value.length > 0) {
            UUID id = c.getUuid();
            if (DEVICE_NAME.equals(id)) name = text(value);
            else if (APPEARANCE.equals(id) && value.length >= 2) appearance = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
            else if (MODEL_NUMBER.equals(id)) model = text(value);
            else if (MANUFACTURER_NAME.equals(id)) manufacturer = text(value);
            valid = true;
        }
        readNext(gatt);
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.UTF_8).trim();
    }

    public void onDisconnected() {
        finish();
    }

    private synchronized void finish() {
        if (done) return;
        done = true;
        onDone.run();
    }

    /** Stops waiting for reads; nothing more is reported. */
    public synchronized void close() {
        done = true;
        pending.clear();
    }

    /** The values read, as "key=value" pairs, or "" when none. */
    public String getData() {
        StringBuilder sb = new StringBuilder();
        if (name != null) sb.append("name=").append(name).append(';');
        if (appearance != null) sb.append("appearance=").append(appearance).append(';');
        if (model != null) sb.append("model=").append(model).append(';');
        if (manufacturer != null) sb.append("manufacturer=").append(manufacturer).append(';');
        return sb.toString();
    }

    /** Fills what this one lacks from an earlier interrogation of the same device. */
    public void merge(DeviceRecord other) {
        if (name == null) name = other.name;
        if (appearance == null) appearance = other.appearance;
        if (model == null) model = other.model;
        if (manufacturer == null) manufacturer = other.manufacturer;
        valid |= other.valid;
        lastSeen = Math.max(lastSeen, other.lastSeen);
    }
}
