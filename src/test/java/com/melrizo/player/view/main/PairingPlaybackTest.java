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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.settings.AppPreferences;

import com.melrizo.player.R;
import com.melrizo.player.view.slide.data.SlideData;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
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

import slide.pager.SlidePagerAdapter;
import standin.BackendServer;

/**
 * The app from its start against the stand-in server on this machine, reached through the app's
 * own custom-server setting: pairing a new device, then playing the playlist the server assigns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class PairingPlaybackTest {
    @BeforeClass
    public static void keys() {
        // Before Robolectric creates the App (a static block may run only after it has).
        // The native-key stand-in hands these to ApiKeys: the request- and file-signing key pairs.
        System.setProperty("melrizo.accessKeyIdApiV5", "standin-key");
        System.setProperty("melrizo.secretAccessKeyApiV5", "standin-secret");
        System.setProperty("melrizo.accessKeyId", "standin-file-key");
        System.setProperty("melrizo.secretAccessKey", "standin-file-secret");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Files.createDirectories(data.resolve("files/media"));
        Path png = Paths.get("stubs/server/data/files/welcome.png");
        Files.copy(png, data.resolve("files/media/one.png"));
        Files.copy(png, data.resolve("files/media/two.png"));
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

    @Test
    public void pairedDevicePlaysItsPlaylistInOrderByDuration() throws Exception {
        pairAndAssign(image("img-1", "one.png"), image("img-2", "two.png"),
                "{\"_id\":\"web-1\",\"type\":\"web\",\"appType\":\"web\",\"duration\":3,\"webLink\":\"" + url("files/page.html") + "\"}");
        List<String> ids = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        List<Long> at = new ArrayList<>();
        long start = System.currentTimeMillis();
        run(60, () -> {
            String id = currentSlide();
            if (id != null && (ids.isEmpty() || !id.equals(ids.get(ids.size() - 1)))) {
                // Each page as it starts: its asset and what it shows (the image's error, the web page's address).
                ids.add(id);
                shown.add(id + " " + (id.startsWith("web") ? shadowOf(find(pager(), WebView.class)).getLastLoadedUrl() : errorShown()));
                at.add(System.currentTimeMillis() - start);
            }
            return ids.size() >= 4;
        });
        assertEquals(shown + " at " + at, Arrays.asList("img-1 null", "img-2 null", "web-1 " + url("files/page.html"), "img-1 null"), shown);
        for (int i = 1; i < at.size(); i++) {
            long step = at.get(i) - at.get(i - 1);
            assertTrue(shown + " at " + at, step > 2000 && step < 5000);
        }
    }

    @Test
    public void missingFileShowsTheErrorSlide() throws Exception {
        pairAndAssign(image("img-x", "missing.png"));
        run(40, () -> currentSlide() != null);
        assertEquals("img-x", currentSlide());
        String error = errorShown();
        assertTrue(error, error != null && error.contains(app.getString(R.string.file_not_found)));
    }

    private static String image(String id, String file) {
        return "{\"_id\":\"" + id + "\",\"type\":\"file\",\"fileType\":\"image\",\"appType\":\"image\","
                + "\"duration\":3,\"bucket\":\"media\",\"AWSS3ID\":\"" + file + "\"}";
    }

    /** Pairs the device showing its code on the server and assigns it a playlist of these assets. */
    private void pairAndAssign(String... assets) throws Exception {
        String code = waitForText(R.id.pairing_code, 30);
        run(30, () -> !admin("GET", "state", null).contains("\"connected\":[]"));
        JsonObject device = JsonParser.parseString(admin("POST", "pair/" + code, "{}")).getAsJsonObject();
        String playlist = "{\"_id\":\"pl-1\",\"name\":\"Main\",\"options\":{},\"lastUpdatedDate\":\"2026-01-01T00:00:00.000Z\","
                + "\"assets\":[" + String.join(",", assets) + "]}";
        admin("PUT", "playlists/pl-1", playlist);
        admin("PUT", "devices/" + device.get("UUID").getAsString(),
                "{\"currentType\":\"playlist\",\"currentPlaylistId\":\"pl-1\",\"playlist\":" + playlist + "}");
    }

    /** The id of the asset on the display screen's current page, or null before it shows one. */
    private String currentSlide() {
        ViewPager pager = pager();
        if (pager == null || !(pager.getAdapter() instanceof SlidePagerAdapter)) return null;
        SlideData slide = ((SlidePagerAdapter) pager.getAdapter()).getSlideData(pager.getCurrentItem());
        return slide == null || slide.assets == null ? null : slide.assets._id;
    }

    private ViewPager pager() {
        return find(activity.getWindow().getDecorView(), ViewPager.class);
    }

    /** The error text on the display screen's pages, or null when none shows one. */
    private String errorShown() {
        TextView error = find(pager(), TextView.class, R.id.error_text);
        return error != null && error.isShown() ? error.getText().toString() : null;
    }

    private static <T> T find(View view, Class<T> type) {
        return find(view, type, View.NO_ID);
    }

    /** The first shown view of this type (and id, unless NO_ID) in the tree. */
    private static <T> T find(View view, Class<T> type, int id) {
        if (type.isInstance(view) && view.isShown() && (id == View.NO_ID || view.getId() == id)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.port() + "/" + path;
    }

    private String admin(String method, String path, String json) {
        try {
            return call(method, path, json);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String call(String method, String path, String json) throws Exception {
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
