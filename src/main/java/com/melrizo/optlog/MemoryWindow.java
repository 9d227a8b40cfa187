/*
 * Collects periodic memory readings into fixed-length time windows and turns each finished window
 * into an immutable summary. A caller feeds Sample values through addSample, counts trim events
 * with addTrim, polls isDue with the current time and calls roll once the window has elapsed.
 * Available memory is kept as min, max and mean across the window, while PSS, Dalvik, native and
 * graphics figures keep only the latest sample. roll also compares PSS and graphics against the
 * previous window's closing values, then resets the counters so the next window starts at the roll
 * time.
 */
package com.melrizo.optlog;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/** Accumulates memory samples over a rolling window and produces a rolled-up
 * summary when the window elapses. */
public final class MemoryWindow {
    public static final Companion Companion = new Companion(null);
    /**
     * Running total of availMb over the window; roll divides it by sampleCount to get the mean.
     */
    private long availSum;
    /**
     * The extremes start at sentinel values so the first sample replaces both; roll reports 0 for
     * any extreme still at its sentinel.
     */
    private long maxAvail;
    private long minAvail;
    /**
     * pss, gfx, dalvik and nativeMb are overwritten by each sample, so a summary shows the last
     * reading rather than an aggregate.
     */
    private long pss;
    /**
     * PSS as of the last roll, or -1 before the first roll; a negative value makes roll report no
     * delta.
     */
    private long prevPssMb;
    private long gfx;
    private long prevGfxMb;

    /**
     * Sets the window length and primes the extremes and previous-window markers to their sentinel
     * values.
     */
    public MemoryWindow(long maxHeapMb) {
        this.maxHeapMb = maxHeapMb;
        this.minAvail = Long.MAX_VALUE;
        this.maxAvail = Long.MIN_VALUE;
        this.prevPssMb = -1L;
        this.prevGfxMb = -1L;
    }

    /**
     * When bit 1 of defaultsMask is set, maxHeapMb is ignored and 21600000 ms is used, which roll
     * reports as a windowHours of 6 (21600000 / 3600000).
     */
    public /* synthetic */ MemoryWindow(long maxHeapMb, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
        this((defaultsMask & 1) != 0 ? 21600000L : maxHeapMb);
    }

    /**
     * Only the first call after construction fixes the window start at nowMs; after a roll the
     * start is already set, so later samples never move it. Each sample updates the count,
     * extremes and sum, and replaces the point values.
     */
    public final void addSample(Sample sample, long nowMs) {
        if (!started) {
            windowStartMs = nowMs;
            started = true;
        }
        sampleCount++;
        if (sample.getAvailMb() < minAvail) {
            minAvail = sample.getAvailMb();
        }
        if (sample.getAvailMb() > maxAvail) {
            maxAvail = sample.getAvailMb();
        }
        availSum += sample.getAvailMb();
        pss = sample.getPssMb();
        gfx = sample.getGfxMb();
        dalvik = sample.getDalvikMb();
        nativeMb = sample.getNativeMb();
    }

    /**
     * Due only once at least one sample has arrived and the elapsed time reaches the window
     * length; with the default 21600000 ms, a window started at 1000 is due at nowMs 21601000 or
     * later. An empty window never becomes due, however long it runs.
     */
    public final boolean isDue(long nowMs) {
        return sampleCount > 0 && started && nowMs - windowStartMs >= maxHeapMb;
    }

    /**
     * Trim counts belong to the current window and are cleared by roll; they do not start the
     * window clock.
     */
    public final void addTrim() {
        trims++;
    }

    /**
     * Works even when isDue is false; an empty window yields samples 0, mean 0 and zero extremes,
     * while the point values carry over from the last sample seen.
     */
    public final RolledSummary roll(long nowMs, long uptimeMs) {
        // Integer division truncates: samples of 100, 150 and 151 give a sum of 401 and a mean of
        // 133.
        long availMean = sampleCount > 0 ? availSum / sampleCount : 0L;
        long prevPss = prevPssMb;
        // The first roll has no baseline and returns null deltas; later rolls subtract, so a
        // previous PSS of 300 and a current one of 340 give 40.
        Long pssDeltaMb = prevPss >= 0 ? Long.valueOf(pss - prevPss) : null;
        long prevGfx = prevGfxMb;
        Long dGfx = prevGfx >= 0 ? Long.valueOf(gfx - prevGfx) : null;
        // Window length and uptime are converted from ms to whole hours by truncation, so an
        // uptime of 5400000 ms reports 1.
        RolledSummary rolledSummary = new RolledSummary(maxHeapMb / 3600000L, sampleCount, minAvail == Long.MAX_VALUE ? 0L : minAvail, maxAvail == Long.MIN_VALUE ? 0L : maxAvail, availMean, pss, dalvik, nativeMb, gfx, pssDeltaMb, dGfx, trims, uptimeMs / 3600000L);
        // Stored before the reset so the next roll measures change from this window's closing
        // values.
        prevPssMb = pss;
        prevGfxMb = gfx;
        // Only the aggregates and trims reset; point values are kept, and started stays true so
        // the next window begins at nowMs rather than at the next sample.
        sampleCount = 0;
        minAvail = Long.MAX_VALUE;
        maxAvail = Long.MIN_VALUE;
        availSum = 0L;
        trims = 0;
        windowStartMs = nowMs;
        started = true;
        return rolledSummary;
    }

    /**
     * started and windowStartMs together record whether and when the current window began;
     * sampleCount gates isDue.
     */
    private boolean started;
    private long windowStartMs;
    private int sampleCount;
    // length of the window in milliseconds
    private final long maxHeapMb;
    private int trims;
    private long dalvik;
    private long nativeMb;

    /**
     * Immutable snapshot produced by roll; the memory fields use the same units as the Sample
     * values, while windowHours and upHours are whole hours. dPss and dGfx are null for the first
     * window.
     */
    public static final class RolledSummary {
        private final long windowHours;
        private final int samples;
        private final long availMin;
        private final long availMax;
        private final long availMean;
        private final long pss;
        private final long dalvik;
        private final long nativeMb;
        private final long gfx;
        private final Long dPss;
        private final Long dGfx;
        private final int trims;
        private final long upHours;

        public RolledSummary(long windowHours, int samples, long availMin, long availMax, long availMean, long pss, long dalvik, long nativeMb, long gfx, Long dPss, Long dGfx, int trims, long upHours) {
            this.windowHours = windowHours;
            this.samples = samples;
            this.availMin = availMin;
            this.availMax = availMax;
            this.availMean = availMean;
            this.pss = pss;
            this.dalvik = dalvik;
            this.nativeMb = nativeMb;
            this.gfx = gfx;
            this.dPss = dPss;
            this.dGfx = dGfx;
            this.trims = trims;
            this.upHours = upHours;
        }

        public final long getWindowHours() {
            return this.windowHours;
        }

        public final int getSamples() {
            return this.samples;
        }

        public final long getAvailMin() {
            return this.availMin;
        }

        public final long getAvailMax() {
            return this.availMax;
        }

        public final long getAvailMean() {
            return this.availMean;
        }

        public final long getPss() {
            return this.pss;
        }

        public final long getDalvik() {
            return this.dalvik;
        }

        public final long getNativeMb() {
            return this.nativeMb;
        }

        public final long getGfx() {
            return this.gfx;
        }

        public final Long getDPss() {
            return this.dPss;
        }

        public final Long getDGfx() {
            return this.dGfx;
        }

        public final int getTrims() {
            return this.trims;
        }

        public final long getUpHours() {
            return this.upHours;
        }

        /**
         * Compares every field; the nullable deltas are compared by value, with two nulls counted
         * as equal.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof RolledSummary)) {
                return false;
            }
            RolledSummary rolledSummary = (RolledSummary) obj;
            if (this.windowHours != rolledSummary.windowHours) {
                return false;
            }
            if (this.samples != rolledSummary.samples) {
                return false;
            }
            if (this.availMin != rolledSummary.availMin) {
                return false;
            }
            if (this.availMax != rolledSummary.availMax) {
                return false;
            }
            if (this.availMean != rolledSummary.availMean) {
                return false;
            }
            if (this.pss != rolledSummary.pss) {
                return false;
            }
            if (this.dalvik != rolledSummary.dalvik) {
                return false;
            }
            if (this.nativeMb != rolledSummary.nativeMb) {
                return false;
            }
            if (this.gfx != rolledSummary.gfx) {
                return false;
            }
            if (!Intrinsics.areEqual(this.dPss, rolledSummary.dPss)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.dGfx, rolledSummary.dGfx)) {
                return false;
            }
            if (this.trims != rolledSummary.trims) {
                return false;
            }
            return this.upHours == rolledSummary.upHours;
        }

        public int hashCode() {
            int windowHoursHash = Long.hashCode(this.windowHours);
            int availMinHash = Long.hashCode(this.availMin);
            int availMaxHash = Long.hashCode(this.availMax);
            int availMeanHash = Long.hashCode(this.availMean);
            int pssHash = Long.hashCode(this.pss);
            int dalvikHash = Long.hashCode(this.dalvik);
            int nativeHash = Long.hashCode(this.nativeMb);
            int gfxHash = Long.hashCode(this.gfx);
            Long dPss = this.dPss;
            int dPssHash = dPss == null ? 0 : dPss.hashCode();
            Long dGfx = this.dGfx;
            // Combines the fields in declaration order with the multiply-by-31 scheme, treating
            // null deltas as 0, so equal summaries hash equally.
            return Long.hashCode(this.upHours) + (((((((((((((((((((((((windowHoursHash * 31) + this.samples) * 31) + availMinHash) * 31) + availMaxHash) * 31) + availMeanHash) * 31) + pssHash) * 31) + dalvikHash) * 31) + nativeHash) * 31) + gfxHash) * 31) + dPssHash) * 31) + (dGfx != null ? dGfx.hashCode() : 0)) * 31) + this.trims) * 31);
        }

        public String toString() {
            long windowHours = this.windowHours;
            int samples = this.samples;
            long availMin = this.availMin;
            long availMax = this.availMax;
            long availMean = this.availMean;
            long pss = this.pss;
            long dalvik = this.dalvik;
            long nativeMb = this.nativeMb;
            long gfx = this.gfx;
            Long dPss = this.dPss;
            Long dGfx = this.dGfx;
            int trims = this.trims;
            long upHours = this.upHours;
            // Some labels are shortened (windowH, native, upH), and null deltas print as the word
            // null.
            StringBuilder sb = new StringBuilder("Rolled(windowH=");
            sb.append(windowHours);
            sb.append(", samples=");
            sb.append(samples);
            sb.append(", availMin=");
            sb.append(availMin);
            sb.append(", availMax=");
            sb.append(availMax);
            sb.append(", availMean=");
            sb.append(availMean);
            sb.append(", pss=");
            sb.append(pss);
            sb.append(", dalvik=");
            sb.append(dalvik);
            sb.append(", native=");
            sb.append(nativeMb);
            sb.append(", gfx=");
            sb.append(gfx);
            sb.append(", dPss=");
            sb.append(dPss);
            sb.append(", dGfx=");
            sb.append(dGfx);
            sb.append(", trims=");
            sb.append(trims);
            sb.append(", upH=");
            sb.append(upHours);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Value holder for one reading; addSample aggregates availMb and copies the other four fields
     * as the latest values.
     */
    public static final class Sample {
        private final long availMb;
        private final long pssMb;
        private final long dalvikMb;
        private final long nativeMb;
        private final long gfxMb;

        public Sample(long availMb, long pssMb, long dalvikMb, long nativeMb, long gfxMb) {
            this.availMb = availMb;
            this.pssMb = pssMb;
            this.dalvikMb = dalvikMb;
            this.nativeMb = nativeMb;
            this.gfxMb = gfxMb;
        }

        public final long getAvailMb() {
            return this.availMb;
        }

        public final long getPssMb() {
            return this.pssMb;
        }

        public final long getDalvikMb() {
            return this.dalvikMb;
        }

        public final long getNativeMb() {
            return this.nativeMb;
        }

        public final long getGfxMb() {
            return this.gfxMb;
        }

        /**
         * Field-by-field value equality over all five readings.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Sample)) {
                return false;
            }
            Sample sample = (Sample) obj;
            if (this.availMb != sample.availMb) {
                return false;
            }
            if (this.pssMb != sample.pssMb) {
                return false;
            }
            if (this.dalvikMb != sample.dalvikMb) {
                return false;
            }
            if (this.nativeMb != sample.nativeMb) {
                return false;
            }
            return this.gfxMb == sample.gfxMb;
        }

        public int hashCode() {
            // Folds the five fields in declaration order with the multiply-by-31 scheme,
            // consistent with equals.
            return (((Long.hashCode(this.availMb) * 31 + Long.hashCode(this.pssMb)) * 31 + Long.hashCode(this.dalvikMb)) * 31 + Long.hashCode(this.nativeMb)) * 31 + Long.hashCode(this.gfxMb);
        }

        public String toString() {
            long availMb = this.availMb;
            long pssMb = this.pssMb;
            long dalvikMb = this.dalvikMb;
            long nativeMb = this.nativeMb;
            return "Sample(availMb=" + availMb + ", pssMb=" + pssMb + ", dalvikMb=" + dalvikMb + ", nativeMb=" + nativeMb + ", gfxMb=" + this.gfxMb + ")";
        }
    }

    /**
     * Has no members beyond its constructors and is reached only through the static Companion
     * field.
     */
    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
