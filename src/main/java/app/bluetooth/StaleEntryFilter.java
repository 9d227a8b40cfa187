/*
 * removeIf predicate for the scanner's last-seen map. An entry is removed when its record was last
 * seen more than maxAgeMs before the scanner's current cycle start.
 */
package app.bluetooth;

import java.util.Map;
import java.util.function.Predicate;

public final class StaleEntryFilter implements Predicate {
    public final long maxAgeMs;
    public final BluetoothScanner scanner;
    public StaleEntryFilter(BluetoothScanner scanner,long optInt) {
        this.scanner = scanner;
        this.maxAgeMs = optInt;
    }

    @Override
    public final boolean test(Object paramObject) {
        return BluetoothScanner.isEntryStale(this.scanner,(long) this.maxAgeMs, (Map.Entry)paramObject);
    }
}
