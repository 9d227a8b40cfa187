package playback;

/**
 * One interval during which an asset was on screen: start and end are wall-clock milliseconds,
 * duration is the asset's scheduled length.
 */
public class PlaybackRecord {
    public final String assetId;
    public final long startTime;
    public final long endTime;
    public final long duration;

    public PlaybackRecord(String assetId, long startTime, long endTime, long duration) {
        this.assetId = assetId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }

    /**
     * A record needs an asset id and an interval that ends after it starts.
     */
    public boolean isValid() {
        return assetId != null && !assetId.isEmpty() && startTime > 0 && endTime > startTime;
    }
}
