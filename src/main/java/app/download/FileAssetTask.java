/*
 * Downloads a plain file asset. For screen-capture assets it first removes every document page
 * past the first two from the settings repository. It then fetches the kiosk icon and the main
 * asset, returning only the main asset's result.
 */
package app.download;

import com.melrizo.player.App;
import com.melrizo.player.vo.AppType;
import com.melrizo.player.vo.Assets;

import io.reactivex.SingleEmitter;

public class FileAssetTask extends AssetTask {

    public FileAssetTask(Assets assets, SingleEmitter canceller, boolean useCache, LoadListener listener) {
        super(canceller, useCache, listener, assets);
    }

    /**
     * Walks from the last index down to 2, so indexes 0 and 1 are kept. For example, five pages
     * remove entries 4, 3 and 2. The list itself is left unchanged.
     */
    private void trimDocPages() {
        if (assets.docPages != null && assets.docPages.size() > 2) {
            for (int i = assets.docPages.size() - 1; i >= 2; i--) {
                String doc = assets.docPages.get(i);
                App.getInstance().settingsRepository.removeAsset(doc);
            }
        }
    }

    @Override
    public DownloadResult run() {
        if (AppType.SCREEN_CAPTURE.getName().equals(assets.mAppType)) {
            trimDocPages();
        }
        downloadKioskIcon();
        return downloadAsset();
    }
}
