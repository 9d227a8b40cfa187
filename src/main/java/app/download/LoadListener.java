package app.download;

/**
 * Told about the download of one asset's files.
 */
public interface LoadListener {
    void onProgress(float progress, long bytesLoaded, long bytesTotal);

    void onComplete();

    void onCancel();
}
