package com.melrizo.player.util.telemetry;

/**
 * Counts consecutive config misses and reports the edges into and out of the
 * stale state, each exactly once.
 */
public final class ConfigStaleness {
    public enum Verdict { WENT_STALE, RECOVERED }

    private final int threshold;
    private int staleCount;
    /**
     * Latches so WENT_STALE fires once per episode while staleCount keeps rising.
     */
    private boolean stale;
    private long lastConfigTime;
    private boolean hasConfig;

    public ConfigStaleness() {
        this(3);
    }

    public ConfigStaleness(int threshold) {
        this.threshold = threshold;
    }

    /** Current consecutive-miss count. */
    public int getStaleCount() { return staleCount; }

    /**
     * Record a miss. Returns {@link Verdict#WENT_STALE} exactly once
     * — on the threshold-crossing miss — and null otherwise.
     */
    public Verdict recordMiss() {
        // With threshold 3, misses 1 and 2 return null, miss 3 returns WENT_STALE, and later
        // misses return null. A threshold of 1 or less flips on the first miss.
        staleCount++;
        if (!stale && staleCount >= threshold) {
            stale = true;
            return Verdict.WENT_STALE;
        }
        return null;
    }

    /**
     * Record a received config: reset the miss count and refresh the
     * freshness stamp. Returns {@link Verdict#RECOVERED} exactly once
     * — on the first success after going stale — and null otherwise.
     */
    public Verdict recordConfig(long nowMillis) {
        staleCount = 0;
        lastConfigTime = nowMillis;
        hasConfig = true;
        // A config after fewer misses than the threshold only resets the count.
        if (stale) {
            stale = false;
            return Verdict.RECOVERED;
        }
        return null;
    }

    /** Seconds since the last config landed, or -1 when none ever did. */
    public long ageSeconds(long nowMillis) {
        // Integer division truncates: 2999 ms gives 0, 3000 ms gives 3.
        return hasConfig ? (nowMillis - lastConfigTime) / 1000 : -1;
    }
}
