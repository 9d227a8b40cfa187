package com.melrizo.player.util.dashboardshots;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;

/**
 * Frames of a dashboard web page: copying the page's screen region out of the window, turning it
 * upright, sampling it on a small grid for hashing, and storing / reading it as PNG. Copying needs
 * PixelCopy (Android 8), so shots are enabled from there on.
 */
public final class DashboardShots {
    /** Side of the sampling grid (9 x 9 gives the 64 bits of a difference hash). */
    private static final int GRID = 9;

    /** Receives the copied frame, or null when copying failed. */
    public interface CaptureCallback {
        void onCaptured(@Nullable Bitmap bitmap);
    }

    private DashboardShots() {}

    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** w x h scaled down to fit max on its longer side; unchanged when it fits already. */
    public static int[] fitSize(int w, int h, int max) {
        int longer = Math.max(w, h);
        if (longer <= max || longer <= 0) {
            return new int[] {w, h};
        }
        float scale = (float) max / longer;
        return new int[] {Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale))};
    }

    /** The rotation (0, 90, 180 or 270) the view is shown at, summed over its ancestors. */
    public static int rotationOf(View view) {
        float degrees = 0;
        ViewParent p = view == null ? null : view.getParent();
        if (view != null) degrees += view.getRotation();
        while (p instanceof View) {
            degrees += ((View) p).getRotation();
            p = p.getParent();
        }
        int r = Math.round(degrees / 90f) * 90 % 360;
        return r < 0 ? r + 360 : r;
    }

    /** Where the view sits on screen, in the decor view's coordinates. */
    public static Rect captureRegion(View view, View decor) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        if (r.isEmpty()) {
            r.set(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        }
        r.intersect(0, 0, decor.getWidth(), decor.getHeight());
        return r;
    }

    /** Copies the region of the window; the callback runs on the main thread. */
    public static void capture(Window window, Rect region, CaptureCallback callback) {
        if (!isEnabled() || window == null || region == null || region.isEmpty()) {
            callback.onCaptured(null);
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(window, region, bitmap, result -> {
                if (result == PixelCopy.SUCCESS) {
                    callback.onCaptured(bitmap);
                } else {
                    bitmap.recycle();
                    callback.onCaptured(null);
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (RuntimeException e) {
            bitmap.recycle();
            callback.onCaptured(null);
        }
    }

    /** Decodes the stored frame at a size near w x h; null when it cannot be read. */
    @Nullable
    public static Bitmap decodeFitted(String path, int w, int h) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (w > 0 && h > 0 && bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** Turns a frame copied from a rotated view upright (by -angle); null when that fails. */
    @Nullable
    public static Bitmap unrotate(Bitmap bitmap, int angle) {
        if (bitmap == null) return null;
        if (angle % 360 == 0) return bitmap;
        try {
            Matrix m = new Matrix();
            m.postRotate(-angle);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static int gridSize() {
        return GRID;
    }

    /** The frame scaled to GRID x GRID, as ARGB pixels; null for an empty frame. */
    @Nullable
    public static int[] pixelGrid(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return null;
        Bitmap small = Bitmap.createScaledBitmap(bitmap, GRID, GRID, true);
        int[] pixels = new int[GRID * GRID];
        small.getPixels(pixels, 0, GRID, 0, 0, GRID, GRID);
        if (small != bitmap) small.recycle();
        return pixels;
    }

    /** PNG bytes of the frame; null when encoding fails. */
    @Nullable
    public static byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? out.toByteArray() : null;
    }
}
