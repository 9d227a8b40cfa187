/*
 * Base class for asset download tasks. Subclasses supply run. The shared helpers build a
 * DeviceDownloadFile with the common canceller and cache flag, and register this task as its
 * listener. Progress and completion are therefore forwarded to the optional LoadListener, while
 * errors go only to DownloadHelper.log and never reach that listener.
 */
package app.download;

import android.text.TextUtils;

import io.reactivex.SingleEmitter;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.KioskAsset;

public abstract class AssetTask implements DownloadListener {
    /**
     * Passed to every download this task builds, so disposing it can stop any of them.
     */
    protected final SingleEmitter canceller;
    protected final boolean useCache;
    /**
     * May be null; both forwarding callbacks check for that before calling it.
     */
    protected final LoadListener listener;
    protected final Assets assets;

    protected AssetTask(SingleEmitter canceller, boolean useCache, LoadListener listener, Assets assets) {
        this.canceller = canceller;
        this.useCache = useCache;
        this.listener = listener;
        this.assets = assets;
    }

    public abstract DownloadResult run();

    @Override
    public void onProgress(float progress, long current, long total) {
        if (listener != null) {
            listener.onProgress(progress, current, total);
        }
    }

    @Override
    public void onComplete() {
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public void onError(String error) {
        DownloadHelper.log(this, error);
    }

    /**
     * Runs only when the parent kiosk exists, reports having a kiosk and has a non-empty icon id.
     * The download result is discarded, so a failed icon does not affect what run returns.
     */
    protected void downloadKioskIcon() {
        KioskAsset kiosk = assets.parentKiosk;
        if (kiosk != null && kiosk.isHaveKiosk()) {
            String key = kiosk.getKioskTouchScreenIconId();
            if (!TextUtils.isEmpty(key)) {
                new DeviceDownloadFile.DeviceDownloadFileBuilder(key, canceller)
                        .setKey(kiosk.kioskBucket)
                        .setListener(this)
                        .setUsesFileList(useCache)
                        .build().run();
            }
        }
    }

    protected DownloadResult downloadAsset() {
        return downloadFromBucket(assets.getAwss3Id(), assets.bucket);
    }

    /**
     * The bucket URL is given through setKey, and the key argument identifies the object to fetch.
     */
    protected DownloadResult downloadFromBucket(String key, String bucketUrl) {
        return new DeviceDownloadFile.DeviceDownloadFileBuilder(key, canceller)
                .setKey(bucketUrl)
                .setListener(this)
                .setUsesFileList(useCache)
                .build().run();
    }
}
