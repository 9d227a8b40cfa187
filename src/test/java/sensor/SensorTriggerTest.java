package sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.playback.AssetController;
import app.settings.AppPreferences;

import com.melrizo.player.App;
import com.melrizo.player.util.KioskEventBridge;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.ComData;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.PlayerData;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import serial.CecState;
import standin.BackendServer;

/**
 * A device's sensor asset on the stand-in server: the asset's trigger rules, changed on the server
 * and pushed to the player's socket room, decide which content a sensor message switches to.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTriggerTest {
    /** App reads the keys when it starts, before the first test's instance is made. */
    @BeforeClass
    public static void keys() {
        System.setProperty("melrizo.accessKeyIdApiV5", "standin-key");
        System.setProperty("melrizo.secretAccessKeyApiV5", "standin-secret");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private App app;

    @Before
    public void setUp() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        write(data, "devices.json", "{\"dev-sensor\":{\"UUID\":\"dev-sensor\",\"_id\":\"d1\",\"secret\":\"s1\"}}");
        write(data, "assets.json", "{\"sensor-1\":{\"_id\":\"sensor-1\",\"type\":\"sensor\",\"triggerRules\":["
                + rule("door", "img-door") + "]}}");
        server = new BackendServer(data, 0, -1);
        server.start();
        app = App.getInstance();
        new AppPreferences(app).setCustomApiUrl("http://127.0.0.1:" + server.port() + "/");
        app.updateScheduler.connect("dev-sensor", "dev-sensor");
        waitFor(() -> app.updateScheduler.isConnected());
    }

    @After
    public void tearDown() throws Exception {
        app.updateScheduler.disconnect("dev-sensor");
        server.stop();
    }

    @Test
    public void pushedRuleChangeSwitchesContentOnTheNextSensorMessage() throws Exception {
        List<PlayerData> shown = new CopyOnWriteArrayList<>();
        SensorPort sensor = new SensorPort(new KioskEventBridge(), new AssetController.Callback() {
            @Override public void onActivated() { }
            @Override public void onDataChanged(PlayerData playerData) { shown.add(playerData); }
            @Override public void onDeactivated() { }
        });
        Device device = new Device();
        device.sensorAssetId = "sensor-1";
        device.sensorComData = new ComData();
        ComConnection connection = new ComConnection();
        connection.path = "/dev/ttyUSB0";
        device.sensorComData.connections = Collections.singletonList(connection);
        sensor.applyDevice(device);
        assertTrue(sensor.isActive());
        Thread.sleep(1000);
        idle();

        // The first rules wait for "door": a "motion" message plays nothing.
        sensor.onFrame(new CecState("ascii", "motion"));
        Thread.sleep(500);
        idle();
        assertTrue(shown.isEmpty());

        // The server's rules now play img-motion on "motion" and push the change to the asset's room.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/admin/assets/sensor-1").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(("{\"_id\":\"sensor-1\",\"type\":\"sensor\",\"triggerRules\":["
                + rule("motion", "img-motion") + "]}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());

        waitFor(() -> {
            sensor.onFrame(new CecState("ascii", "motion"));
            return !shown.isEmpty();
        });
        assertEquals("img-motion", ((DisplayData) shown.get(0)).currentAssetId);
        sensor.stop();
    }

    private static String rule(String event, String assetId) {
        return "{\"event\":\"" + event + "\",\"currentType\":\"asset\",\"currentAssetId\":\"" + assetId
                + "\",\"asset\":{\"_id\":\"" + assetId + "\",\"appType\":\"image\"}}";
    }

    private static void write(Path dir, String name, String json) throws Exception {
        Files.write(dir.resolve(name), json.getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
