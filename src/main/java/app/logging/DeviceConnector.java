package app.logging;

import com.melrizo.optlog.FileSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;

/**
 * Exports the log ring as one zip (cur.log plus the archived segments) into the app's external
 * files directory, on its own single thread. The callbacks get the zip File, or null when there is
 * no external directory, nothing to export or the zip failed.
 */
public final class DeviceConnector {
    private final FileSink sink;
    private final LogFormat format;
    private final File exportDir;
    private final String packageName;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "optlog-export"));

    public DeviceConnector(FileSink sink, LogFormat format, File exportDir, String packageName) {
        this.sink = sink;
        this.format = format;
        this.exportDir = exportDir;
        this.packageName = packageName;
    }

    /** Exports, then hands the zip to onZip on the export thread; returns onZip's result. */
    public Object executeWithTimeout(long timeoutMs, Function1<Object, Object> onZip)
            throws TimeoutException, InterruptedException, ExecutionException {
        Future<Object> future = executor.submit(() -> onZip.invoke(export()));
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException e) {
            future.cancel(true);
            throw e;
        }
    }

    /** Returns at once; onDone gets the zip on the export thread. */
    public void runAsync(Function1<Object, Unit> onDone) {
        executor.execute(() -> onDone.invoke(export()));
    }

    private File export() {
        if (exportDir == null) {
            return null;
        }
        sink.flush(2_000L);
        List<File> files = new ArrayList<>(sink.getSegments().listArchives());
        File current = sink.getSegments().currentFile();
        if (current.isFile() && current.length() > 0) {
            files.add(current);
        }
        if (files.isEmpty()) {
            return null;
        }
        exportDir.mkdirs();
        File zip = new File(exportDir, "optlog-" + packageName + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.setComment("optlog fmt=" + format.getVersion());
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                }
                out.closeEntry();
            }
        } catch (Throwable t) {
            zip.delete();
            return null;
        }
        return zip;
    }
}
