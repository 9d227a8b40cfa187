/*
 * Renders single PDF pages to bitmaps through Android's PdfRenderer, scaled to fit a target size
 * derived from the display. Rendered copies are cached as files named beside the source PDF. The
 * constructor opens a file descriptor and a PdfRenderer; renderPage reopens them if the instance
 * was closed or the earlier open failed, and close releases them. cacheFileFor builds cache names
 * in the same pattern that deleteOldRenders matches, so earlier renders of a page can be removed
 * while the current one is kept. The static getPageCount opens a short-lived instance and closes
 * it again.
 */
package com.melrizo.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Display;

import com.melrizo.player.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

import scheduler.SchedulerProvider;

public class PdfPageRenderer {

    private final Context context;
    private final String path;
    private final SchedulerProvider settings;
    private PdfRenderer renderer;
    /**
     * Set true only by close and reset to false after a successful open; renderPage checks it to
     * decide whether to reopen.
     */
    boolean closed = false;

    /**
     * Returns the display size in landscape form (long side, short side), scaled so the long side
     * is at most 2560. For example, a 1440x3200 display gives a ratio of 2560/3200 = 0.8, so the
     * result is 2560x1152.
     */
    public static Point getTargetSize() {

        Point size = new Point();
        try {
            Display display = null;
            DisplayManager dm = (DisplayManager) App.getInstance().getSystemService(android.content.Context.DISPLAY_SERVICE);
            if (dm != null) display = dm.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) display.getRealSize(size);
        } catch (Exception ignore) {}
        //Defaults to 1080p; the long side is capped at 2560
        int dpWidth = 1920, dpHeight = 1080;
        // If the display could not be read, size stays 0x0 and the 1920x1080 defaults are
        // returned.
        if (size.x > 0 && size.y > 0) {
            dpWidth = Math.max(size.x, size.y);
            dpHeight = Math.min(size.x, size.y);
            if(dpWidth > 2560){
                dpHeight = Math.round(dpHeight * (2560.0f / (float) dpWidth));
                dpWidth = 2560;
            }
        }
        return new Point(dpWidth, dpHeight);
    }

    /**
     * For "doc.pdf" and page 2, this deletes "doc.pdf_2" and any name starting "doc.pdf_2_r". It
     * skips the current file's name and any name containing "_temp". Page 20 files start
     * "doc.pdf_20_r" and so do not match. Failed deletes are ignored.
     */
    public static void deleteOldRenders(File originalPdf, int pageNo, File current){
        File folder = originalPdf.getParentFile();
        String[] files = folder != null ? folder.list() : null;
        // File.list returns null when the folder is not a directory or cannot be read.
        if(files == null) return;
        String prefix = originalPdf.getName() + "_" + pageNo + "_r";
        String exactName = originalPdf.getName() + "_" + pageNo;
        for (String name: files){
            if(name.equals(current.getName()) || name.contains("_temp")) continue;
            //Same name,  or sharing same prefix
            if(name.equals(exactName) || name.startsWith(prefix)){
                File f = new File(folder, name);
                f.delete();
            }
        }
    }
    
    /**
     * The suffix is appended to the absolute path, so the cache file sits beside the PDF. For
     * example, "/x/doc.pdf" with page 3 at 2560x1152 becomes "/x/doc.pdf_3_r2560x1152".
     */
    public static File cacheFileFor(File file, int pageNo, Point point){
        return new File(file.getAbsolutePath() + "_" + pageNo + "_r" + point.x + "x" + point.y);
    }

    /**
     * Returns 0 for a null or missing file, or when the renderer cannot open. The instance is
     * closed in the finally block whether or not counting succeeded.
     */
    public static int getPageCount(File pdfFile){
        PdfPageRenderer renderer = null;
        int pageCount = 0;

        try {
            if(pdfFile != null && pdfFile.exists()){
                App app = App.getInstance();
                renderer = new PdfPageRenderer(app, app.clock, pdfFile.getAbsolutePath());
                pageCount = renderer.getPageCount();
            }
        } catch (Exception ignore) {
            
        } finally {
            if(renderer != null) try {
                renderer.close();
            } catch (Exception ignore) {
                
            }
        }
        return pageCount;
    }

    /**
     * Never throws when opening fails: openRenderer logs the error and leaves renderer null, and
     * getPageCount then reports 0.
     */
    public PdfPageRenderer(Context context, SchedulerProvider settings, String path){
        this.path = path;
        this.context = context;
        this.settings = settings;
        openRenderer();
    }

    private boolean isRelativePath(String filepath){
        return !filepath.startsWith("/");
    }

    /**
     * The bitmap is filled white first because the page is drawn over the existing pixels, so
     * unpainted page areas come out white rather than transparent.
     */
    protected Bitmap createWhiteBitmap(int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(rect, paint);
        return bitmap;
    }


    /**
     * Returns null if the renderer cannot be opened or any step throws. The page's long side is
     * bounded by maxSize.x and its short side by maxSize.y, whatever the page's orientation. For
     * example, a 612x792 page with maxSize 1920x1080 gets scale min(2.42, 1.76, 4) = 1.76, which
     * renders at 1080x1398.
     */
    public Bitmap renderPage(int index, Point maxSize) {
        Bitmap bitmap = null;
        PdfRenderer.Page page = null;
        try {
            if(closed || renderer == null) openRenderer();
            if (renderer != null) {
                page = openPage(renderer, index);

                //Compare the page's long and short sides against maxSize
                int pageWd = Math.max(page.getWidth(), page.getHeight());
                int pageHt = Math.min(page.getWidth(), page.getHeight());

                //Fit height or width into maxSize
                float scaleFactor = (float)maxSize.x / pageWd;
                scaleFactor = Math.min(scaleFactor, (float)maxSize.y / pageHt);
                // The 4x cap keeps a very small page from producing an oversized bitmap.
                scaleFactor = Math.min(scaleFactor, 4); //Don't scale greater than 4x

                // Math.max(1, ...) keeps both dimensions positive, since Bitmap.createBitmap
                // rejects zero sizes.
                int renderWidth = Math.max(1, Math.round(page.getWidth() * scaleFactor));
                int renderHeight = Math.max(1, Math.round(page.getHeight() * scaleFactor));
                bitmap = createWhiteBitmap(renderWidth, renderHeight);

                // With no clip or transform, the page is scaled to fill the whole bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // PdfRenderer allows only one open page at a time, so the page must be closed even
            // after a failure, or the next openPage call would fail.
            if (page != null) {
                try {
                    page.close();
                } catch (Exception ignored){ } //Page already closed
            }
        }
        return bitmap;
    }

    public int getPageCount(){
        return renderer != null ? renderer.getPageCount() : 0;
    }

    protected PdfRenderer.Page openPage(PdfRenderer renderer, int index){
        return renderer.openPage(index);
    }

    protected ParcelFileDescriptor  openDescriptor(String filepath) throws FileNotFoundException {
        File file = new File(filepath);
        if(file.exists())
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        else if(isRelativePath(filepath))
            return ParcelFileDescriptor.open(new File(context.getCacheDir(), filepath), ParcelFileDescriptor.MODE_READ_ONLY);
        else {
            //Add the 'file://' scheme back on the URI
            URI uri = URI.create(String.format("file://%s", filepath));
            return context.getContentResolver().openFileDescriptor(Uri.parse(uri.toString()), "r");
        }
    }

    /**
     * On failure the descriptor is closed here, because nothing else would own it. On success the
     * PdfRenderer takes ownership and closes it in its own close.
     */
    protected void openRenderer(){
        ParcelFileDescriptor descriptor = null;

        try {
            descriptor = openDescriptor(path);
            renderer = new PdfRenderer(descriptor);
            closed = false;
        } catch (Exception e) {
            e.printStackTrace();
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (Exception ignore) { }
            }
        }
    }

    /**
     * A second call does nothing, since renderer is null and closed is true.
     */
    public void close(){
        if(renderer != null && !closed){
            renderer.close();
            renderer = null;
            closed = true;
        }
    }
}
