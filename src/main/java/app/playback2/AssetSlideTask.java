/*
 * Wraps the download of one asset's files in a Single: needsDownload checks the asset's file list,
 * and on subscription the Single runs a task from TaskFactory and emits its result unless the
 * subscriber has already disposed.
 */
package app.playback2;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;

import app.download.AssetTask;
import app.download.DownloadResult;
import app.download.TaskFactory;

import com.melrizo.player.vo.Assets;

/**
 * Loads the files of a single asset and emits the download result.
 */
public class AssetSlideTask extends SlideLoadTask<DownloadResult> {

    private final Assets assets;
    private final TaskFactory loader;

    public AssetSlideTask(Assets assets, boolean useCache) {
        this.assets = assets;
        loader = new TaskFactory(useCache);
    }

    @Override
    protected boolean needsDownload() {
        return hasMissingFiles(assets.getFileUsingList());
    }

    @Override
    protected Single<DownloadResult> buildLoadObservable() {
        return Single.create(cancelToken -> loadAsset(cancelToken));
    }

    private void loadAsset(SingleEmitter cancelToken) {
        AssetTask t = loader.createTask(assets, cancelToken, null);
        // A null task and a null run result both lead to DownloadResult.empty() below, so
        // subscribers get that instead of null.
        DownloadResult result = t != null ? t.run() : null;
        if (!cancelToken.isDisposed()) {
            cancelToken.onSuccess(result != null ? result : DownloadResult.empty());
        }
    }
}
