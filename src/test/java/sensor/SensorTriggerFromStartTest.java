package sensor;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import host.StartedApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the app's start: a paired device with a sensor on its serial adapter plays its playlist;
 * the server changes the sensor asset's trigger rules and pushes the change to the asset's room,
 * and the sensor's next message switches the screen to the rule's content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SensorTriggerFromStartTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;
    private UsbManager usb;

    @Before
    public void setUp() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Files.createDirectories(data.resolve("files/media"));
        Path png = Paths.get("stubs/server/data/files/welcome.png");
        Files.copy(png, data.resolve("files/media/one.png"));
        Files.copy(png, data.resolve("files/media/two.png"));
        device = new StartedApp(data);
        usb = StartedApp.attachSerialAdapter(device.app);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void pushedRuleChangeSwitchesTheScreenOnTheNextSensorMessage() throws Exception {
        device.admin("PUT", "assets/sensor-1", sensorAsset("door", "img-door"));
        device.pairAndAssignWith("\"sensorAssetId\":\"sensor-1\",\"sensorComData\":{\"connections\":[{\"path\":\"0\"}]},",
                image("img-1", "one.png"));
        device.run(60, () -> "img-1".equals(device.currentSlide()) && sensorSays("motion"));

        // The first rules wait for "door": "motion" leaves the playlist on screen.
        device.run(3, () -> false);
        assertEquals("img-1", device.currentSlide());

        device.admin("PUT", "assets/sensor-1", sensorAsset("motion", "img-motion"));
        device.run(60, () -> sensorSays("motion") && "img-motion".equals(device.currentSlide()));
        assertEquals("img-motion", device.currentSlide());
    }

    private static String sensorAsset(String event, String assetId) {
        return "{\"_id\":\"sensor-1\",\"type\":\"sensor\",\"triggerRules\":[{\"event\":\"" + event + "\","
                + "\"currentType\":\"asset\",\"currentAssetId\":\"" + assetId + "\",\"asset\":" + image(assetId, "two.png") + "}]}";
    }

    private static String image(String id, String file) {
        return "{\"_id\":\"" + id + "\",\"type\":\"file\",\"fileType\":\"image\",\"appType\":\"image\","
                + "\"duration\":30,\"bucket\":\"media\",\"AWSS3ID\":\"" + file + "\"}";
    }

    /** The sensor sends one line on the adapter's first port; false while the app has not opened it. */
    private boolean sensorSays(String line) {
        UsbSerialPort port = UsbSerialProber.getDefaultProber().findAllDrivers(usb).get(0).getPorts().get(0);
        try {
            port.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII), 100);
            return true;
        } catch (Exception notOpen) {
            return false;
        }
    }
}
