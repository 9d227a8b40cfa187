package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.melrizo.player.App;
import com.melrizo.player.util.PdfPageRenderer;
import com.melrizo.player.vo.Assets;

import io.reactivex.SingleEmitter;
import scheduler.SchedulerProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a document asset and renders its pages to PNG files, or downloads
 * the pre-rendered pages when the asset lists them.
 */
public class DocumentAssetDownloader extends AssetTask {

    public DocumentAssetDownloader(Assets assets, SingleEmitter cancelToken, boolean isFullOrder, LoadListener listener) {
        super(cancelToken, isFullOrder, listener, assets);
    }

    @Override
    public PagedResult run() {
        // A non-empty docPages list means the pages already exist remotely, so each one is fetched
        // and nothing is rendered. A null or empty list falls back to downloading the document
        // itself.
        if (assets.docPages != null && assets.docPages.size() > 0) {
            return downloadDocumentPages(assets.docPages);
        }
        return downloadSingleAsset();
    }

    private final Context context = App.getInstance().getApplicationContext();
    private final SchedulerProvider cache = App.getInstance().clock;

    /**
     * Downloads the document and renders each page to a PNG. The status is 2
     * when every page was written and 3 otherwise; without a downloaded file
     * the download's own status is returned with no pages.
     */
    private PagedResult downloadSingleAsset() {
        DownloadResult result = downloadAsset();

        File file = result.file;
        if (file == null || !file.exists()) {
            return new PagedResult(result.status, null, null);
        }

        RenderResult render = renderPdfPages(file);
        return new PagedResult(render.complete ? 2 : 3, render.files, file);
    }

    /**
     * Result of {@link #renderPdfPages(File)}: the page files and whether
     * every page produced a usable PNG.
     */
    private static class RenderResult {
        final List<File> files;
        final boolean complete;

        RenderResult(List<File> files, boolean complete) {
            this.files = files;
            this.complete = complete;
        }
    }

    /**
     * Renders every page of {@code pdfFile} to its cache file and recycles the
     * in-memory {@link android.graphics.Bitmap}s. Returns a
     * {@link RenderResult} carrying the page files plus a flag indicating
     * whether all pages rendered successfully.
     */
    private RenderResult renderPdfPages(File pdfFile) {
        List<File> imageFiles = new ArrayList<>();
        boolean allPagesRendered = true;
        PdfPageRenderer renderer = null;

        try {
            // The renderer is created inside the try, so a file that cannot be opened counts as an
            // incomplete render and still reaches the close below.
            renderer = new PdfPageRenderer(context, cache, pdfFile.getAbsolutePath());
            int pageCount = renderer.getPageCount();
            Point target = PdfPageRenderer.getTargetSize();
            // Cancelling stops before the next page, and pages already handled stay in the list.
            for (int i = 0; i < pageCount && !canceller.isDisposed(); i++) {
                File cacheFile = PdfPageRenderer.cacheFileFor(pdfFile, i, target);
                String finalPath = cacheFile.getAbsolutePath();
                // A page already on disk for this target size is reused as is, and the listener is
                // not told a render started.
                if (cacheFile.exists()) {
                    imageFiles.add(cacheFile);
                    continue;
                }

                // onStart fires once for each page that actually has to be rendered.
                if (listener != null) {
                    listener.onStart();
                }
                Bitmap bmp = renderer.renderPage(i, target);
                // A page that cannot be drawn keeps its slot, so list positions still match page
                // numbers.
                if (bmp == null) {
                    imageFiles.add(cacheFile);
                    allPagesRendered = false;
                    continue;
                }
                boolean likePng = false;
                // The nanosecond suffix stops concurrent writers of the same page from sharing a
                // temp file. The PNG appears under its final name only through the rename.
                String tempPath = finalPath + "_temp" + System.nanoTime();
                File tempFile = new File(tempPath);
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    File newFile = new File(finalPath);
                    // If another writer put the final file in place first, that file is taken as
                    // the result and this temp copy is dropped in the finally block.
                    if (newFile.exists() || tempFile.renameTo(newFile)) {
                        likePng = true;
                        // Older renders of this page are removed only once the new file is in
                        // place.
                        PdfPageRenderer.deleteOldRenders(pdfFile, i, newFile);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Removes the temp file whenever the rename did not happen, including after a
                    // write error.
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    try {
                        // The bitmap is freed whether or not the write worked.
                        bmp.recycle();
                    } catch (Exception ignored) {
                    }
                }

                // The page's cache path is listed even when writing failed;
                // the result is then marked incomplete.
                imageFiles.add(cacheFile);
                if (!likePng) {
                    allPagesRendered = false;
                }
            }
            if (imageFiles.size() < pageCount) {
                allPagesRendered = false;
            }
        } catch (Exception e) {
            // Rendering stopped early; report the result as incomplete.
            allPagesRendered = false;
        } finally {
            // renderer stays null if its construction threw, so close is guarded.
            if (renderer != null) {
                try {
                    renderer.close();
                } catch (Exception ignored) {
                }
            }
        }
        return new RenderResult(imageFiles, allPagesRendered);
    }

    private PagedResult downloadDocumentPages(List<String> pageNames) {
        List<File> imageFiles = new ArrayList<>();
        // Starts as downloaded. A page ending in 3 or 4 replaces it, and the last such page wins.
        // Any other code leaves it unchanged.
        int status = 2;
        for (String fileName : pageNames) {
            DownloadResult result = downloadFromBucket(fileName, assets.bucket);
            if (result.status == 4 || result.status == 3) {
                status = result.status;
            }
            // Adds one entry per page name, in order, whatever that page's status.
            imageFiles.add(result.file);
        }
        return new PagedResult(status, imageFiles, null);
    }
}
