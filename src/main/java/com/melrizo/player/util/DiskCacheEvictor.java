/*
 * Frees storage for a cache directory and shows a one-time out-of-space toast. ensureFreeSpace
 * compares free space with a minimum margin and, when it falls short, escalates through tiers:
 * waiting for pending downloads, clearing video posters, age-based eviction, eviction regardless
 * of age, and finally clearing the app's cache directories. It checks space again after each step
 * and logs which tier ran. evictFiles takes the oldest files first and skips files in the in-use
 * list and directories whose paths contain the proof-of-play, log or scanner names. touchFile
 * refreshes a file's modification time, which the age-based eviction reads.
 */
package com.melrizo.player.util;

import app.health.BoolResources;
import app.health.StringResources;
import app.main.di.VideoPosterCache;
import app.settings.AppPreferences;

import android.content.Context;
import android.text.TextUtils;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.youtube.YoutubeLocalVideo;
import com.melrizo.player.vo.FileUsing;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public abstract class DiskCacheEvictor {
    /**
     * Posts the toast to the main thread only while the preference flag is set.
     */
    public static void checkOosToast() {
        AppPreferences appPreferences = App.getInstance().featureFlags;
        if (appPreferences.isShowOosToast()) {
            DeviceCapabilities.postToMain(() -> showOosToast(appPreferences));
        }
    }

    /**
     * Checks the flag again and clears it before showing, so two posts queued at the same time
     * still produce one toast.
     */
    private static void showOosToast(AppPreferences appPreferences) {
        if (!appPreferences.isShowOosToast()) {
            return;
        }
        appPreferences.setShowOosToast(false);
        Context context = App.getInstance().getApplicationContext();
        String message = context
                .getResources()
                .getString(StringResources.oosToastMessage);
        ToastUtils.showCenteredToast(context, message);
    }

    /**
     * Returns true as soon as free space exceeds the margin. With a null list no eviction happens
     * and the result of the first check is returned.
     */
    public static boolean ensureFreeSpace(List<FileUsing> listFileUsing, boolean isInternal, File cacheDir, long requiredSize) {
        boolean hasEnoughSpace = hasEnoughFreeSpace(isInternal, cacheDir, requiredSize);
        if (listFileUsing == null) {
            return hasEnoughSpace;
        }

        if (hasEnoughSpace) {
            return true;
        }

        // Wait while downloads are pending, checking space again each time
        while (YoutubeLocalVideo.hasPendingDownloads()) {
            hasEnoughSpace = hasEnoughFreeSpace(isInternal, cacheDir, requiredSize);
            if (hasEnoughSpace) {
                return true;
            }
        }

        // Tier 2: clear cached video posters
        if (isInternal && VideoPosterCache.clearPosters(App.getInstance())) {
            AppLog.log(Tag.RES, LogEvent.DISK_EVICT, Level.WARN, "what", "poster", "tier", 2L);
            hasEnoughSpace = hasEnoughFreeSpace(isInternal, cacheDir, requiredSize);
            if (hasEnoughSpace) {
                return true;
            }
        }

        // Tier 3: evict unused files that are older than the retention period.
        // Repeat as long as a pass deleted something.
        boolean fileEvicted = false;
        boolean evictionStatus;
        // Each pass can delete several expired files. Passes repeat until one deletes nothing,
        // because each deletion can shorten the retention period.
        do {
            evictionStatus = evictFiles(listFileUsing, cacheDir, false);
            if (evictionStatus) {
                fileEvicted = true;
            }

            if (evictionStatus) {
                hasEnoughSpace = hasEnoughFreeSpace(isInternal, cacheDir, requiredSize);
                if (hasEnoughSpace) {
                    return true;
                }
            }

            // Keep cycling as long we were able to delete at least one item
        } while (evictionStatus);

        if (fileEvicted) {
            AppLog.log(Tag.RES, LogEvent.DISK_EVICT, Level.WARN,
                    "what", "asset", "inuse", "0", "tier", 3L);
        }

        // Tier 4: still not enough space, delete unused files regardless of age
        fileEvicted = false;
        // With isMarkDeleted true, each pass deletes at most one file, the oldest unprotected one,
        // so space is checked again after every single deletion.
        do {
            evictionStatus = evictFiles(listFileUsing, cacheDir, true);
            if (evictionStatus) {
                fileEvicted = true;
            }

            if (evictionStatus) {
                hasEnoughSpace = hasEnoughFreeSpace(isInternal, cacheDir, requiredSize);
                if (hasEnoughSpace) {
                    return true;
                }
            }

            // Keep cycling as long we were able to delete at least one item
        } while (evictionStatus);

        if (fileEvicted) {
            AppLog.log(Tag.RES, LogEvent.DISK_EVICT, Level.ERROR,
                    "what", "asset", "inuse", "1", "tier", 4L);
        }

        // Tier 5, last resort for internal storage: clear the app's cache directories
        if (isInternal) {
            DeviceCapabilities.clearCacheDirs();
            AppLog.log(Tag.RES, LogEvent.DISK_EVICT, Level.WARN,
                    "what", "internal_cache", "tier", 5L);
            hasEnoughSpace = hasEnoughFreeSpace(true, cacheDir, requiredSize);
            if (!hasEnoughSpace) {
                logDiskFull(isInternal, cacheDir, requiredSize);
            }
            return hasEnoughSpace;
        }

        logDiskFull(isInternal, cacheDir, requiredSize);
        return false;
    }


    /**
     * Both values are truncated to whole MB and the remainder must be strictly above the margin.
     * For example, 2000 MB free minus 1200 MB required leaves 800, which passes the internal 500
     * margin but fails the 1024 one.
     */
    private static boolean hasEnoughFreeSpace(boolean isInternal, File cacheDir, long requiredSize) {
        long freeMb = bytesToMb(StorageUtil.getFreeSpace(cacheDir));
        long requiredMb = bytesToMb(requiredSize);
        return freeMb - requiredMb > getMinFreeMb(isInternal);
    }

    private static long getMinFreeMb(boolean isInternal) {
        if (isInternal) {
            if (App.getInstance().getResources().getBoolean(BoolResources.largeMinFreeSpace)) {
                return 1024L;
            }
            return 500L;
        } else {
            return 300;
        }
    }

    /**
     * Returns true when at least one file or empty directory was removed. A missing cache
     * directory is created and reported as nothing evicted.
     */
    public static boolean evictFiles(List<FileUsing> listFileUsing, File cacheDir, boolean isMarkDeleted) {
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
            return false;
        }

        File[] listFiles = cacheDir.listFiles();
        if (listFiles != null) {
            // Look for files to delete
            boolean itemsDeleted = false;

            // Oldest first, so mark-deleted mode removes the oldest eligible file.
            Arrays.sort(listFiles, (a, b) -> compareModified(a, b));

            for (File cachedFile : listFiles) {
                String filePath = cachedFile.getAbsolutePath();

                // do not delete items that are currently in rotation
                if (isFileInUse(listFileUsing, cachedFile)) {
                    continue;
                }

                // Do not delete proof of play, log or scanner folders
                if (cachedFile.isDirectory()) {
                    if (filePath.contains("proof_play")) {
                        continue;
                    } else if (filePath.contains("com_log")) {
                        continue;
                    } else if (filePath.contains("ai_log")) {
                        continue;
                    } else if (filePath.contains("bluetooth_scanner")) {
                        continue;
                    }
                }

                // The first successful deletion returns at once. If the delete fails, the file
                // still goes through the age rules below.
                if (isMarkDeleted) {
                    boolean deleted = cachedFile.delete();
                    if (deleted) {
                        return true;
                    }
                }

                // Keep files for a number of days that depends on the free space
                int retentionDays = getRetentionDays(cacheDir);
                if (retentionDays <= 0) {
                    // purge all cache files
                    boolean deleted = cachedFile.delete();
                    if (deleted) {
                        itemsDeleted = true;
                    }
                } else {
                    // get the file's modification time
                    long modTime = DiskCacheEvictor.lastModifiedOf(filePath);

                    // Get the current time
                    long currentTime = System.currentTimeMillis();

                    long hours = hoursSince(modTime, currentTime);

                    if (hours > (24 * retentionDays)) {
                        boolean deleted = cachedFile.delete();
                        if (deleted) {
                            itemsDeleted = true;
                        }
                    }
                }
            }

            return itemsDeleted;
        }

        return false;
    }

    /**
     * Free space decides the retention: under 500 MB keeps nothing, under 1024 MB keeps 1 day,
     * under 1536 MB keeps 7 days, otherwise 14. For example, 1200 MB free gives 7 days.
     */
    private static int getRetentionDays(File cacheDir) {
        long freeMb = bytesToMb(StorageUtil.getFreeSpace(cacheDir));

        if (freeMb < 500) {
            return 0;
        } else if (freeMb < 1024) {
            return 1;
        } else if (freeMb < (1024 * 1.5)) {
            return 7;
        } else {
            return 14;
        }
    }

    /**
     * Returns -1 for a future modification time, so such files never pass the age check. Division
     * truncates, so 47.9 hours counts as 47.
     */
    private static long hoursSince(long modTime, long currentTime) {
        if (modTime > currentTime) {
            return -1;
        }

        long diff = currentTime - modTime;
        // The time is in milliseconds, so convert it to hours
        long hours = diff / (60 * 60 * 1000);
        return hours;
    }

    // Oldest files first
    private static int compareModified(File a, File b) {
        return Long.compare(a.lastModified(), b.lastModified());
    }

    /**
     * Uses a prefix match: an in-use name "clip" protects both "clip.mp4" and "clip_old.mp4".
     */
    private static boolean isFileInUse(List<FileUsing> listFileUsing, final File file) {
        for (FileUsing item : listFileUsing) {
            if (file.getName().startsWith(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public static long bytesToMb(long size) {
        return size / (1024 * 1024);
    }

    /**
     * Grows the file by one byte and then restores its length, which updates the modification time
     * while keeping the content. Eviction then treats the file as new.
     */
    public static void touchFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long originalSize = raf.length();

            final long MaxSize = originalSize + 1;
            raf.setLength(MaxSize);// update size
            raf.setLength(originalSize);// restore size

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns -1 for an empty path, a missing file or any error.
     */
    public static long lastModifiedOf(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }

        try {
            File file = new File(filePath);
            if (file.exists()) {
                return file.lastModified();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns the MD5 digest as hex, using the platform default charset. BigInteger drops leading
     * zero digits, so the string can be shorter than 32 characters. Returns null for empty input
     * or on failure.
     */
    public static String md5Hex(String message) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(message.getBytes());
            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            return bigInt.toString(16);
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Logs the free space and the needed space when not enough space could be cleared.
     */
    private static void logDiskFull(boolean isInternal, File cacheDir, long requiredSize) {
        // Stays 0 if reading free space throws, so the log entry is still written.
        long freeMb = 0;
        try {
            freeMb = bytesToMb(StorageUtil.getFreeSpace(cacheDir));
        } catch (Throwable ignored) {
        }
        AppLog.log(Tag.RES, LogEvent.DISK_BAND, Level.ERROR,
                "to", "full", "internal", isInternal ? "1" : "0",
                "free_mb", freeMb, "need_mb", bytesToMb(requiredSize));
    }
}
