/*
 * Downloads a single asset by id from the given bucket and emits the DownloadResult; needsDownload
 * is true only when the cache holds no file for that asset id.
 */
package app.playback2;

import app.download.DeviceDownloadFile;
import app.download.DownloadResult;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;

/**
 * Handles loading a single remote asset.
 */
public class RemoteSlideLoader extends SlideLoadTask<DownloadResult> {

    private final String assetId;
    private final String bucket;

    public RemoteSlideLoader(String assetId, String bucket) {
        this.assetId = assetId;
        this.bucket = bucket;
    }

    @Override
    protected boolean needsDownload() {
        return cache.findAssetFile(assetId) == null;
    }

    @Override
    protected Single<DownloadResult> buildLoadObservable() {
        return Single.create(emitter -> loadAsset(emitter));
    }

    private void loadAsset(SingleEmitter emitter) {
        DeviceDownloadFile downloader = new DeviceDownloadFile.DeviceDownloadFileBuilder(assetId, emitter)
                .setKey(bucket)
                .build();
        DownloadResult result = downloader.run();
        // The result is dropped if the subscriber disposed during the download.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(result);
        }
    }
}
