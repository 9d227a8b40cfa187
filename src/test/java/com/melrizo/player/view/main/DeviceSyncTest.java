package com.melrizo.player.view.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.hdmi.HdmiControlManager;
import android.hardware.usb.UsbManager;

import app.display.StandInTv;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.melrizo.player.App;
import com.melrizo.player.vo.Device;

import host.StartedApp;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/**
 * Device sync from the app's start against the stand-in server: heartbeat and poll, and the
 * commands the main screen's view model answers (clear data and restart, display power, COM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class DeviceSyncTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;
    private StandInTv tv;
    private UsbManager usb;

    @Before
    public void setUp() throws Exception {
        tv = new StandInTv().install();
        usb = StartedApp.attachSerialAdapter(App.getInstance());
        device = new StartedApp(tmp.newFolder("data").toPath());
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void heartbeatsReachTheServerAndThePollBringsAChangedDevice() throws Exception {
        String uuid = device.pair().get("UUID").getAsString();
        // Short intervals and no socket: changes now reach the device only through the poll.
        device.admin("PUT", "devices/" + uuid, "{\"heartbeatInterval\":1,\"pollingInterval\":2,\"wsDisabled\":true}");
        device.run(30, () -> device.admin("GET", "state", null).contains("\"connected\":[]"));
        device.admin("PUT", "devices/" + uuid, "{\"deviceName\":\"Lobby\"}");
        device.run(20, () -> stored() != null && "Lobby".equals(stored().deviceName));
        assertEquals("Lobby", stored().deviceName);

        String beat = record(uuid).get("lastHeartbeat").getAsString();
        device.run(10, () -> !beat.equals(record(uuid).get("lastHeartbeat").getAsString()));
        assertNotEquals(beat, record(uuid).get("lastHeartbeat").getAsString());
    }

    @Test
    public void clearDataCommandRestartsTheAppWhichRegistersAgain() throws Exception {
        // The app may restart itself where it may draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        String uuid = device.pair().get("UUID").getAsString();
        device.run(30, () -> stored() != null && stored().isPaired());
        String registered = record(uuid).get("deviceTime").getAsString();
        Activity before = device.activity;

        push(uuid, "{\"commandType\":\"refreshApp\"}", 30, () -> device.activity != before
                && !registered.equals(record(uuid).get("deviceTime").getAsString()));
        assertTrue(device.activity instanceof MainActivity && device.activity != before);
        // Its stored registration was cleared, so the restarted app registered its stored uuid again.
        assertNotEquals(registered, record(uuid).get("deviceTime").getAsString());
        assertEquals(uuid, App.getInstance().sessionStore.getRequest().UUID);
    }

    @Test
    public void displayPowerAndComCommandsReachTheirResult() throws Exception {
        String uuid = device.pair().get("UUID").getAsString();

        String off = push(uuid, "{\"commandType\":\"hdmiCEC\",\"command\":\"cecHDMIOff\"}", 70, null);
        assertTrue(off, off.contains("\"value\":\"OK\""));
        assertEquals(HdmiControlManager.POWER_STATUS_STANDBY, tv.power);
        String on = push(uuid, "{\"commandType\":\"hdmiCEC\",\"command\":\"cecHDMIOn\"}", 70, null);
        assertTrue(on, on.contains("\"value\":\"OK\""));
        assertEquals(HdmiControlManager.POWER_STATUS_ON, tv.power);

        String com = push(uuid, "{\"commandType\":\"rs232\",\"value\":\"{\\\"externalCom\\\":{\\\"baudRate\\\":9600,"
                + "\\\"eol\\\":\\\"\\\\r\\\"},\\\"data\\\":[{\\\"value\\\":\\\"PWR ON\\\",\\\"eol\\\":\\\"\\\\r\\\"}]}\"}", 70, null);
        assertTrue(com, com.contains("\"value\":\"OK\""));
        assertArrayEquals("PWR ON\r".getBytes(StandardCharsets.US_ASCII), StartedApp.written(usb, 0));
    }

    private static Device stored() {
        return App.getInstance().sessionStore.getDevice();
    }

    private JsonObject record(String uuid) {
        return JsonParser.parseString(device.admin("GET", "state", null)).getAsJsonObject()
                .getAsJsonObject("devices").getAsJsonObject(uuid);
    }

    /** Pushes a command while the app runs, until its answer comes back (or until this holds). */
    private String push(String uuid, String command, long seconds, java.util.function.BooleanSupplier until) throws Exception {
        String[] answer = {""};
        Thread admin = new Thread(() -> {
            try {
                answer[0] = device.admin("POST", "command/" + uuid, command);
            } catch (AssertionError unanswered) {
                // A command the app answers by restarting is still open when the server stops.
            }
        });
        admin.setDaemon(true);
        admin.start();
        device.run(seconds, () -> until != null ? until.getAsBoolean() : !admin.isAlive());
        return answer[0];
    }
}
