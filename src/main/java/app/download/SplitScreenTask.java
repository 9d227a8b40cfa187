package app.download;

import io.reactivex.SingleEmitter;

import com.melrizo.player.vo.Assets;

/**
 * Task for split-screen assets: the kiosk icon first, then the asset's layout file, from which the
 * zones are read. The zones' own content is loaded by the zones when they play.
 */
public class SplitScreenTask extends AssetTask {

    public SplitScreenTask(Assets assets, SingleEmitter canceller, boolean useCache, LoadListener listener) {
        super(canceller, useCache, listener, assets);
    }

    @Override
    public DownloadResult run() {
        downloadKioskIcon();
        return downloadAsset();
    }
}
