package app.mdm;

import com.melrizo.player.vo.CommandExecution;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The screenshot command: capture through the agent stand-in, then a multipart upload to the
 * endpoint named in the command (here redirected to a local HTTP server playing the upload
 * service).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotCommandTest {
    private EmaTestDevice device;
    private HttpServer uploads;
    private final BlockingQueue<byte[]> received = new ArrayBlockingQueue<>(4);
    private final BlockingQueue<String> paths = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        device = new EmaTestDevice();
        uploads = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        uploads.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            received.add(readAll(ex.getRequestBody()));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        uploads.start();
    }

    @After
    public void tearDown() {
        uploads.stop(0);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String partValue(String body, String name) {
        int header = body.indexOf("name=\"" + name + "\"");
        int start = body.indexOf("\r\n\r\n", header) + 4;
        return body.substring(start, body.indexOf("\r\n", start));
    }

    /** Sends every upload to the local server, keeping the path. */
    private OkHttpClient redirectingClient() {
        int port = uploads.getAddress().getPort();
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
    }

    @Test
    public void scaledCaptureKeepsWidthAndQualityApart() throws Exception {
        Screenshot shot = new AmazonSignageController(device.app, device.client, EmaTestDevice.SYNC)
                .takeScreenshot().blockingGet();
        assertEquals(1280, shot.widthPx);
        assertEquals(720, shot.heightPx);
        assertTrue(shot.file.length() > 0);
    }

    @Test
    public void screenshotArrivesAtTheUploadEndpointAsAnImage() throws Exception {
        MdmCommandHandler handler = new MdmCommandHandler(
                new AmazonSignageController(device.app, device.client, EmaTestDevice.SYNC),
                () -> new ScreenshotUploader(redirectingClient()));
        CommandExecution exe = new CommandExecution();
        exe.commandType = "screenshot";
        exe.value = "{\"v\":2,\"targets\":[{\"type\":\"transloadit\",\"payload\":{"
                + "\"endpoint\":\"https://uploads.example/\",\"paramsString\":\"{}\",\"signature\":\"sig\","
                + "\"meta\":{\"device\":\"d1\"}}}]}";
        BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        assertTrue(handler.onCommand(exe, answer::add));

        assertEquals("OK", answer.poll(30, TimeUnit.SECONDS));
        assertEquals("/assemblies", paths.poll(1, TimeUnit.SECONDS));
        String body = new String(received.poll(1, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
        assertEquals("sig", partValue(body, "signature"));
        assertEquals("d1", partValue(body, "device"));
        int file = body.indexOf("name=\"file\"");
        int start = body.indexOf("\r\n\r\n", file) + 4;
        // A JPEG starts with FF D8.
        assertEquals(0xFF, body.charAt(start) & 0xff);
        assertEquals(0xD8, body.charAt(start + 1) & 0xff);
    }

    @Test
    public void unusableTargetsAreRejectedBeforeCapture() throws Exception {
        MdmCommandHandler handler = new MdmCommandHandler(
                new AmazonSignageController(device.app, device.client, EmaTestDevice.SYNC),
                () -> new ScreenshotUploader(redirectingClient()));
        CommandExecution exe = new CommandExecution();
        exe.commandType = "screenshot";
        exe.value = "{\"v\":2,\"targets\":[{\"type\":\"t\",\"payload\":{\"endpoint\":\"http://plain.example/\","
                + "\"paramsString\":\"{}\",\"signature\":\"s\"}}]}";
        BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        handler.onCommand(exe, answer::add);
        String result = (String) answer.poll(10, TimeUnit.SECONDS);
        assertTrue(result, result.contains("UnusableUploadTargets"));
        assertEquals(null, paths.poll(200, TimeUnit.MILLISECONDS));
    }
}
