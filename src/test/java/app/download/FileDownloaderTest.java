package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private byte[] body;
    private boolean honourRange = true;
    private int headStatus = 200;
    private final List<String> ranges = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        body = new byte[10_000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i % 251);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(headStatus, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            int from = 0;
            if (honourRange && range != null && range.startsWith("bytes=")) {
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body, from, body.length - from);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
    }

    private static class Recorder implements DownloadListener {
        float lastProgress;

        @Override
        public void onProgress(float progress, long bytesLoaded, long bytesTotal) {
            lastProgress = progress;
        }
    }

    private boolean download(File target, DownloadListener listener) {
        return Single.<Boolean>create(emitter -> emitter.onSuccess(
                new FileDownloader(emitter, null, url(), 5, true, target.getParentFile(), target, true, listener).start()))
                .blockingGet();
    }

    @Test
    public void downloadsTheWholeFileThroughATempFile() throws IOException {
        File target = new File(folder.getRoot(), "asset");
        Recorder recorder = new Recorder();

        assertTrue(download(target, recorder));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getAbsolutePath() + "_temp").exists());
        assertEquals(1f, recorder.lastProgress, 0.0001f);
        assertEquals("bytes=0-", ranges.get(0));
    }

    @Test
    public void resumesAPartialTempFile() throws IOException {
        File target = new File(folder.getRoot(), "asset");
        try (FileOutputStream os = new FileOutputStream(target.getAbsolutePath() + "_temp")) {
            os.write(body, 0, 4000);
        }

        assertTrue(download(target, null));
        assertEquals("bytes=4000-", ranges.get(0));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void serverIgnoringTheRangeDoesNotDuplicateTheStart() throws IOException {
        honourRange = false;
        File target = new File(folder.getRoot(), "asset");
        try (FileOutputStream os = new FileOutputStream(target.getAbsolutePath() + "_temp")) {
            os.write(body, 0, 4000);
        }

        assertTrue(download(target, null));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void failedHeadSavesNothing() {
        headStatus = 404;
        File target = new File(folder.getRoot(), "asset");

        assertFalse(download(target, null));
        assertFalse(target.exists());
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void storageErrorsAreToldApartFromNetworkErrors() {
        assertTrue(FileDownloader.isStorageError(new FileNotFoundException("/x (EACCES)")));
        assertTrue(FileDownloader.isStorageError(new IOException("write failed", new IOException("ENOSPC"))));
        assertFalse(FileDownloader.isStorageError(new SocketTimeoutException("timeout")));
        assertFalse(FileDownloader.isStorageError(new IOException("Connection reset")));
    }
}
