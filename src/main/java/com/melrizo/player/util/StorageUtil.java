package com.melrizo.player.util;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.Formatter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melrizo.player.App;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;
import com.melrizo.player.vo.StorageStat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage volumes, sizes and file helpers.
 */
public class StorageUtil {

    /** The app's own folder on the primary external storage, else its internal files folder. */
    public static File getAppDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * The roots of the storage volumes (USB, SD card); the primary (built-in) one only when asked.
     */
    public static List<File> getStorageDirs(Context context, boolean includePrimary) {
        List<File> roots = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] == null || (i == 0 && !includePrimary)) continue;
            String path = dirs[i].getAbsolutePath();
            int cut = path.indexOf("/Android/");
            roots.add(cut > 0 ? new File(path.substring(0, cut)) : dirs[i]);
        }
        return roots;
    }

    /** The folder with links resolved, or the folder itself when that fails. */
    public static File resolveDir(File folder) {
        try {
            return folder.getCanonicalFile();
        } catch (IOException e) {
            return folder;
        }
    }

    /** The "standalone" folder of a volume when there is one, else the volume root. */
    public static File getStandaloneDir(File root) {
        File dir = new File(root, "standalone");
        return dir.isDirectory() ? dir : root;
    }

    /**
     * Deletes a file, or a folder's contents and, when deleteSelf, the folder.
     */
    public static boolean delete(File file, boolean deleteSelf) {
        if (file == null || !file.exists()) return false;
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) ok &= delete(child, true);
            return deleteSelf ? file.delete() && ok : ok;
        }
        return file.delete();
    }

    public static boolean deleteFile(File file, boolean deleteSelf) {
        return delete(file, deleteSelf);
    }

    public static long getFreeSpace(File dir) {
        return dir != null ? dir.getUsableSpace() : 0L;
    }

    /** Bytes of a file, or of everything in a folder. */
    public static long getSize(File file) {
        if (file == null || !file.exists()) return 0L;
        if (!file.isDirectory()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) size += getSize(child);
        return size;
    }

    /** Total and available bytes of the volume holding the folder; null when unreadable. */
    public static StorageStat getStat(File dir) {
        try {
            StatFs fs = new StatFs(dir.getAbsolutePath());
            return new StorageStat(fs.getTotalBytes(), fs.getAvailableBytes());
        } catch (Exception e) {
            return null;
        }
    }

    /** The volume's own name ("SD card", "USB drive"...), or the path. */
    public static String getStorageLabel(String path) {
        StorageManager sm = (StorageManager) App.getInstance().getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = sm != null ? sm.getStorageVolume(new File(path)) : null;
        return volume != null ? volume.getDescription(App.getInstance()) : path;
    }

    public static String formatBytes(long bytes) {
        return Formatter.formatFileSize(App.getInstance(), bytes);
    }

    /** The file as UTF-8 text, or null when it cannot be read. */
    public static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- analytics user properties of this device ----

    /** Who the device is: its uuid as the user id, account, device id and server config type. */
    public static void writeAnalytics(Context context, DeviceRequest request, Device device, int configType) {
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(context);
        fa.setUserId(request.UUID);
        fa.setUserProperty("account_id", device.accountId);
        fa.setUserProperty("device_id", device._id);
        fa.setUserProperty("server_config", String.valueOf(configType));
    }

    /** What the device runs on. */
    public static void writePlatform(Context context, DeviceRequest request, Device device) {
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(context);
        fa.setUserProperty("device_model", Build.MODEL);
        fa.setUserProperty("os_version", Build.VERSION.RELEASE);
        fa.setUserProperty("device_name", device.deviceName);
    }

    public static void writeSync(Context context, boolean paired) {
        FirebaseAnalytics.getInstance(context).setUserProperty("paired", String.valueOf(paired));
    }
}
