/*
 * Chooses the AssetTask for an asset. Split-screen assets are checked first. Otherwise, type
 * "file" gives DocumentAssetDownloader for fileType "document" and FileAssetTask for anything
 * else, both compared case-insensitively. Any other asset gets null, so callers must check the
 * result. The cache flag fixed at construction goes to every task created.
 */
package app.download;

import com.melrizo.player.vo.Assets;

import io.reactivex.SingleEmitter;

public class TaskFactory {
    private final boolean useCache;

    public TaskFactory(boolean useCache) {
        this.useCache = useCache;
    }

    public AssetTask createTask(Assets assets, SingleEmitter canceller, LoadListener listener) {
        AssetTask t = null;
        if (assets.isSplitScreen()) {
            t = new SplitScreenTask(assets, canceller, useCache, listener);
        } else if ("file".equalsIgnoreCase(assets.type)) {
            if ("document".equalsIgnoreCase(assets.fileType)) {
                t = new DocumentAssetDownloader(assets, canceller, useCache, listener);
            } else {
                t = new FileAssetTask(assets, canceller, useCache, listener);
            }
        }
        return t;
    }
}
