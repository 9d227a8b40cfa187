package app.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;

import com.hoho.android.usbserial.driver.RecordingSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.melrizo.player.R;
import com.melrizo.player.util.CecHub;
import com.melrizo.player.util.KioskEventBridge;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.ComData;
import com.melrizo.player.vo.ComItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.playback.AssetController;
import sensor.SensorPort;

/** RS-232 commands reach the (recording) serial port of an attached USB adapter. */
@RunWith(RobolectricTestRunner.class)
public class SerialConsoleTest {

    private static UsbManager attachAdapter(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6010, 0, 0, 0,
                "FTDI", "Dual RS232", "1.0", new UsbConfiguration[0], null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "A1"; }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return usbManager;
    }

    private static byte[] written(UsbManager usbManager, int port) {
        return ((RecordingSerialDriver.RecordingSerialPort) UsbSerialProber.getDefaultProber()
                .findAllDrivers(usbManager).get(0).getPorts().get(port)).getWritten();
    }

    @Test
    public void commandTypedInTheConsoleReachesTheExternalPort() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbManager usbManager = attachAdapter(activity);
        CecHub hub = new CecHub(activity);
        ComData data = new ComData();
        ComConnection connection = new ComConnection();
        connection.path = "1";
        data.connections = Collections.singletonList(connection);
        hub.setConnections(data);
        SensorPort sensor = new SensorPort(new KioskEventBridge(), new AssetController.Callback() {
            @Override public void onActivated() { }
            @Override public void onDataChanged(com.melrizo.player.vo.PlayerData playerData) { }
            @Override public void onDeactivated() { }
        });
        SerialDialog dialog = new SerialDialog(activity, hub, sensor);
        dialog.show();

        dialog.findViewById(R.id.open_external_button).performClick();
        assertTrue(hub.isPortOpen());
        ((EditText) dialog.findViewById(R.id.command_input)).setText("PWR ON");
        dialog.findViewById(R.id.send_button).performClick();

        assertArrayEquals("PWR ON\r\n".getBytes(StandardCharsets.US_ASCII), written(usbManager, 1));
        assertEquals(0, written(usbManager, 0).length);
        dialog.dismiss();
        hub.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rs232CommandFromTheServerIsWrittenAndReportedTrue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbManager usbManager = attachAdapter(activity);
        ComConnection connection = new ComConnection();
        connection.baudRate = 9600;
        connection.eol = "\r";
        ComItem item = new ComItem();
        item.value = "VOL 20";
        item.eol = "\r";
        List<Object> results = new ArrayList<>();

        new CecHub(activity).send(connection, Collections.singletonList(item), results::add);

        assertEquals(Collections.singletonList(Boolean.TRUE), results);
        assertArrayEquals("VOL 20\r".getBytes(StandardCharsets.US_ASCII), written(usbManager, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
