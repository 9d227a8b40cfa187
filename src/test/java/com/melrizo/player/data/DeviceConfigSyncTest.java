package com.melrizo.player.data;

import android.app.Application;
import android.os.Looper;

import androidx.databinding.ObservableBoolean;

import app.display.HdmiDisplayController;
import app.settings.AppPreferences;
import app.socket.CommandCallback;
import app.socket.ServerSelector;
import app.socket.SocketDeviceClient;

import com.google.gson.Gson;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.util.ApiKeys;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import repository.DefaultAutoUpdateRepository;
import repository.Repository;
import scheduler.DefaultSchedulerProvider;
import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device sync job: with the socket off, polling fetches the device over REST and stores it,
 * and the heartbeat reaches the server; both leave their timestamps.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private DeviceConfigSync sync;

    @Before
    public void setUp() throws Exception {
        // The native-key stand-in hands these to ApiKeys: the request-signing key pair.
        System.setProperty("melrizo.accessKeyIdApiV5", "standin-key");
        System.setProperty("melrizo.secretAccessKeyApiV5", "standin-secret");
        Path data = tmp.newFolder("data").toPath();
        Files.write(data.resolve("devices.json"), ("{\"dev-sync\":{\"UUID\":\"dev-sync\",\"_id\":\"ds1\",\"secret\":\"s\","
                + "\"accountId\":\"acc\",\"lastUpdatedDate\":\"2026-02-01T00:00:00.000Z\"}}").getBytes(StandardCharsets.UTF_8));
        server = new BackendServer(data, 0, -1);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        if (sync != null) sync.stopWorking();
        server.stop();
    }

    @Test
    public void pollingStoresTheDeviceAndHeartbeatReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(app);
        prefs.setCustomApiUrl("http://127.0.0.1:" + server.port() + "/");
        DefaultSchedulerProvider schedulers = new DefaultSchedulerProvider();
        DefaultAutoUpdateRepository store = new DefaultAutoUpdateRepository(prefs, new Gson(), schedulers,
                new app.playback2.SlideCacheManager());
        Repository servers = new Repository(prefs);
        SocketDeviceClient socket = new SocketDeviceClient(new ApiKeys(), schedulers,
                new ServerSelector(prefs, store, servers));
        RequestProxy proxy = new RequestProxy(app, new RestDataDomain(app), socket, null, null, null,
                new tracking.CompletionTracker(), null);
        sync = new DeviceConfigSync("dev-sync", socket, proxy, store, schedulers,
                new HdmiDisplayController(app), servers, prefs, new DeviceConfigSync.PollingListener() {
                    @Override
                    public boolean shouldHandle(CommandCallback callback) {
                        return false;
                    }

                    @Override
                    public void onStateChanged(boolean connected, CommandCallback callback) {
                    }

                    @Override
                    public void onComCommand(ComConnection connection, List supportedSettings, CommandCallback callback) {
                    }
                });

        sync.startWorking(new DeviceConfigSync.PollingData("dev-sync", false, 60, 300, 60, new ObservableBoolean(true)));
        for (int i = 0; i < 80 && (prefs.getDayLastCheck() == 0 || prefs.getDayLastHeartbeat() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(prefs.getDayLastCheck() > 0);
        assertTrue(prefs.getDayLastHeartbeat() > 0);
        Device stored = store.getDevice();
        assertEquals("ds1", stored._id);
    }
}
