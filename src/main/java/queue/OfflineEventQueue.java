package queue;

import android.content.Context;
import android.util.Log;

import com.melrizo.player.vo.PlaybackEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback events that could not be sent, kept on disk as CSV files (a header row, then one event
 * per row) until a flush replays them.
 */
public class OfflineEventQueue {

    private static final String TAG = "OfflineEventQueue";

    /** Files older than this are dropped by cleanup(). */
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    private final File dir;

    /** The file new events are appended to; null until the first event after prepare(). */
    private File current;

    public OfflineEventQueue(Context context) {
        this.dir = new File(context.getFilesDir(), "optisound_events");
    }

    public synchronized void enqueue(PlaybackEvent event) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
            return;
        }
        if (current == null) {
            current = new File(dir, "events_" + System.currentTimeMillis() + ".csv");
        }
        boolean isNew = !current.exists();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(current, true), StandardCharsets.UTF_8)) {
            if (isNew) {
                w.write(PlaybackEvent.csvHeader());
                w.write('\n');
            }
            w.write(event.toCsvLine());
            w.write('\n');
        } catch (IOException e) {
            Log.w(TAG, "enqueue failed: " + e);
        }
    }

    /** Closes the current file, so a flush reads only files that nothing appends to. */
    public synchronized void prepare() {
        current = null;
    }

    /** The queued files, oldest first, without the one still being appended to. */
    public synchronized List<File> listFiles() {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".csv"));
        List<File> result = new ArrayList<>();
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (!f.equals(current)) {
                result.add(f);
            }
        }
        return result;
    }

    /** Replaces the file's events with the given rows, keeping the header row. */
    public synchronized void rewrite(File file, List<String> rows) {
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp, false), StandardCharsets.UTF_8)) {
            w.write(PlaybackEvent.csvHeader());
            w.write('\n');
            for (String row : rows) {
                w.write(row);
                w.write('\n');
            }
        } catch (IOException e) {
            Log.w(TAG, "rewrite failed: " + e);
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    public synchronized void delete(File file) {
        if (file.equals(current)) {
            current = null;
        }
        file.delete();
    }

    /** Drops files older than seven days and files that hold no event. */
    public synchronized void cleanup() {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".csv"));
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File f : files) {
            if (f.equals(current)) {
                continue;
            }
            if (now - f.lastModified() > MAX_AGE_MS || !hasRows(f)) {
                f.delete();
            }
        }
    }

    private static boolean hasRows(File file) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            r.readLine();
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
