package com.melrizo.player.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.widget.TextView;

import app.settings.AppPreferences;

import com.melrizo.player.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.BackendServer;

/**
 * The app from its start against the stand-in server on this machine, reached through the app's
 * own custom-server setting: pairing a new device, then playing the playlist the server assigns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class PairingPlaybackTest {
    static {
        // The native-key stand-in hands these to ApiKeys: the request-signing key pair.
        System.setProperty("melrizo.accessKeyIdApiV5", "standin-key");
        System.setProperty("melrizo.secretAccessKeyApiV5", "standin-secret");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Files.createDirectories(data.resolve("files"));
        Path png = Paths.get("stubs/server/data/files/welcome.png");
        Files.copy(png, data.resolve("files/one.png"));
        Files.copy(png, data.resolve("files/two.png"));
        Files.write(data.resolve("files/page.html"), "<html><body>Page</body></html>".getBytes(StandardCharsets.UTF_8));
        server = new BackendServer(data, 0, -1);
        server.start();
        app = RuntimeEnvironment.getApplication();
        new AppPreferences(app).setCustomApiUrl(url(""));
        // The host: a locked signage device on a working network, storage mounted, permissions granted.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void newDeviceRegistersAndShowsItsPairCode() throws Exception {
        String shown = waitForText(R.id.pairing_code, 30);
        String devices = admin("GET", "state", null);
        assertTrue(devices, !shown.isEmpty() && devices.contains("\"pairingCode\":\"" + shown + "\""));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.port() + "/" + path;
    }

    private String admin(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url("admin/" + path)).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s", "");
    }

    /** Runs the app (its timers on RxJava's threads in real time, the main looper on Robolectric's clock). */
    private void run(long seconds, BooleanSupplier until) throws Exception {
        for (long ms = 0; ms < seconds * 1000 && !until.getAsBoolean(); ms += 200) {
            Thread.sleep(200);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && app.getPackageName().equals(next.getComponent().getPackageName())) {
                activity = launch(next);
            }
        }
    }

    private String waitForText(int id, long seconds) throws Exception {
        run(seconds, () -> text(id).length() > 0);
        return text(id);
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null || !view.isShown() ? "" : view.getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
