/*
 * Base class for file assets. build downloads the asset with a file task and passes the result to
 * the subclass's buildSlide, which only shapes the slide data.
 */
package app.slide2;

import io.reactivex.SingleEmitter;

import app.download.DownloadResult;
import app.download.FileAssetTask;
import app.download.LoadListener;

import com.melrizo.player.view.slide.data.FileSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

public abstract class FileSlideBuilder extends SlideBuilder {
    protected final SingleEmitter captions;
    protected final LoadListener loader;

    protected FileSlideBuilder(DisplayData displayData, Assets assets, SingleEmitter captions, LoadListener loader) {
        super(displayData, assets);
        this.captions = captions;
        this.loader = loader;
    }

    @Override
    public FileSlideData build() {
        FileAssetTask fileAssetTask = new FileAssetTask(assets, captions, true, loader);
        DownloadResult downloadResult = fileAssetTask.run();
        // buildSlide sees only the returned result, so subclasses never start a download
        // themselves.
        return buildSlide(downloadResult);
    }

    protected abstract FileSlideData buildSlide(DownloadResult downloadResult);
}
