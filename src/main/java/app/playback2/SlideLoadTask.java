package app.playback2;

import android.graphics.Point;

import com.melrizo.player.App;
import com.melrizo.player.util.PdfPageRenderer;
import com.melrizo.player.vo.FileUsing;

import scheduler.SchedulerProvider;

import io.reactivex.Single;

import java.io.File;
import java.util.List;

/**
 * Abstract base for async slide load tasks.
 */
public abstract class SlideLoadTask<T> {
    protected final SchedulerProvider settings;
    protected final SlideCacheManager cache;

    protected SlideLoadTask() {
        App app = App.getInstance();
        // settings supplies the io scheduler used by load(). cache resolves files across the
        // active storage dirs.
        this.settings = app.clock;
        this.cache = app.settingsRepository;
    }

    protected abstract boolean needsDownload();

    protected void onPrepare() {}

    protected abstract Single<T> buildLoadObservable();

    /**
     * @return true if a file, relevant for the needed assets, is missing.
     */
    protected boolean hasMissingFiles(List<FileUsing> filesUsing) {
        for (FileUsing file : filesUsing) {
            File f = cache.findFileInDirs(file.fileName);
            if (f == null) return true;
            // A document also needs every page rendered at the current target size. One missing
            // page image reports the file as missing.
            if (file.isDocument) {
                int pages = PdfPageRenderer.getPageCount(f);
                Point size = PdfPageRenderer.getTargetSize();
                for (int p = 0; p < pages; p++) {
                    File cache = PdfPageRenderer.cacheFileFor(f, p, size);
                    if (!cache.exists()) return true;
                }
            }
        }
        return false;
    }

    public Single<T> load() {
        // Only a real download is tracked by PendingCounter and moved to the io scheduler.
        // Otherwise onPrepare is skipped and the observable runs on the subscriber's thread.
        if (needsDownload()) {
            onPrepare();
            return buildLoadObservable()
                    .doOnSubscribe(disposable -> PendingCounter.increment())
                    .doFinally(PendingCounter::decrementAtomic)
                    .subscribeOn(settings.io());
        }
        return buildLoadObservable();
    }
}
