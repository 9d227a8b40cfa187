/*
 * Downloads every asset of one playlist and then its background audio inside a single Single,
 * emitting TRUE after both steps have run. needsDownload asks the base class whether any file in
 * the playlist's file-using list is missing from the cache.
 */
package app.playback2;

import app.download.AssetTask;
import app.download.DeviceDownloadFile;
import app.download.TaskFactory;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.Options;
import com.melrizo.player.vo.Playlists;

import java.util.List;

/**
 * Loads assets for a playlist (both regular assets and background audio).
 */
public class PlaylistSlideLoader extends SlideLoadTask<Boolean> {

    private final Playlists playlists;
    private final TaskFactory assetLoader;

    public PlaylistSlideLoader(Playlists playlists) {
        this.playlists = playlists;
        this.assetLoader = new TaskFactory(false);
    }

    @Override
    protected boolean needsDownload() {
        return hasMissingFiles(playlists.getFileUsingList());
    }

    @Override
    protected Single<Boolean> buildLoadObservable() {
        return Single.create(emitter -> loadAll(emitter));
    }

    private void loadAll(SingleEmitter emitter) {
        // 1. Load all assets in playlist
        loadAssets(emitter);

        // 2. Load background audio if present
        loadBackgroundAudio(emitter);

        // Both steps run synchronously first; success is emitted only if the subscriber has not
        // disposed in the meantime.
        if (!emitter.isDisposed()) emitter.onSuccess(Boolean.TRUE);
    }

    private void loadAssets(SingleEmitter emitter) {
        List<Assets> assetsList = playlists.assets;
        if (assetsList == null) return;
        int size = assetsList.size();
        for (int i = 0; i < size; i++) {
            Assets assets = assetsList.get(i);
            AssetTask task = assetLoader.createTask(assets, emitter, null);
            // A null task from the factory is skipped, and each remaining task runs in turn on the
            // calling thread.
            if (task != null) task.run();
        }
    }

    private void loadBackgroundAudio(SingleEmitter emitter) {
        Options options = playlists.options;
        // Audio is fetched only when options exist and isBgMp3 is true, with the bucket used as
        // the key.
        if (options == null || !options.isBgMp3()) return;
        new DeviceDownloadFile.DeviceDownloadFileBuilder(options.backgroundAudioAWSS3ID, emitter)
                .setKey(options.bucket).build().run();
    }
}
