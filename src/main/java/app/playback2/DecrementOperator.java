/*
 * Applies PendingCounter's zero-floored decrement inside AtomicInteger.updateAndGet.
 */
package app.playback2;

public final class DecrementOperator implements java.util.function.IntUnaryOperator {
    @Override public final int applyAsInt(int it) {
        return PendingCounter.decrement(it);
    }
}
