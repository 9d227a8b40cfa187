package dashboard;

/**
 * When a web page that shows later in the slideshow is loaded ahead of time.
 */
public final class PositionUtils {
    private PositionUtils() {}

    /**
     * How long before its turn a page is loaded: its update interval for a dashboard, none for
     * other pages or when the slide's turn is unknown.
     */
    public static long getUpdateInterval(boolean dashboard, long updateIntervalMs, long parentPosition) {
        if (!dashboard || parentPosition <= 0) return 0;
        return Math.max(0, updateIntervalMs);
    }

    /** The wait before loading: the time to the slide's turn less the lead time, at least 0. */
    public static long getDelay(long parentPosition, long updateInterval) {
        return Math.max(0, parentPosition - updateInterval);
    }
}
