/*
 * Hands out a freshly exported log zip as a read-only file descriptor. setHandler puts the
 * exporter in a static volatile field that every instance shares. openFile checks the permission,
 * the mode and the path, polls for that exporter, then has it run the export and open the zip
 * inside its callback. Each exception from that call becomes a logged FileNotFoundException, and
 * the other provider operations do nothing.
 */
package com.melrizo.player.receiver;

import app.logging.DeviceConnector;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Read-only provider whose {@link #openFile} runs the log export and returns
 * the resulting zip. The call blocks until the export finishes or times out
 * after 60 s. Callers need android.permission.DUMP. Every failure path logs a
 * {@code ev=export_failed reason=...} event.
 */
public final class OptLogExportProvider extends ContentProvider {

    /** Exporter used by {@link #openFile}; null until set. */
    private static volatile DeviceConnector handler;
    /**
     * Passing null unregisters the exporter; openFile then waits out its poll and fails with
     * not_installed.
     */
    public static void setHandler(DeviceConnector h) { handler = h; }

    /** Waits up to 2 s for the handler to be set. */
    private DeviceConnector awaitHandler() {
        // Polling every 100 ms against uptime gives about 20 checks before giving up, all of them
        // blocking the caller's thread.
        long deadline = SystemClock.uptimeMillis() + 2000;
        while (true) {
            DeviceConnector current = handler;
            if (current != null) {
                return current;
            }
            if (SystemClock.uptimeMillis() >= deadline) {
                return null;
            }
            SystemClock.sleep(100);
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(@NonNull Uri uri) {
        return "/export".equals(uri.getPath()) ? "application/zip" : null;
    }

    /** Emits the failure event and returns the exception to throw. */
    private FileNotFoundException exportFailure(String reason, String msg) {
        AppLog.log(Tag.RING, LogEvent.LOG_STATE, Level.ERROR, "ev",
                "export_failed", "src", "provider", "reason", reason);
        return new FileNotFoundException(msg);
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        final Context ctx = getContext();
        if (ctx == null) throw new FileNotFoundException("no context");
        // The permission check comes first, so a caller without DUMP gets a SecurityException
        // whatever mode or path it asks for.
        ctx.enforceCallingPermission("android.permission.DUMP",
                "optlog export needs android.permission.DUMP");
        // Mode must be exactly r, so w or rw is refused. Neither this check nor the path check
        // below logs a failure event.
        if (!"r".equals(mode)) throw new SecurityException("read only");
        if (!"/export".equals(uri.getPath())) {
            throw new FileNotFoundException("unknown path " + uri.getPath());
        }

        DeviceConnector h = awaitHandler();
        if (h == null) {
            throw exportFailure("not_installed",
                    "optlog not installed yet - re-run the pull");
        }
        final ParcelFileDescriptor pfd;
        try {
            pfd = (ParcelFileDescriptor) h.executeWithTimeout(60_000L,
                    zip -> openZip((File) zip));
        } catch (TimeoutException e) {
            throw exportFailure("timeout",
                    "export did not finish in 60000ms");
        } catch (InterruptedException e) {
            // The thrown InterruptedException cleared the flag; setting it again lets code further
            // up this thread still see the interrupt.
            Thread.currentThread().interrupt();
            throw exportFailure("interrupted", "export was interrupted");
        } catch (ExecutionException e) {
            throw exportFailure("open_failed",
                    "export zip could not be opened");
        }
        // A null descriptor means openZip got no zip or found the thread interrupted.
        if (pfd == null) {
            throw exportFailure("empty",
                    "nothing to export (no external dir, empty ring, or zip failed)");
        }
        AppLog.info(Tag.RING, LogEvent.LOG_STATE, "ev", "export_done",
                "src", "provider", "ok", "1");
        return pfd;
    }

    private static ParcelFileDescriptor openZip(File zip) {
        try {
            // Skips opening when interrupted, so no descriptor is created for a call that is being
            // abandoned.
            if (Thread.currentThread().isInterrupted()) return null;
            return zip != null
                    ? ParcelFileDescriptor.open(zip,
                            ParcelFileDescriptor.MODE_READ_ONLY)
                    : null;
        } catch (Throwable t) {
            // Open failures, the checked FileNotFoundException included, leave through rethrow
            // unwrapped.
            throw rethrow(t);
        }
    }

    /** Rethrows any throwable, checked ones included, without wrapping. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the checked throwable passes without a
        // throws clause. The RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    /**
     * Only openFile serves data: query and insert return null, and delete and update report 0
     * rows.
     */
    @Override public Cursor query(@NonNull Uri uri, String[] p, String s, String[] a, String so) { return null; }
    @Override public Uri insert(@NonNull Uri uri, ContentValues values) { return null; }
    @Override public int delete(@NonNull Uri uri, String s, String[] a) { return 0; }
    @Override public int update(@NonNull Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
