package com.melrizo.player.util.youtube;

import format.FormatSelector;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Device-capability policy for YouTube playback and the pre-play fit test.
 * Devices are banded by memory into {LOW_MEMORY, STANDARD}, each with its own
 * baseline caps; the caps can then be narrowed to the device's real storage.
 */
public final class YoutubePolicy {

    public enum DeviceClass { LOW_MEMORY, STANDARD }

    public final DeviceClass deviceClass;
    /** Resolution ceiling (px). */
    public final int maxHeight;
    /** Frame-rate ceiling. */
    public final int fps;
    /** Whole-playlist fit budget (bytes). */
    public final long cacheBytes;
    /** Single-item cap (bytes). */
    public final long maxItemBytes;
    /** Size ceiling (bytes). */
    public final long ceilingBytes;
    /** Per-item value the fit test uses when an item carries none of its own. */
    public final int defaultBitrate;
    /** Maximum number of items the fit test accepts. */
    public final int maxItems;
    /** Fraction of [cacheBytes] the fit test may commit. */
    public final double budgetFactor;

    private YoutubePolicy(DeviceClass cls, int maxHeight, int fps,
                          long cacheBytes, long maxItemBytes, long ceilingBytes,
                          int defaultBitrate, int maxItems, double budgetFactor) {
        this.deviceClass    = cls;
        this.maxHeight      = maxHeight;
        this.fps            = fps;
        this.cacheBytes     = cacheBytes;
        this.maxItemBytes   = maxItemBytes;
        this.ceilingBytes   = ceilingBytes;
        this.defaultBitrate = defaultBitrate;
        this.maxItems       = maxItems;
        this.budgetFactor   = budgetFactor;
    }

    // ---------------------------------------------------------------------
    // Device → caps
    // ---------------------------------------------------------------------

    /** Classify from a memory size in bytes: above 1536 MiB is STANDARD;
     *  anything else, including an unknown/0 reading, is LOW_MEMORY. */
    public static DeviceClass classify(long maxMemoryBytes) {
        // 1536L << 20 is 1,610,612,736 bytes. Exactly 1536 MiB is still LOW_MEMORY.
        return (maxMemoryBytes > 0 && maxMemoryBytes > (1536L << 20))
                ? DeviceClass.STANDARD : DeviceClass.LOW_MEMORY;
    }

    /** Baseline caps for a class.
     *
     *  LOW_MEMORY: 720p/30, 2 GiB budget, 1.5 GiB item cap, 3 GiB ceiling.
     *  Any other class: STANDARD, 1080p/60, 100 GiB budget, 2 GiB item cap,
     *  5 GiB ceiling. */
    public static YoutubePolicy forClass(DeviceClass cls) {
        if (cls == DeviceClass.LOW_MEMORY) {
            // 2048 << 20 is 2 GiB, 1536 << 20 is 1.5 GiB and 3072 << 20 is 3 GiB. The long suffix
            // keeps the shifts out of int range.
            return new YoutubePolicy(cls, 720, 30, 2048L << 20, 1536L << 20,
                    3072L << 20, 660, 50, 1.0);
        }
        // 2L << 30 needs the long suffix; as an int shift, 2 << 30 overflows.
        return new YoutubePolicy(DeviceClass.STANDARD, 1080, 60, 100L << 30, 2L << 30,
                5L << 30, 14_400, 50, 1.0);
    }

    /** Shortcut: classify then take the baseline caps. */
    public static YoutubePolicy forMemory(long maxMemoryBytes) {
        return forClass(classify(maxMemoryBytes));
    }

    /** Return a copy whose [ceilingBytes] is shrunk to 15 % of the given free
     *  space, floored at 1 GiB; the ceiling only ever shrinks. A non-positive
     *  reading, or no change, returns this instance. */
    public YoutubePolicy withCeiling(long freePartitionBytes) {
        if (freePartitionBytes <= 0) return this;
        // 40 GiB free gives 6 GiB, so a 5 GiB ceiling is kept and this instance is returned. 4 GiB
        // free gives about 614 MiB, floored to 1 GiB.
        long shrunk = Math.max(1024L << 20, (long) (freePartitionBytes * 0.15));
        long ceiling = Math.min(ceilingBytes, shrunk);
        if (ceiling == ceilingBytes) return this;
        return new YoutubePolicy(deviceClass, maxHeight, fps, cacheBytes,
                maxItemBytes, ceiling, defaultBitrate, maxItems, budgetFactor);
    }

    /** Return a copy whose [cacheBytes] is a quarter of [cacheSizeBytes]
     *  (never above the current budget) and whose [maxItemBytes] is lowered
     *  to that budget where it was higher. A non-positive size returns this
     *  instance. */
    public YoutubePolicy withBudget(long cacheSizeBytes) {
        if (cacheSizeBytes <= 0) return this;
        // A 4 GiB cache gives 1 GiB. On LOW_MEMORY that lowers the budget from 2 GiB and the item
        // cap from 1.5 GiB to 1 GiB. Unlike withCeiling, this always returns a new instance.
        long budget   = Math.max(0, Math.min(cacheBytes, (long) (cacheSizeBytes * 0.25)));
        long maxItem  = Math.min(maxItemBytes, budget);
        return new YoutubePolicy(deviceClass, maxHeight, fps, budget,
                maxItem, ceilingBytes, defaultBitrate, maxItems, budgetFactor);
    }

    // ---------------------------------------------------------------------
    // Cap math
    // ---------------------------------------------------------------------

    /** Resolve the playback height from the device ceiling and the two
     *  optional limits (each ignored when not positive). */
    public int resolutionFor(int widgetMaxWidth, int surfaceHeightPx) {
        int height = maxHeight;
        // widgetMaxWidth is compared directly with a height, as it stands.
        if (widgetMaxWidth > 0) height = Math.min(height, widgetMaxWidth);
        if (surfaceHeightPx > 0) height = Math.min(height, surfaceHeightPx);
        return FormatSelector.snapHeight(height);
    }

    /** Scales [base], taken relative to 720p at 30 fps, by the square of the
     *  height ratio and by 1.35 above 30 fps; at least 1. */
    public long estimateBytes(long base) {
        // 1080p at 60 fps scales by 1.5² × 1.35 = 3.0375, so base 1000 gives 3037.
        double scale = maxHeight / 720.0;
        return Math.max(1, (long) (base * (scale * scale) * (fps > 30 ? 1.35 : 1.0)));
    }

    // ---------------------------------------------------------------------
    // Pre-play fit test
    // ---------------------------------------------------------------------

    /** One item for [evaluate]: [key] identifies it; a non-positive
     *  [sizeBytes] falls back to [defaultBitrate]. */
    public static final class CacheItem {
        public final String key;
        public final long sizeBytes;
        public CacheItem(String key, long sizeBytes) {
            this.key = key;
            this.sizeBytes = sizeBytes;
        }
    }

    /** Outcome of [evaluate]: the ordered keys (empty when rejected), whether
     *  the list was rejected, the reason, and the number of counted items. */
    public static final class FitResult {
        public final List<String> items;
        public final boolean rejected;
        public final String reason;
        public final int count;
        FitResult(List<String> items, boolean rejected, String reason, int count) {
            // evaluate always passes a fresh list, so no caller holds a modifiable view.
            this.items = Collections.unmodifiableList(items);
            this.rejected = rejected;
            this.reason = reason;
            this.count = count;
        }
    }

    /**
     * The fit rule. Null entries and entries without a key are ignored; an
     * item's planned size is its [CacheItem#sizeBytes] (or [defaultBitrate]
     * when not positive) times [multiplier]. Checked in this order:
     *  1. any item's planned size > [maxItemBytes]  -> has-uncacheable-member
     *  2. item count > [maxItems]                   -> over-items
     *  3. planned total > cacheBytes*budgetFactor   -> over-bytes
     *  4. otherwise                                 -> fits
     */
    public FitResult evaluate(List<CacheItem> items, long multiplier) {
        List<CacheItem> cacheable = new ArrayList<>();
        if (items != null) {
            for (CacheItem ci : items) {
                // Filtered before counting, so count and the over-items check exclude ignored
                // entries.
                if (ci != null && ci.key != null && !ci.key.isEmpty()) cacheable.add(ci);
            }
        }
        int count = cacheable.size();

        List<String> keys = new ArrayList<>();
        long planned = 0;
        for (CacheItem ci : cacheable) {
            // The fallback is scaled by multiplier too: 660 × 1000 gives 660,000 bytes.
            long sz = (ci.sizeBytes > 0 ? ci.sizeBytes : defaultBitrate) * multiplier;
            // Stops at the first oversized item, so this reason wins even when the list also has
            // too many items or bytes.
            if (sz > maxItemBytes) return new FitResult(new ArrayList<>(), true, "has-uncacheable-member", count);
            keys.add(ci.key);
            planned += sz;
        }

        // Checked only after every item passed the size cap. With 60 small items the result is
        // over-items.
        if (count > maxItems) return new FitResult(new ArrayList<>(), true, "over-items", count);
        // The budget is computed in double and truncated. With factor 1.0 it equals cacheBytes.
        if (planned > (long) (cacheBytes * budgetFactor))
            return new FitResult(new ArrayList<>(), true, "over-bytes", count);
        return new FitResult(keys, false, "fits", count);
    }

    @Override
    public String toString() {
        return "YoutubePolicy{" + deviceClass + " " + maxHeight + "p" + fps
                + " cache=" + (cacheBytes >> 20) + "MB item=" + (maxItemBytes >> 20) + "MB}";
    }
}
