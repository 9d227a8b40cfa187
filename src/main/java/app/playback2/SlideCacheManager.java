/*
 * Tracks whether the device uses external storage and which storage path it names. From that it
 * derives the ordered list of cache directories, where slide files are stored under an md5 hash of
 * their asset id. Lookups, clearing and removal all go through getActiveStorageDirs, so they
 * follow the current storage state. updateStorage changes that state and notifies registered
 * listeners only when it actually differs.
 */
package app.playback2;

import android.content.Context;
import android.text.TextUtils;

import app.main.di.VideoPosterCache;

import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.util.StorageUtil;
import com.melrizo.player.vo.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 幻灯片缓存文件管理器。
 * Device → 存储目录计算、资产路径查找、缓存清理。
 */
public class SlideCacheManager {

    public interface CacheListener {
        void onCacheChanged();
    }

    private boolean externalStorageEnabled;
    private String externalStoragePath;
    private final List<CacheListener> listeners = new ArrayList<>();

    // ================== 监听器 ==================

    public void addListener(CacheListener listener) {
        // Duplicate registration is ignored, so each listener is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CacheListener listener) {
        listeners.remove(listener);
    }

    private void notifyCacheChanged() {
        for (CacheListener listener : listeners) {
            listener.onCacheChanged();
        }
    }

    // ================== 状态更新 ==================

    public void updateStorage(Device device) {
        if (device == null) return;
        // A change is either a different external flag or, when the device has a feature block, a
        // different storage path. Example: a stored flag of false and a device flag of true with
        // no feature triggers an update, resets the path to null and notifies.
        if (externalStorageEnabled != device.externalStorage
                || (device.feature != null
                && !DeviceUtils.isSameStoragePath(externalStoragePath, device.feature.externalStoragePath))) {
            externalStorageEnabled = device.externalStorage;
            externalStoragePath = device.feature != null ? device.feature.externalStoragePath : null;
            notifyCacheChanged();
        }
    }

    public void clearCache() {
        for (File dir : getActiveStorageDirs()) {
            StorageUtil.deleteFile(dir, false);
        }
    }

    public void removeAsset(String assetId) {
        String hashName = DiskCacheEvictor.md5Hex(assetId);
        if (hashName == null) return;
        // Unlike findFileInDirs, this deletes the hashed copy in every active directory, then
        // removes the video poster stored under the same hash.
        for (File dir : getActiveStorageDirs()) {
            File file = new File(dir, hashName);
            if (file.exists()) {
                file.delete();
            }
        }
        App app = App.getInstance();
        VideoPosterCache.deletePoster(app, hashName);
    }

    // ================== 存储目录 ==================

    /**
     * 返回所有候选存储目录。
     */
    public List<File> getAllStorageDirs() {
        // Lists candidates whatever externalStorageEnabled or the path filter say, and adds the
        // internal subdir only when there is no external cache subdir.
        App app = App.getInstance();
        Context context = app;
        List<File> dirs = new ArrayList<>();
        List<File> storageRoots = StorageUtil.getStorageDirs(context.getApplicationContext(), false);
        if (storageRoots != null && !storageRoots.isEmpty()) {
            for (File root : storageRoots) {
                File cacheDir = DeviceCapabilities.getMelrizoCacheDir(root);
                addIfAbsent(dirs, cacheDir);
            }
        }
        File sdDir = DeviceCapabilities.getExternalCacheSubdir();
        addIfAbsent(dirs, sdDir != null ? sdDir : DeviceCapabilities.getInternalCacheSubdir());
        return dirs;
    }

    public File findAssetFile(String assetId) {
        String hashName = DiskCacheEvictor.md5Hex(assetId);
        return findFileInDirs(hashName);
    }

    public List<File> getActiveStorageDirs() {
        App app = App.getInstance();
        Context context = app;
        List<File> dirs = new ArrayList<>();
        // External roots are included only when enabled; a non-empty externalStoragePath further
        // keeps only roots whose absolute path starts with it.
        if (externalStorageEnabled) {
            List<File> storageRoots = StorageUtil.getStorageDirs(context.getApplicationContext(), false);
            if (storageRoots != null && !storageRoots.isEmpty()) {
                for (File root : storageRoots) {
                    if (!TextUtils.isEmpty(externalStoragePath)
                            && !root.getAbsolutePath().startsWith(externalStoragePath)) continue;
                    File cacheDir = DeviceCapabilities.getMelrizoCacheDir(root);
                    addIfAbsent(dirs, cacheDir);
                }
            }
        }
        File sdDir = DeviceCapabilities.getExternalCacheSubdir();
        File sysDir = DeviceCapabilities.getInternalCacheSubdir();
        // Both fallback subdirs come after the external roots, so files in them are found last.
        addIfAbsent(dirs, sdDir);
        addIfAbsent(dirs, sysDir);
        return dirs;
    }

    public File findFileInDirs(String hashName) {
        if (hashName == null) return null;
        // The first directory in active order that holds the name wins.
        for (File dir : getActiveStorageDirs()) {
            File file = new File(dir, hashName);
            if (file.exists()) return file;
        }
        return null;
    }

    /**
     * 检查文件是否位于 context.cacheDir 或 context.externalCacheDir。
     */
    public boolean isInCacheRoot(File file) {
        if (file == null) return false;
        // Only a file directly inside one of the two app cache directories matches; a nested file
        // has a different parent, so it returns false.
        File cacheDir = file.getParentFile();
        if (cacheDir == null) return false;
        App app = App.getInstance();
        String cacheDirPath = cacheDir.getAbsolutePath();
        File ctxCache = app.getExternalCacheDir();
        if (ctxCache != null && cacheDirPath.equals(ctxCache.getAbsolutePath())) return true;
        ctxCache = app.getCacheDir();
        return ctxCache != null && cacheDirPath.equals(ctxCache.getAbsolutePath());
    }

    public void refreshIfExternal() {
        if (externalStorageEnabled) {
            notifyCacheChanged();
        }
    }

    private static void addIfAbsent(List<File> dirs, File candidate) {
        if (candidate == null) return;
        // Paths are compared as absolute strings and first-seen order is kept; null candidates are
        // skipped.
        for (File existing : dirs) {
            if (existing.getAbsolutePath().equals(candidate.getAbsolutePath())) return;
        }
        dirs.add(candidate);
    }
}
