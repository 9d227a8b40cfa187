/*
 * Decides whether video plays on a SurfaceView (true) or a TextureView (false). The decision uses
 * the configured render mode, the rotation setting and whether the content is at least UHD. Every
 * public decision passes through resolveRenderMode, where rotation overrides any mode, an explicit
 * mode comes next, and only DEFAULT depends on size. UHD is judged from asset width and height
 * when they are known, or else by probing the file with MediaMetadataRetriever.
 */
package com.melrizo.player.util;

import android.media.MediaMetadataRetriever;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.view.main.Rotation;
import com.melrizo.player.vo.Assets;

import java.io.File;

import app.settings.AppPreferences;

/**
 * TEXTURE_VIEW and SURFACE_VIEW force the respective video view. DEFAULT uses SURFACE_VIEW
 * for 4K-sized assets. A rotated display never uses SURFACE_VIEW.
 */
public enum VideoRenderMode {
    DEFAULT,
    TEXTURE_VIEW,
    SURFACE_VIEW;

    /**
     * Matching is exact and case-sensitive, so "surface_view" gives DEFAULT, as does null, empty
     * or any unknown name.
     */
    public static VideoRenderMode fromName(String name) {
        if (name == null || name.isEmpty()) {
            return DEFAULT;
        }
        for (VideoRenderMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return DEFAULT;
    }

    /**
     * For example, SURFACE_VIEW on a rotated display gives false, while DEFAULT on an unrotated
     * display with UHD content gives true.
     */
    public static boolean resolveRenderMode(VideoRenderMode renderMode, boolean isRotated, boolean is4k) {
        if (isRotated) {
            return false;
        }
        if (renderMode == TEXTURE_VIEW) {
            return false;
        }
        if (renderMode == SURFACE_VIEW) {
            return true;
        }
        return is4k;
    }

    /**
     * Whether to use a SurfaceView for the given asset.
     */
    public static boolean shouldUseSurfaceForAssets(AppPreferences settings, Assets assets) {
        // A null asset counts as not UHD.
        boolean is4k = assets != null && isUhdSize(assets.width, assets.height);
        return resolveSurface(settings, is4k);
    }

    /**
     * Decides using the same asset metadata as {@link #shouldUseSurfaceForAssets} when both width
     * and height are positive; otherwise falls back to reading the file.
     * When a render mode other than DEFAULT is set, the file probe is skipped.
     */
    public static boolean shouldUseSurfaceForFile(AppPreferences settings, Assets familyRow, File resolvedFile) {
        // Passing false here does not affect TEXTURE_VIEW or SURFACE_VIEW, because
        // resolveRenderMode decides those without reading is4k. A null mode also takes this branch
        // and yields false.
        if (settings.getVideoRenderMode() != DEFAULT) {
            return resolveSurface(settings, false);
        }
        if (familyRow != null && familyRow.width > 0 && familyRow.height > 0) {
            return resolveSurface(settings, isUhdSize(familyRow.width, familyRow.height));
        }
        return resolveSurface(settings, is4k(resolvedFile));
    }

    /**
     * Null or empty rotation counts as landscape. Any value other than Rotation.LANDSCAPE.value
     * counts as rotated.
     */
    private static boolean isRotated(AppPreferences settings) {
        String rotation = settings.getRotation();
        return rotation != null && !rotation.isEmpty() && !Rotation.LANDSCAPE.value.equals(rotation);
    }

    public static boolean resolveSurface(AppPreferences settings, boolean is4k) {
        return resolveRenderMode(settings.getVideoRenderMode(), isRotated(settings), is4k);
    }

    /**
     * The check ignores orientation, so 2160x3840 qualifies, while 3840x1600 fails on its short
     * side.
     */
    public static boolean isUhdSize(int width, int height) {
        return Math.max(width, height) >= 3840 && Math.min(width, height) >= 2160;
    }

    /**
     * Probes UHD dimensions from the local file.
     */
    public static boolean is4k(File file) {
        // A missing file returns false before any retriever is created.
        if (file == null || !file.exists()) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // extractMetadata gives null when a key is absent; that becomes 0 and so reads as not
            // UHD.
            int width = parseIntOrZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseIntOrZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            return isUhdSize(width, height);
        } catch (Throwable t) {
            AppLog.log(Tag.PB, LogEvent.PB_SURF, Level.WARN,
                    "ev", "probe_failed", "what", "is4k", "cause", t.getClass().getSimpleName());
            return false;
        } finally {
            try {
                // The retriever is released on every path, and errors from release itself are
                // ignored.
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Null, empty or non-numeric text gives 0 instead of throwing.
     */
    private static int parseIntOrZero(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
