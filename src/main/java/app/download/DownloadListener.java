package app.download;

/**
 * Told about one file download: start (after the network and space checks), progress, error
 * message and completion (file saved).
 */
public interface DownloadListener {
    default void onStart() {
    }

    void onProgress(float progress, long bytesLoaded, long bytesTotal);

    default void onError(String error) {
    }

    default void onComplete() {
    }
}
