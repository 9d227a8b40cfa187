package app.network;

/**
 * Hears about the sync-time manager: its state or host list changed, or the local network did.
 */
public interface NetworkListener {
    void onStateChanged(int state, int hostCount);

    void onNetworkChanged();
}
