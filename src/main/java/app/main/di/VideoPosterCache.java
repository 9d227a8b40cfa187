package app.main.di;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.player.util.dashboardshots.DashboardShots;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Helper that turns a local video file into a Bitmap poster.
 *
 * Posters are cached on disk under getFilesDir()/video-posters/<sanitized name>.jpg
 * and reused on subsequent calls.
 */
public abstract class VideoPosterCache {

    /**
     * Returns null if the directory can't be created; callers then skip caching.
     */
    private static File posterFile(Context context, File videoFile) {
        File dir = new File(context.getFilesDir(), "video-posters");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String name = toPosterName(videoFile.getName());
        return new File(dir, name);
    }

    /** Clear all cached video posters. Returns true if any files were deleted. */
    public static boolean clearPosters(Context context) {
        if (context == null) return false;
        File dir = new File(context.getFilesDir(), "video-posters");
        File[] files = dir.listFiles();
        if (files == null) return false;
        boolean any = false;
        for (File f : files) {
            // Uses |= so every file is attempted, not just until the first delete succeeds.
            any |= f.delete();
        }
        return any;
    }

    /** Delete a single video poster; safe if no poster exists. */
    public static void deletePoster(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) return;
        File dir = new File(context.getFilesDir(), "video-posters");
        // Uses the same name mapping as posterFile, so it finds the poster ensurePoster or
        // getPoster wrote.
        File poster = new File(dir, toPosterName(fileName));
        if (poster.isFile()) {
            poster.delete();
        }
    }

    /** Returns the bitmap scaled down to fit 960 px, recycling the input when a new
     *  bitmap is made, or the input unchanged if no scaling is needed or it fails. */
    private static Bitmap scaleBitmap(Bitmap in) {
        if (in == null) return in;
        int[] target = DashboardShots.fitSize(in.getWidth(), in.getHeight(), 960);
        // fitSize returns the original size when the bitmap already fits, so the input is returned
        // without a copy.
        if (target[0] == in.getWidth() && target[1] == in.getHeight()) {
            return in;
        }
        try {
            Bitmap out = Bitmap.createScaledBitmap(in, target[0], target[1], true);
            // createScaledBitmap can return the input itself. Recycling it then would invalidate
            // the returned bitmap.
            if (out != in) in.recycle();
            return out;
        } catch (Throwable ignored) {
            return in;
        }
    }

    /**
     * Extracts and caches a poster for the given local video file if one is
     * not already present.
     */
    public static void ensurePoster(Context context, File videoFile) {
        if (context == null || videoFile == null || !videoFile.isFile()) return;
        File posterFile = posterFile(context, videoFile);
        // An existing poster is never re-extracted.
        if (posterFile == null || posterFile.isFile()) return;

        Bitmap bmp = getPoster(context, videoFile);
        if (bmp != null) {
            // Only the file on disk is wanted; getPoster has already written it, so the bitmap is
            // freed at once.
            bmp.recycle();
        }
    }

    private static Bitmap extractFrame(File videoFile) {
        // Decode the first frame (t=0). On API 27+ the decoder delivers an already
        // scaled frame; otherwise the full frame is extracted and scaled afterwards.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                int[] fit = getScaledSize(retriever);
                if (fit != null) {
                    // OPTION_CLOSEST_SYNC takes the sync frame nearest t=0.
                    return retriever.getScaledFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, fit[0], fit[1]);
                }
            }
            return scaleBitmap(retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
        } catch (Throwable t) {
            AppLog.log(Tag.WEB, LogEvent.CAP_RESULT, Level.WARN, "src", "extract", "ok", "0",
                    "cause", t.getClass().getSimpleName());
            return null;
        } finally {
            try {
                // Released in finally so the retriever is freed on every path. Its own failure is
                // swallowed so it can't replace the result.
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
    }

    private static String toPosterName(String fileName) {
        // Replace characters outside [A-Za-z0-9_.-] with underscore; add the .jpg suffix.
        return fileName.replaceAll("[^A-Za-z0-9_.-]", "_") + ".jpg";
    }

    public static Bitmap getPoster(Context context, File videoFile) {
        if (context == null || videoFile == null || !videoFile.isFile()) return null;

        File posterFile = posterFile(context, videoFile);
        if (posterFile != null && posterFile.isFile()) {
            Bitmap cached = BitmapFactory.decodeFile(posterFile.getAbsolutePath());
            if (cached != null) {
                // Touch on cache-read so trimOldPosters evicts the least recently used posters first.
                posterFile.setLastModified(System.currentTimeMillis());
                return cached;
            }
        }

        Bitmap bmp = extractFrame(videoFile);
        // The frame is still returned if writing fails. With no poster file, nothing is cached or
        // trimmed.
        if (bmp != null && posterFile != null) {
            writePoster(posterFile, bmp);
            trimOldPosters(posterFile.getParentFile());
        }
        return bmp;
    }

    private static int parseIntSafe(String s) {
        try {
            // Null, empty or non-numeric input gives 0, which getScaledSize treats as unknown.
            return TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** Returns the video's size fitted to 960 px, or null if its dimensions
     *  can't be read. */
    @androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.O_MR1)
    private static int[] getScaledSize(MediaMetadataRetriever retriever) {
        try {
            int w = parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (w <= 0 || h <= 0) return null;
            return DashboardShots.fitSize(w, h, 960);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static final int MAX_POSTERS = 256;

    /** Drop oldest entries until the cache holds at most MAX_POSTERS files. */
    private static void trimOldPosters(File dir) {
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null || files.length <= MAX_POSTERS) return;
        // Oldest lastModified first. With 260 files, the 4 oldest are deleted, and the poster just
        // written, being newest, is kept.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        int toDelete = files.length - MAX_POSTERS;
        for (int i = 0; i < toDelete; i++) {
            files[i].delete();
        }
    }

    private static void writePoster(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality 85. Write failures are only logged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (Throwable t) {
            AppLog.log(Tag.WEB, LogEvent.CAP_RESULT, Level.WARN, "src", "write", "ok", "0",
                    "cause", t.getClass().getSimpleName());
        }
    }
}
