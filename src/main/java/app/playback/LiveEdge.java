package app.playback;

/**
 * How far a live stream plays behind its live edge. The edge is the window's default position
 * (where the player joins a live stream); a stream more than DRIFT_MS behind it counts as drifted.
 */
public final class LiveEdge {
    static final long DRIFT_MS = 30_000L;

    private LiveEdge() {}

    /** The distance behind the edge in ms, or -1 when the edge is unknown. */
    public static long behindMs(long liveEdgeMs, long positionMs) {
        if (liveEdgeMs < 0) {
            return -1;
        }
        return Math.max(0, liveEdgeMs - positionMs);
    }

    public static boolean isDrifted(long behindMs) {
        return behindMs > DRIFT_MS;
    }
}
