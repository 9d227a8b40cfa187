package state;

import slide.pager.SyncPosition;

import java.util.HashMap;
import java.util.Map;

/**
 * Playback positions kept while the player runs: the position inside each asset (for resuming a
 * video) and the slide reached in each playlist (for resume-on-next).
 */
public class UpdateState {
    private final Map<String, Long> assetPositions = new HashMap<>();
    private final Map<String, SyncPosition> playlistResults = new HashMap<>();

    public synchronized void savePosition(String assetId, long position) {
        assetPositions.put(assetId, position);
    }

    public synchronized Long getPosition(String assetId) {
        return assetPositions.get(assetId);
    }

    public synchronized void saveResult(String playlistId, SyncPosition position) {
        playlistResults.put(playlistId, position);
    }

    public synchronized SyncPosition findResult(String playlistId) {
        return playlistResults.get(playlistId);
    }

    public synchronized void reset() {
        assetPositions.clear();
        playlistResults.clear();
    }
}
