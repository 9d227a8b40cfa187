package app.bluetooth2;

import android.os.Environment;
import android.os.StatFs;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.util.DeviceCapabilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores compressed batches as one file per key in a "bluetooth_scanner" folder under the cache
 * directory.
 */
public class BluetoothFileCache {

    /**
     * Fraction of the data partition still available. For example, 300 free blocks out of 1000
     * gives 0.3.
     */
    private double freeSpaceRatio() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return (double) statFs.getAvailableBlocksLong() / statFs.getBlockCountLong();
    }

    /**
     * Returns null when either directory can't be created, and callers then behave as if there is
     * no cache.
     */
    private File cacheDir() {
        File baseDir = DeviceCapabilities.getBestCacheDir();
        if (!baseDir.exists() && !baseDir.mkdir()) return null;

        File dir = new File(baseDir, "bluetooth_scanner");
        if (!dir.exists() && !dir.mkdir()) return null;

        return dir;
    }

    private File fileFor(String name) {
        File dir = cacheDir();
        return dir != null ? new File(dir, name) : null;
    }

    /**
     * Maps each file name to its whole contents, read into memory. Hidden entries, non-files and
     * short reads are left out.
     */
    public Map loadAll() {
        Map map = new HashMap();
        File dir = cacheDir();
        if (dir == null) return map;

        File[] files = dir.listFiles();
        if (files == null) return map;

        for (File f : files) {
            if (f.isHidden() || !f.isFile()) continue;

            int len = (int) f.length();
            byte[] buf = new byte[len];
            try (FileInputStream fis = new FileInputStream(f)) {
                int pos = 0;
                while (pos < len) {
                    int n = fis.read(buf, pos, len - pos);
                    if (n == -1) break;
                    pos += n;
                }
                if (pos == len) {
                    map.put(f.getName(), buf);
                } else {
                    AppLog.log(Tag.PERIPH, LogEvent.DL_VERIFY, Level.WARN,
                            "rail", "blt", "what", "cache_file", "res", "short_read");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public void delete(String name) {
        File f = fileFor(name);
        if (f != null && f.exists()) f.delete();
    }

    public void save(String name, byte[] data) {
        // With less than 20% free space, the batch is dropped without being written.
        if (freeSpaceRatio() < 0.2) return;

        File f = fileFor(name);
        // A file with the same name is never overwritten.
        if (f != null && !f.exists()) {
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
