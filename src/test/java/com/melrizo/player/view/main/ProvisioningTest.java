package com.melrizo.player.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.melrizo.player.App;
import com.melrizo.player.util.AutoPairHelper;
import com.melrizo.player.util.provisioning.ProvisioningController;
import com.melrizo.player.vo.DeviceRequest;

import host.StartedApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Provisioning files on a USB stick or SD card, applied from the app's start against the stand-in
 * server: Wi-Fi (then a reboot), time zone, and the pairing code the device auto-pairs with under
 * the uuid it stores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land", shadows = ProvisioningTest.UsbStick.class)
public class ProvisioningTest {
    /** A USB stick mounted beside the built-in storage (Robolectric models only the built-in one). */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class UsbStick extends ShadowContextImpl {
        static File root;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            File[] builtIn = super.getExternalFilesDirs(type);
            if (root == null) return builtIn;
            File[] dirs = Arrays.copyOf(builtIn, builtIn.length + 1);
            dirs[builtIn.length] = new File(root, "Android/data/com.melrizo.player/files");
            return dirs;
        }
    }

    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        File usb = UsbStick.root = tmp.newFolder("usb");
        write(new File(usb, "provisioning_wf01.xml"), "<WifiConfiguration><string name=\"SSID\">&quot;Lobby&quot;</string>"
                + "<string name=\"PreSharedKey\">&quot;lobby-pass&quot;</string></WifiConfiguration>");
        write(new File(usb, "provisioning_tz01.stp"), "{\"timezone\":\"Asia/Tokyo\"}");
        write(new File(usb, "provisioning_pc01.cfg"), "{\"pairingCode\":\"AUTO42\"}");
        device = new StartedApp(tmp.newFolder("data").toPath());
    }

    @After
    public void tearDown() throws Exception {
        UsbStick.root = null;
        device.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void provisioningFilesAreAppliedAndTheDeviceAutoPairsUnderItsStoredUuid() throws Exception {
        device.run(30, () -> App.getInstance().sessionStore.getRequest().isPaired());

        WifiManager wifi = device.app.getSystemService(WifiManager.class);
        assertEquals("\"Lobby\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals(1, shadowOf(device.app.getSystemService(PowerManager.class)).getRebootReasons().size());
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());

        String uuid = AutoPairHelper.getStoredUuid(device.app);
        DeviceRequest request = App.getInstance().sessionStore.getRequest();
        assertTrue(request.isPaired());
        assertEquals(uuid, request.UUID);
        JsonObject record = JsonParser.parseString(device.admin("GET", "state", null)).getAsJsonObject()
                .getAsJsonObject("devices").getAsJsonObject(uuid);
        assertEquals("AUTO42", record.get("autoPairCode").getAsString());
        assertEquals(uuid, record.get("cpuid").getAsString());
    }

    @Test
    public void provisioningConfigIsSentOncePerVersionAndSetsTheTimeZone() throws Exception {
        // The standalone-tablet build provisions from provisioning.json; this build is no such
        // tablet, so the test drives the app's provisioning controller itself with the app's parts.
        device.run(30, () -> App.getInstance().sessionStore.getRequest().isPaired());
        String uuid = App.getInstance().sessionStore.getRequest().UUID;
        write(new File(UsbStick.root, "provisioning.json"), "{\"_id\":\"prov-1\",\"lastUpdatedDate\":\"2026-01-01\","
                + "\"name\":\"Lobby\",\"tz\":\"Europe/Paris\",\"wifis\":[]}");
        App app = App.getInstance();
        boolean[] ready = {false};
        ProvisioningController provisioning = new ProvisioningController(app, app.clock, app.featureFlags,
                app.sessionStore, app.requestProxy, isReady -> ready[0] = isReady);

        provisioning.provision(uuid, true);
        // The version counts as sent once the server's answer is stored.
        device.run(20, () -> app.featureFlags.getProvisioningProcessing() != null);
        provisioning.refresh();
        device.run(3, () -> false);

        JsonArray sent = provisioningRequests(uuid);
        assertEquals(sent.toString(), 1, sent.size());
        JsonObject body = sent.get(0).getAsJsonObject().getAsJsonObject("body");
        assertEquals("Lobby", body.get("name").getAsString());
        assertTrue(ready[0]);
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
    }

    /** The provisioning requests the stand-in recorded for this device. */
    private JsonArray provisioningRequests(String uuid) {
        JsonObject record = JsonParser.parseString(device.admin("GET", "state", null)).getAsJsonObject()
                .getAsJsonObject("devices").getAsJsonObject(uuid);
        JsonArray out = new JsonArray();
        if (record.has("requests")) {
            for (JsonElement request : record.getAsJsonArray("requests")) {
                if (request.getAsJsonObject().get("request").getAsString().endsWith("/provisioning")) out.add(request);
            }
        }
        return out;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
