package pager;

/**
 * Timing of the playlist on screen: the length of one full cycle and the time left in the
 * current cycle, both in ms.
 */
public class NetworkInfo2 {
    public final long durationMs;
    public final long timeoutMs;

    public NetworkInfo2(long durationMs, long timeoutMs) {
        this.durationMs = durationMs;
        this.timeoutMs = timeoutMs;
    }
}
