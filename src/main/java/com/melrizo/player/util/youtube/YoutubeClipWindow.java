package com.melrizo.player.util.youtube;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * YouTube start/end clipping embedded in a YT asset URL — {@code &t=120}
 * (start offset) and {@code &end=300} (end), both in seconds.
 *
 * Parse plausibility: a value at or past the total duration is treated as
 * absent — start falls back to 0, end to "no end".
 */
public final class YoutubeClipWindow implements Serializable {

    /** No embedded clip — plays the track whole. */
    public static final YoutubeClipWindow UNCLIPPED = new YoutubeClipWindow(0, -1, 0);

    /** Clip start, ms of source time (0 = from the beginning). */
    public final long startMs;

    /** Clip end, ms of source time (-1 = no end). */
    public final long endMs;

    /** Full track duration, ms (0 when unknown). */
    public final long totalMs;

    private YoutubeClipWindow(long startMs, long endMs, long totalMs) {
        this.startMs = startMs;
        this.endMs   = endMs;
        this.totalMs = totalMs;
    }

    /**
     * Parse the clip params out of a YT asset URL. [totalMs] is the track
     * duration used to reject implausible offsets. A null or empty url, a
     * non-positive [totalMs], or a url without usable clip params parses to
     * [UNCLIPPED].
     */
    public static YoutubeClipWindow parse(String url, long totalMs) {
        // totalMs must be positive because every offset is checked against it.
        if (url == null || url.isEmpty() || totalMs <= 0) return UNCLIPPED;
        long start = findMillis(startPattern, url);
        // With a 200 s track, t=250 gives start 0.
        if (start < 0 || start >= totalMs) start = 0;
        long end = findMillis(endPattern, url);
        // Checked against the already corrected start: t=60&end=30 drops the end.
        if (end <= start || end >= totalMs) end = -1; // beyond the end IS no-end
        if (start == 0 && end < 0) return UNCLIPPED;
        return new YoutubeClipWindow(start, end, totalMs);
    }

    /**
     * At most 9 digits so the value times 1000 fits a long. The value must end at & or at the end
     * of the string, so "t=90s" or a 10-digit value does not match. Only the first match counts.
     */
    private static final Pattern startPattern = Pattern.compile("[?&]t=(\\d{1,9})(?:&|$)");
    private static final Pattern endPattern   = Pattern.compile("[?&]end=(\\d{1,9})(?:&|$)");

    private static long findMillis(Pattern p, String url) {
        Matcher m = p.matcher(url);
        return m.find() ? Long.parseLong(m.group(1)) * 1000L : -1;
    }

    /**
     * Use this rather than comparing with UNCLIPPED; a deserialized copy is a different instance.
     */
    public boolean isClipped() { return startMs > 0 || endMs >= 0; }

    /** The effective playable duration (ms); falls back to [fallbackMs] when
     *  the duration is unknown or the computed length is not positive. */
    public long effectiveDuration(long fallbackMs) {
        // start 30 s, no end, total 200 s gives 170,000 ms.
        long stop = endMs >= 0 ? endMs : (totalMs > 0 ? totalMs : fallbackMs);
        long len  = stop - startMs;
        return len > 0 ? len : fallbackMs;
    }

    @Override
    public String toString() {
        return "YoutubeClipWindow[" + startMs + ".." + (endMs < 0 ? "end" : endMs) + "]";
    }
}
