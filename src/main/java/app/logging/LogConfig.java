/*
 * Immutable settings for the file logger: where logs go, ring and segment sizes, retention,
 * buffering, queue capacity, and timing values for flushing, rollups, burst, drip and bucket
 * refill. Callers normally get one from forDir, which places logs in a "logs" subdirectory and
 * takes every other value from the defaults constructor. The main constructor rejects invalid
 * combinations. Any instance that exists therefore has at least two segments, a ring large enough
 * for all segments, and retention between 7 and 90 days. equals, hashCode and toString cover all
 * fifteen fields.
 */
package app.logging;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LogConfig {
    /**
     * Holds the factory behind forDir and is created once when the class loads.
     */
    public static final LogConfigCompanion COMPANION = new LogConfigCompanion(null);
    private final char appTag;
    private final int bufferBytes;
    private final long bucketRefillAfterQuietMs;
    private final int burst;
    private final long dripIntervalMs;
    private final File dir;
    private final long flushIdleMs;
    private final long maxSegmentAgeMs;
    private final long minSegmentBytes;
    private final int queueCapacity;
    private final int retentionDays;
    private final long ringBytes;
    private final long rollupIntervalMs;
    private final long segmentBytes;
    private final int segments;

    /**
     * Fields are assigned before validation, but a failed check throws, so no config that breaks
     * these rules is ever returned.
     */
    public LogConfig(File dir, char appTag, long ringBytes, int segments, long segmentBytes, long minSegmentBytes, long maxSegmentAgeMs, int retentionDays, int bufferBytes, long flushIdleMs, int queueCapacity, long rollupIntervalMs, int burst, long dripIntervalMs, long bucketRefillAfterQuietMs) {
        Intrinsics.checkNotNullParameter(dir, "dir");
        this.dir = dir;
        this.appTag = appTag;
        this.ringBytes = ringBytes;
        this.segments = segments;
        this.segmentBytes = segmentBytes;
        this.minSegmentBytes = minSegmentBytes;
        this.maxSegmentAgeMs = maxSegmentAgeMs;
        this.retentionDays = retentionDays;
        this.bufferBytes = bufferBytes;
        this.flushIdleMs = flushIdleMs;
        this.queueCapacity = queueCapacity;
        this.rollupIntervalMs = rollupIntervalMs;
        this.burst = burst;
        this.dripIntervalMs = dripIntervalMs;
        this.bucketRefillAfterQuietMs = bucketRefillAfterQuietMs;
        // An active segment needs at least one archived companion, so segments = 1 throws.
        if (segments < 2) {
            throw new IllegalArgumentException("need at least an active plus one archived segment");
        }
        // segments * segmentBytes is computed as a long because segmentBytes is long, so it cannot
        // overflow int. With the defaults, 8 x 1,048,576 = 8,388,608, which equals ringBytes
        // exactly and leaves no slack. Raising segments or segmentBytes alone therefore makes this
        // throw.
        if (ringBytes < segments * segmentBytes) {
            throw new IllegalArgumentException(("ringBytes (" + ringBytes + ") cannot hold " + segments + " x " + segmentBytes).toString());
        }
        // 0x5b is 91, so the accepted range is 7 to 90 inclusive. The default of 30 passes, while
        // 6 or 91 throws; nothing is clamped here.
        if (7 > retentionDays || retentionDays >= 0x5b) {
            throw new IllegalArgumentException("retentionDays must be clamped before construction - use withRetentionDays()");
        }
    }

    /**
     * Defaults constructor. Each set bit in defaultsMask replaces the passed argument with a
     * default, from bit 2 (value 4) for ringBytes up to bit 14 (16384) for
     * bucketRefillAfterQuietMs; dir and appTag have no default bit. The defaults are a ring of
     * 8,388,608 bytes, 8 segments of 1,048,576 bytes, a 262,144-byte minimum, an age of 86,400,000
     * ms, 30 days, a 65,536-byte buffer, 60,000 ms flush, a queue of 4,096, 60,000 ms rollup,
     * burst 10, 60,000 ms drip and 300,000 ms refill.
     */
    public /* synthetic */ LogConfig(File dir, char appTag, long ringBytes, int segments, long segmentBytes, long minSegmentBytes, long maxSegmentAgeMs, int retentionDays, int bufferBytes, long flushIdleMs, int queueCapacity, long rollupIntervalMs, int burst, long dripIntervalMs, long bucketRefillAfterQuietMs, int defaultsMask, DefaultConstructorMarker marker) {
        this(dir, appTag, (defaultsMask & 4) != 0 ? 0x800000L : ringBytes, (defaultsMask & 8) != 0 ? 8 : segments, (defaultsMask & 16) != 0 ? 0x100000L : segmentBytes, (defaultsMask & 32) != 0 ? 0x40000L : minSegmentBytes, (defaultsMask & 64) != 0 ? 0x5265c00L : maxSegmentAgeMs, (defaultsMask & 128) != 0 ? 30 : retentionDays, (defaultsMask & 256) != 0 ? 0x10000 : bufferBytes, (defaultsMask & 512) != 0 ? 60000L : flushIdleMs, (defaultsMask & 1024) != 0 ? 4096 : queueCapacity, (defaultsMask & 2048) != 0 ? 60000L : rollupIntervalMs, (defaultsMask & 4096) != 0 ? 10 : burst, (defaultsMask & 8192) != 0 ? 60000L : dripIntervalMs, (defaultsMask & 16384) != 0 ? 0x493e0L : bucketRefillAfterQuietMs);
    }

    /**
     * Static shortcut to COMPANION.create for Java callers.
     */
    public static final LogConfig forDir(File file) {
        return COMPANION.create(file);
    }

    public final char getAppTag() {
        return this.appTag;
    }

    public final long getBucketRefillAfterQuietMs() {
        return this.bucketRefillAfterQuietMs;
    }

    public final int getBufferBytes() {
        return this.bufferBytes;
    }

    public final int getBurst() {
        return this.burst;
    }

    public final File getDir() {
        return this.dir;
    }

    /**
     * Compares all fifteen fields; dir uses File.equals, which compares path names, not file
     * contents.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LogConfig)) {
            return false;
        }
        LogConfig logConfig = (LogConfig) other;
        return Intrinsics.areEqual(this.dir, logConfig.dir) && this.appTag == logConfig.appTag && this.ringBytes == logConfig.ringBytes && this.segments == logConfig.segments && this.segmentBytes == logConfig.segmentBytes && this.minSegmentBytes == logConfig.minSegmentBytes && this.maxSegmentAgeMs == logConfig.maxSegmentAgeMs && this.retentionDays == logConfig.retentionDays && this.bufferBytes == logConfig.bufferBytes && this.flushIdleMs == logConfig.flushIdleMs && this.queueCapacity == logConfig.queueCapacity && this.rollupIntervalMs == logConfig.rollupIntervalMs && this.burst == logConfig.burst && this.dripIntervalMs == logConfig.dripIntervalMs && this.bucketRefillAfterQuietMs == logConfig.bucketRefillAfterQuietMs;
    }

    public final long getDripIntervalMs() {
        return this.dripIntervalMs;
    }

    public final long getFlushIdleMs() {
        return this.flushIdleMs;
    }

    public final long getMaxSegmentAgeMs() {
        return this.maxSegmentAgeMs;
    }

    /**
     * Folds every field with the multiplier 31, longs via Long.hashCode, so configs that are equal
     * also hash equally.
     */
    @Override
    public int hashCode() {
        return (((((((((((((((((((((((((((this.dir.hashCode() * 31) + this.appTag) * 31) + Long.hashCode(this.ringBytes)) * 31) + this.segments) * 31) + Long.hashCode(this.segmentBytes)) * 31) + Long.hashCode(this.minSegmentBytes)) * 31) + Long.hashCode(this.maxSegmentAgeMs)) * 31) + this.retentionDays) * 31) + this.bufferBytes) * 31) + Long.hashCode(this.flushIdleMs)) * 31) + this.queueCapacity) * 31) + Long.hashCode(this.rollupIntervalMs)) * 31) + this.burst) * 31) + Long.hashCode(this.dripIntervalMs)) * 31) + Long.hashCode(this.bucketRefillAfterQuietMs);
    }

    public final long getMinSegmentBytes() {
        return this.minSegmentBytes;
    }

    public final int getQueueCapacity() {
        return this.queueCapacity;
    }

    public final int getRetentionDays() {
        return this.retentionDays;
    }

    /**
     * Converts days to milliseconds in long arithmetic because of 24L. Thirty days gives
     * 2,592,000,000 ms, which would overflow an int.
     */
    public final long retentionMs() {
        return ((this.retentionDays * 24L) * 60) * 60 * 1000;
    }

    public final long getRingBytes() {
        return this.ringBytes;
    }

    public final long getSegmentBytes() {
        return this.segmentBytes;
    }

    public final int getSegments() {
        return this.segments;
    }

    @Override
    public String toString() {
        return "LogConfig(dir=" + this.dir + ", appTag=" + this.appTag + ", ringBytes=" + this.ringBytes + ", segments=" + this.segments + ", segmentBytes=" + this.segmentBytes + ", minSegmentBytes=" + this.minSegmentBytes + ", maxSegmentAgeMs=" + this.maxSegmentAgeMs + ", retentionDays=" + this.retentionDays + ", bufferBytes=" + this.bufferBytes + ", flushIdleMs=" + this.flushIdleMs + ", queueCapacity=" + this.queueCapacity + ", rollupIntervalMs=" + this.rollupIntervalMs + ", burst=" + this.burst + ", dripIntervalMs=" + this.dripIntervalMs + ", bucketRefillAfterQuietMs=" + this.bucketRefillAfterQuietMs + ')';
    }

    public static final class LogConfigCompanion {
        public LogConfigCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds a config under filesDir/logs with tag 'P'. Mask 32764 sets bits 2 through 14 (4 +
         * 8 + ... + 16384), so every value after appTag comes from the defaults and the zeros
         * passed here are ignored.
         */
        public final LogConfig create(File filesDir) {
            Intrinsics.checkNotNullParameter(filesDir, "filesDir");
            return new LogConfig(new File(filesDir, "logs"), 'P', 0L, 0, 0L, 0L, 0L, 0, 0, 0L, 0, 0L, 0, 0L, 0L, 32764, (DefaultConstructorMarker) null);
        }

        private LogConfigCompanion() {
        }
    }
}
