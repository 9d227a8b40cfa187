package app.mdm;

import android.os.Looper;

import app.settings.AppPreferences;
import app.socket.ServerSelector;
import app.socket.SocketDeviceClient;

import com.google.gson.Gson;
import com.melrizo.player.util.ApiKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import repository.DefaultAutoUpdateRepository;
import repository.Repository;
import scheduler.DefaultSchedulerProvider;
import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A command pushed by the stand-in server over the socket reaches the device-management agent
 * stand-in, and the player's answer comes back to the server in the ack.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private SocketDeviceClient socket;
    private EmaTestDevice device;
    private String base;

    @Before
    public void setUp() throws Exception {
        System.setProperty("melrizo.accessKeyIdApiV5", "standin-key");
        System.setProperty("melrizo.secretAccessKeyApiV5", "standin-secret");
        Path data = tmp.newFolder("data").toPath();
        Files.write(data.resolve("devices.json"),
                "{\"dev-mdm\":{\"UUID\":\"dev-mdm\",\"_id\":\"m1\"}}".getBytes(StandardCharsets.UTF_8));
        server = new BackendServer(data, 0, -1);
        server.start();
        base = "http://127.0.0.1:" + server.port() + "/";

        device = new EmaTestDevice();
        AppPreferences prefs = new AppPreferences(device.app);
        prefs.setCustomApiUrl(base);
        DefaultSchedulerProvider schedulers = new DefaultSchedulerProvider();
        socket = new SocketDeviceClient(new ApiKeys(), schedulers, new ServerSelector(prefs,
                new DefaultAutoUpdateRepository(prefs, new Gson(), schedulers, new app.playback2.SlideCacheManager()),
                new Repository(prefs)));
        socket.addListener(new MdmCommandHandler(
                new AmazonSignageController(device.app, device.client, EmaTestDevice.SYNC), () -> null));
        socket.connect("dev-mdm", "dev-mdm");
        for (int i = 0; i < 100 && !socket.isConnected(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() throws Exception {
        socket.disconnect("dev-mdm");
        server.stop();
    }

    /** Posts the command to the server's admin route while the device's main looper runs. */
    private String push(String command) throws Exception {
        String[] answer = new String[1];
        Thread admin = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "admin/command/dev-mdm").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(command.getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = c.getInputStream()) {
                    answer[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                answer[0] = e.toString();
            }
        });
        admin.start();
        for (int i = 0; i < 300 && admin.isAlive(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    @Test
    public void serverCommandsReachTheDeviceAndTheAnswerComesBack() throws Exception {
        assertTrue(socket.isConnected());
        String reboot = push("{\"commandType\":\"reboot\"}");
        assertTrue(reboot, reboot.contains("\"value\":\"OK\""));
        assertEquals(1, device.agent.reboots);

        String info = push("{\"commandType\":\"getDeviceInfo\"}");
        assertTrue(info, info.contains("STANDIN0000000001"));

        String cec = push("{\"commandType\":\"hdmiCEC\",\"command\":\"cecHDMIOff\"}");
        assertTrue(cec, cec.contains("\"value\":\"OK\""));
        assertTrue(!device.agent.displayOn);

        String storage = push("{\"commandType\":\"getUsedStorage\"}");
        assertTrue(storage, storage.contains("free_value"));

        String unknown = push("{\"commandType\":\"selfDestruct\"}");
        assertTrue(unknown, unknown.contains("\"value\":\"ERROR\""));
    }
}
