package host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.hoho.android.usbserial.driver.RecordingSerialDriver;
import com.melrizo.player.R;
import com.melrizo.player.view.slide.data.SlideData;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import app.settings.AppPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import slide.pager.SlidePagerAdapter;

import standin.BackendServer;

/**
 * Test helper: the app started from its launcher on the test host against the stand-in server on this
 * machine, reached through the app's own custom-server setting. Tests call {@link #keys()} from their
 * {@code @BeforeClass} (before Robolectric creates the App), then build one of these in {@code @Before}.
 */
public class StartedApp {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendServer server;
    public Activity activity;

    /** The native-key stand-in hands these to ApiKeys: the request- and file-signing key pairs. */
    public static void keys() {
        System.setProperty("melrizo.accessKeyIdApiV5", "standin-key");
        System.setProperty("melrizo.secretAccessKeyApiV5", "standin-secret");
        System.setProperty("melrizo.accessKeyId", "standin-file-key");
        System.setProperty("melrizo.secretAccessKey", "standin-file-secret");
    }

    /** Starts the stand-in server on this data folder (created if missing), the host, then the app. */
    public StartedApp(Path data) throws Exception {
        Files.createDirectories(data.resolve("files/media"));
        server = new BackendServer(data, 0, -1);
        server.start();
        new AppPreferences(app).setCustomApiUrl(url(""));
        host(app);
        activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The host: a locked signage device on a working network, storage mounted, permissions granted. */
    public static void host(Application app) throws Exception {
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
    }

    /** Plugs a USB serial adapter into the host (the serial stand-in drives any USB device); its UsbManager. */
    public static UsbManager attachSerialAdapter(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6010, 0, 0, 0,
                "FTDI", "Dual RS232", "1.0", new UsbConfiguration[0], null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "A1"; }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return usbManager;
    }

    /** What the app has written to this port of the attached adapter. */
    public static byte[] written(UsbManager usbManager, int port) {
        return ((RecordingSerialDriver.RecordingSerialPort) UsbSerialProber.getDefaultProber()
                .findAllDrivers(usbManager).get(0).getPorts().get(port)).getWritten();
    }

    /** Destroys the activities this test launched, so none outlives it into the next, then stops the server. */
    public void stop() throws Exception {
        while (!launched.isEmpty()) launched.remove(launched.size() - 1).close();
        ShadowLooper.idleMainLooper();
        server.stop();
    }

    /** Pauses and resumes the display screen, as leaving it and coming back to it does. */
    public void pauseAndResume() {
        for (ActivityController<? extends Activity> controller : launched) {
            if (controller.get() == activity) controller.pause().resume();
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.port() + "/" + path;
    }

    /** Calls the stand-in's admin routes; the answer without white space. */
    public String admin(String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url("admin/" + path)).openConnection();
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s", "");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Pairs the device showing its code once it is connected; the server's device record. */
    public JsonObject pair() throws Exception {
        String code = waitForText(com.melrizo.player.R.id.pairing_code, 30);
        run(30, () -> !admin("GET", "state", null).contains("\"connected\":[]"));
        return JsonParser.parseString(admin("POST", "pair/" + code, "{}")).getAsJsonObject();
    }

    /** Pairs the shown code, then has the server assign the device a playlist of these assets (JSON objects). */
    public JsonObject pairAndAssign(String... assets) throws Exception {
        return pairAndAssignWith("", assets);
    }

    /** As {@link #pairAndAssign}, with more fields for the device record ({@code "name":value,} each). */
    public JsonObject pairAndAssignWith(String fields, String... assets) throws Exception {
        JsonObject paired = pair();
        assign(paired.get("UUID").getAsString(), "pl-1", fields, assets);
        return paired;
    }

    /** Has the server assign this device the playlist of this id and these assets, with more fields for its record. */
    public void assign(String uuid, String playlistId, String fields, String... assets) {
        String playlist = "{\"_id\":\"" + playlistId + "\",\"name\":\"Main\",\"options\":{},\"lastUpdatedDate\":\"2026-01-01T00:00:00.000Z\","
                + "\"assets\":[" + String.join(",", assets) + "]}";
        admin("PUT", "playlists/" + playlistId, playlist);
        admin("PUT", "devices/" + uuid,
                "{" + fields + "\"currentType\":\"playlist\",\"currentPlaylistId\":\"" + playlistId + "\",\"playlist\":" + playlist + "}");
    }

    /** Runs the app (its timers on RxJava's threads in real time, the main looper on Robolectric's clock). */
    public void run(long seconds, BooleanSupplier until) throws Exception {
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

    public String waitForText(int id, long seconds) throws Exception {
        run(seconds, () -> text(id).length() > 0);
        return text(id);
    }

    /** The text of the shown view with this id, or "" when none shows. */
    public String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null || !view.isShown() ? "" : view.getText().toString();
    }

    /** The slide on the current page of the first shown slide pager under this view, or null before one shows. */
    public static SlideData slide(View view) {
        ViewPager pager = view == null ? null : find(view, ViewPager.class);
        if (pager == null || !(pager.getAdapter() instanceof SlidePagerAdapter)) return null;
        return ((SlidePagerAdapter) pager.getAdapter()).getSlideData(pager.getCurrentItem());
    }

    /** The id of the asset on that slide, or null before one shows. */
    public static String assetId(View view) {
        SlideData slide = slide(view);
        return slide == null || slide.assets == null ? null : slide.assets._id;
    }

    /** The id of the asset on the display screen's current page, or null before it shows one. */
    public String currentSlide() {
        return assetId(activity.getWindow().getDecorView());
    }

    /** The names of the first count slides the display screen shows in turn, waiting at most this long. */
    public List<String> slidesInTurn(int seconds, int count) throws Exception {
        return slidesInTurn(seconds, count, SlideData::getName);
    }

    /** The labels (a name, an asset id) of the first count slides the display screen shows in turn, waiting at most this long. */
    public List<String> slidesInTurn(int seconds, int count, Function<SlideData, String> label) throws Exception {
        List<String> shown = new ArrayList<>();
        run(seconds, () -> {
            SlideData slide = slide(activity.getWindow().getDecorView());
            String name = slide == null ? null : label.apply(slide);
            if (name != null && (shown.isEmpty() || !name.equals(shown.get(shown.size() - 1)))) shown.add(name);
            return shown.size() >= count;
        });
        return shown;
    }

    /** Taps the drawer's row for this item as the list delivers it, and lets the main looper run. */
    public static void tap(Activity activity, int itemId) {
        ListView list = activity.findViewById(R.id.menu_list);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (list.getAdapter().getItemId(p) == itemId) {
                list.performItemClick(list.getAdapter().getView(p, null, list), p, itemId);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no drawer row " + itemId);
    }

    public static <T> T find(View view, Class<T> type) {
        return find(view, type, View.NO_ID);
    }

    /** The first shown view of this type (and id, unless NO_ID) in the tree. */
    public static <T> T find(View view, Class<T> type, int id) {
        if (type.isInstance(view) && view.isShown() && (id == View.NO_ID || view.getId() == id)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }
}
