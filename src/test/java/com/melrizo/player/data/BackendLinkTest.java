package com.melrizo.player.data;

import android.app.Application;
import android.os.Looper;

import app.settings.AppPreferences;
import app.socket.ServerSelector;
import app.socket.SocketDeviceClient;

import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.util.ApiKeys;
import com.melrizo.player.vo.Assets;

import org.json.JSONObject;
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

import repository.DefaultAutoUpdateRepository;
import repository.Repository;
import scheduler.DefaultSchedulerProvider;
import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's links to the backend, against the stand-in server started on this machine and
 * reached through the player's own custom-server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendLinkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The native-key stand-in hands these to ApiKeys: the request-signing key pair.
        System.setProperty("melrizo.accessKeyIdApiV5", "standin-key");
        System.setProperty("melrizo.secretAccessKeyApiV5", "standin-secret");
        Path data = tmp.newFolder("data").toPath();
        write(data, "devices.json", "{\"dev-link-1\":{\"UUID\":\"dev-link-1\",\"_id\":\"d1\",\"secret\":\"s1\","
                + "\"lastUpdatedDate\":\"2026-01-01T00:00:00.000Z\"},"
                + "\"taken-uuid\":{\"UUID\":\"taken-uuid\",\"_id\":\"foreign-id\",\"secret\":\"someone-else\"}}");
        write(data, "assets.json", "{\"asset-1\":{\"_id\":\"asset-1\",\"appType\":\"image\"}}");
        int port;
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Files.createDirectories(data.resolve("files"));
        Files.write(data.resolve("files").resolve("player.apk"), new byte[] {0x50, 0x4b, 3, 4, 1, 2, 3});
        write(data, "app.json", "{\"version\":\"9.9.9\",\"url\":\"http://127.0.0.1:" + port + "/files/player.apk\"}");
        server = new BackendServer(data, port, -1);
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(app);
        prefs.setCustomApiUrl("http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static void write(Path dir, String name, String json) throws Exception {
        Files.write(dir.resolve(name), json.getBytes(StandardCharsets.UTF_8));
    }

    private SocketDeviceClient connectedSocket() throws Exception {
        DefaultSchedulerProvider schedulers = new DefaultSchedulerProvider();
        ServerSelector selector = new ServerSelector(prefs,
                new DefaultAutoUpdateRepository(prefs, new com.google.gson.Gson(), schedulers,
                        new app.playback2.SlideCacheManager()),
                new Repository(prefs));
        SocketDeviceClient socket = new SocketDeviceClient(new ApiKeys(), schedulers, selector);
        socket.connect("dev-link-1", "dev-link-1");
        for (int i = 0; i < 100 && !socket.isConnected(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return socket;
    }

    @Test
    public void restCallIsAnsweredFromTheServersRecords() {
        Assets asset = new RestDataDomain(app).fetchAsset("asset-1").blockingGet();
        assertEquals("image", asset.mAppType);
    }

    @Test
    public void socketEmitIsAnsweredInTheAck() throws Exception {
        SocketDeviceClient socket = connectedSocket();
        assertTrue(socket.isConnected());
        JSONObject asset = socket.findAssetById("asset-1").blockingGet();
        assertEquals("asset-1", asset.getString("_id"));
        JSONObject heartbeat = socket.updateHeartBeat(true).blockingGet();
        assertEquals("Y", heartbeat.getString("hdmiActive"));
        socket.disconnect("dev-link-1");
    }

    @Test
    public void roomsJoinedOfflineAreJoinedOnConnect() throws Exception {
        java.util.List<String> changed = new java.util.concurrent.CopyOnWriteArrayList<>();
        DefaultSchedulerProvider schedulers = new DefaultSchedulerProvider();
        SocketDeviceClient socket = new SocketDeviceClient(new ApiKeys(), schedulers, new ServerSelector(prefs,
                new DefaultAutoUpdateRepository(prefs, new com.google.gson.Gson(), schedulers,
                        new app.playback2.SlideCacheManager()),
                new Repository(prefs)));
        socket.addListener(new app.socket.DeviceEventListener() {
            @Override public void onAssetChanged(String id) { changed.add(id); }
            @Override public void onConnected() { }
            @Override public void onDisconnected() { }
            @Override public void onDeviceChanged() { }
            @Override public boolean onRelaunch(app.socket.CommandCallback callback) { return false; }
            @Override public boolean onHdmiCec(boolean on, app.socket.CommandCallback callback) { return false; }
            @Override public boolean onRs232(com.melrizo.player.vo.ComConnection c, java.util.List data,
                                             app.socket.CommandCallback callback) { return false; }
        });
        socket.subscribe("asset", "asset-1");
        socket.connect("dev-link-1", "dev-link-1");
        for (int i = 0; i < 100 && !socket.isConnected(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        java.net.HttpURLConnection put = (java.net.HttpURLConnection)
                new java.net.URL(prefs.getCustomApiUrl() + "admin/assets/asset-1").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write("{\"appType\":\"video\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());
        for (int i = 0; i < 50 && changed.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(java.util.Collections.singletonList("asset-1"), changed);
        socket.disconnect("dev-link-1");
    }

    @Test
    public void registrationRegeneratesATakenUuid() {
        RequestProxy proxy = new RequestProxy(app, new RestDataDomain(app), null,
                new app.settings.AppSettings(app), new app.settings.BackoffPolicy(),
                new RegisterDeviceBuilder(app, new settings.BuildInfoProvider(app)),
                new tracking.CompletionTracker(), null);
        com.melrizo.player.vo.DeviceRest res = proxy.registerDevice("taken-uuid", false).blockingGet();
        assertTrue(!"foreign-id".equals(res._id));
        assertEquals(com.melrizo.player.util.DeviceUtils.getDeviceUuid(), res.secret);
    }

    @Test
    public void newerPlayerBuildIsDownloadedAndInstalled() {
        String message = new player.PlayerRepository(app).updateApp(app, "5.19.61").blockingGet();
        assertTrue(message, message.contains("9.9.9"));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        String same = new player.PlayerRepository(app).updateApp(app, "9.9.9").blockingGet();
        assertTrue(same, same.contains("up to date"));
    }

    @Test
    public void socketDownFallsBackToRest() {
        DefaultSchedulerProvider schedulers = new DefaultSchedulerProvider();
        ServerSelector selector = new ServerSelector(prefs,
                new DefaultAutoUpdateRepository(prefs, new com.google.gson.Gson(), schedulers,
                        new app.playback2.SlideCacheManager()),
                new Repository(prefs));
        // Never connected: every socket request fails at once and RequestProxy asks REST.
        SocketDeviceClient socket = new SocketDeviceClient(new ApiKeys(), schedulers, selector);
        RequestProxy proxy = new RequestProxy(app, new RestDataDomain(app), socket, null, null, null,
                new tracking.CompletionTracker(), null);
        Assets asset = proxy.fetchAsset("asset-1").blockingGet();
        assertEquals("image", asset.mAppType);
    }
}
