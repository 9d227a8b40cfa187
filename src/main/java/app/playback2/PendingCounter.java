/*
 * Keeps a process-wide pending count in one AtomicInteger; increment and decrementAtomic change
 * it, decrementAtomic stopping at zero, and isIdle reports when it is zero.
 */
package app.playback2;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class PendingCounter {
    private static final AtomicInteger pendingCount = new AtomicInteger(0);

    public static int decrement(int count) {
        return clampDecrement(count);
    }

    static void increment() {
        pendingCount.incrementAndGet();
    }

    static void decrementAtomic() {
        pendingCount.updateAndGet(new DecrementOperator());
    }

    public static boolean isIdle() {
        return pendingCount.get() == 0;
    }

    private static int clampDecrement(int it) {
        // Example: 3 gives 2, while 0 or -5 gives 0.
        return it <= 0 ? 0 : it - 1;
    }
}
