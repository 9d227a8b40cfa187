package app.bluetooth;

import java.util.function.Predicate;

/**
 * True for a session whose device is not LE-only.
 */
public final class NotLowEnergyPredicate implements Predicate<DeviceSession> {
    @Override
    public boolean test(DeviceSession session) {
        return BluetoothScanner.isNotLowEnergyDevice(session);
    }
}
