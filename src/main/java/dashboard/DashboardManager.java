package dashboard;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * Store of dashboard shots in filesDir/dashboard: per shot key and zone size one PNG
 * "<key>_<w>x<h>.png" and its content hash "<key>_<w>x<h>.hash". A file's modification time is
 * when the frame last changed.
 */
public final class DashboardManager {
    private static DashboardManager instance;

    private final File dir;

    /** A stored frame: its file, when it was written and when its content was taken. */
    public static final class Snapshot {
        public final String path;
        public final long savedAt;
        public final long timestamp;

        Snapshot(String path, long savedAt, long timestamp) {
            this.path = path;
            this.savedAt = savedAt;
            this.timestamp = timestamp;
        }
    }

    private DashboardManager(File dir) {
        this.dir = dir;
    }

    /** Null when the store folder cannot be made. */
    public static synchronized DashboardManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) return null;
            File dir = new File(context.getFilesDir(), "dashboard");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            instance = new DashboardManager(dir);
        }
        return instance;
    }

    private static String safe(String key) {
        return key == null ? "" : key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private File frameFile(String key, int w, int h) {
        return new File(dir, safe(key) + "_" + w + "x" + h + ".png");
    }

    /** A frame exists for this key (any zone size). */
    public synchronized boolean hasShot(String key) {
        final String prefix = safe(key) + "_";
        File[] files = dir.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".png"));
        return files != null && files.length > 0;
    }

    public boolean isCached(String key) {
        return key != null && hasShot(key);
    }

    /** The frame for exactly this zone size, else the newest frame of the key, else null. */
    public synchronized Snapshot findSnapshot(String key, int w, int h) {
        File exact = frameFile(key, w, h);
        File found = exact.isFile() ? exact : null;
        if (found == null) {
            final String prefix = safe(key) + "_";
            File[] files = dir.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".png"));
            if (files != null) {
                for (File f : files) {
                    if (found == null || f.lastModified() > found.lastModified()) found = f;
                }
            }
        }
        if (found == null) return null;
        return new Snapshot(found.getAbsolutePath(), found.lastModified(), found.lastModified());
    }

    /** Writes the frame unless the stored one has the same hash; true when it was written. */
    public synchronized boolean storeFrame(String key, int w, int h, byte[] png, long hash, long now) {
        File frame = frameFile(key, w, h);
        File hashFile = new File(frame.getPath().replace(".png", ".hash"));
        try {
            if (frame.isFile() && hashFile.isFile()) {
                try (RandomAccessFile in = new RandomAccessFile(hashFile, "r")) {
                    if (in.readLong() == hash) return false;
                }
            }
            try (FileOutputStream out = new FileOutputStream(frame)) {
                out.write(png);
            }
            try (RandomAccessFile out = new RandomAccessFile(hashFile, "rw")) {
                out.setLength(0);
                out.writeLong(hash);
            }
            frame.setLastModified(now);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** "just now", "5 min ago", "3 h ago" or "2 d ago"; null for a time not in the past. */
    public static String formatAge(long timestamp, long now) {
        if (timestamp <= 0 || now < timestamp) return null;
        long minutes = (now - timestamp) / 60_000L;
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + " min ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + " h ago";
        return (hours / 24) + " d ago";
    }

    /** Like formatAge, but null while the frame is under a minute old (not yet stale). */
    public static String formatStaleAge(long timestamp, long now) {
        if (now - timestamp < 60_000L) return null;
        return formatAge(timestamp, now);
    }
}
