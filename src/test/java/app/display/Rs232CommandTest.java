package app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hoho.android.usbserial.driver.RecordingSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import host.StartedApp;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's MDM "rs232" command, pushed over the socket to the started app, reaches the USB serial port. */
@RunWith(RobolectricTestRunner.class)
public class Rs232CommandTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;

    @Before
    public void setUp() throws Exception {
        device = new StartedApp(tmp.newFolder("data").toPath());
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void rs232CommandFromTheServerIsWrittenToTheSerialPort() throws Exception {
        UsbManager usb = (UsbManager) device.app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
                "FTDI", "RS232", "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "A1"; }
                }), true);
        device.run(30, () -> !device.admin("GET", "state", null).contains("\"connected\":[]"));
        String player = JsonParser.parseString(device.admin("GET", "state", null))
                .getAsJsonObject().getAsJsonArray("connected").get(0).getAsString();

        String value = "{\"externalCom\":{\"baudRate\":9600},\"data\":[{\"value\":\"PWR ON\",\"eol\":\"\\r\"}]}";
        JsonObject command = new JsonObject();
        command.addProperty("commandType", "rs232");
        command.addProperty("value", value);
        CompletableFuture<String> ack = CompletableFuture.supplyAsync(() -> device.admin("POST", "command/" + player, command.toString()));
        device.run(30, ack::isDone);

        assertTrue(ack.get(), ack.get().contains("\"timedOut\":false") && ack.get().contains("OK"));
        RecordingSerialDriver.RecordingSerialPort port = (RecordingSerialDriver.RecordingSerialPort)
                UsbSerialProber.getDefaultProber().findAllDrivers(usb).get(0).getPorts().get(0);
        assertArrayEquals("PWR ON\r".getBytes(StandardCharsets.US_ASCII), port.getWritten());
    }
}
