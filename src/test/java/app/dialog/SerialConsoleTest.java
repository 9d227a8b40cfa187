package app.dialog;

import static host.StartedApp.attachSerialAdapter;
import static host.StartedApp.written;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.playback.AssetController;
import sensor.SensorPort;
import serial.CecState;

/** RS-232 commands reach the (recording) serial port of an attached USB adapter. */
@RunWith(RobolectricTestRunner.class)
public class SerialConsoleTest {

    @Test
    public void commandTypedInTheConsoleReachesTheExternalPort() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbManager usbManager = attachSerialAdapter(activity);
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
    public void everyLineOfOneChunkFromTheDisplayIsReceived() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbManager usbManager = attachSerialAdapter(activity);
        CecHub hub = new CecHub(activity);
        List<String> received = new ArrayList<>();
        hub.addListener(new CecHub.CecListener() {
            @Override public void onReceived(String text) { received.add(text); }
            @Override public void onStateChanged(CecState state) { }
            @Override public void onConnectionChanged(boolean connected) { }
        });
        ComData data = new ComData();
        ComConnection connection = new ComConnection();
        connection.path = "0";
        data.connections = Collections.singletonList(connection);
        hub.setConnections(data);
        assertTrue(hub.isPortOpen());

        UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).get(0).getPorts().get(0)
                .write("PWR ON\r\nVOL 5\r\n".getBytes(StandardCharsets.US_ASCII), 100);
        for (int i = 0; i < 50 && received.size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("PWR ON", "VOL 5"), received);
        hub.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rs232CommandFromTheServerIsWrittenAndReportedTrue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbManager usbManager = attachSerialAdapter(activity);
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
