package app.download;

/**
 * Told about the download of one asset's files: start, progress, completion, cancel.
 */
public interface LoadListener {
    default void onStart() {
    }

    void onProgress(float progress, long bytesLoaded, long bytesTotal);

    void onComplete();

    void onCancel();
}
