package telemetry;

/**
 * Playback health counters and the state of the video now playing, kept in memory for the
 * device's status reports.
 */
public final class Telemetry {
    private static final Telemetry INSTANCE = new Telemetry();

    private final Stats stats = new Stats();
    private Playback playback;

    /** Counts since start: blank videos, start and playback failures, last startup and play times. */
    public static final class Stats {
        public int blankVideos;
        public int startFailures;
        public int playbackFailures;
        public long lastStartupMs = -1;
        public long lastPlayMs = -1;

        public synchronized void countBlankVideo() {
            blankVideos++;
        }

        public synchronized void countStartFailure() {
            startFailures++;
        }

        public synchronized void countPlaybackFailure() {
            playbackFailures++;
        }

        public synchronized void recordStartupTime(long ms) {
            lastStartupMs = ms;
        }

        public synchronized void recordPlayTime(long ms) {
            lastPlayMs = ms;
        }
    }

    /** The media now playing and where it is. */
    public static final class Playback {
        public final String assetId;
        public final String kind;
        public final long positionMs;
        public final boolean playing;
        public final boolean rendering;

        Playback(String assetId, String kind, long positionMs, boolean playing, boolean rendering) {
            this.assetId = assetId;
            this.kind = kind;
            this.positionMs = positionMs;
            this.playing = playing;
            this.rendering = rendering;
        }
    }

    private Telemetry() {}

    public static Telemetry getInstance() {
        return INSTANCE;
    }

    public Stats getStats() {
        return stats;
    }

    public synchronized void updatePlayback(String assetId, String kind, long positionMs, boolean playing, boolean rendering) {
        playback = new Playback(assetId, kind, positionMs, playing, rendering);
    }

    public synchronized void clearPlayback() {
        playback = null;
    }
}
