package syncplay;

/**
 * Told by SyncPlayManager when its last sync session has stopped.
 */
public interface SyncPlayListener {
    void onPlaybackIdle();
}
