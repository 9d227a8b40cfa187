package kiosk;

import static host.StartedApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;


import host.StartedApp;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A paired device plays a kiosk web page; the page starts a kiosk session and plays its web link,
 * which opens over the screen in the kiosk web page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class KioskWebLinkTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;

    @Before
    public void setUp() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Files.createDirectories(data.resolve("files"));
        Files.write(data.resolve("files/menu.html"), "<html><body>Menu</body></html>".getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("files/link.html"), "<html><body>Link</body></html>".getBytes(StandardCharsets.UTF_8));
        device = new StartedApp(data);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void webLinkThePagePlaysOpensInTheKioskWebPage() throws Exception {
        device.pairAndAssign("{\"_id\":\"web-1\",\"type\":\"web\",\"appType\":\"web\",\"duration\":60,\"messagingRequired\":true,"
                + "\"webLink\":\"" + device.url("files/menu.html") + "\"}");
        device.run(60, () -> pageBridge() != null);
        Object bridge = pageBridge();
        assertNotNull(bridge);

        // What the page's script sends through its "Android" bridge: the session, then the player to play.
        String link = device.url("files/link.html");
        send(bridge, "loadMedias", "{\"id\":\"k-1\",\"sid\":\"s-1\",\"preloadLevel\":3,"
                + "\"args\":[{\"id\":\"u-1\",\"type\":\"url\",\"url\":\"" + link + "\",\"duration\":30}]}");
        send(bridge, "playMedia", "{\"sid\":\"s-1\",\"args\":[{\"id\":\"u-1\",\"type\":\"url\"}]}");
        device.run(10, () -> kioskPage() != null);

        WebFragment page = kioskPage();
        assertNotNull(page);
        assertEquals(link, shadowOf(page.getWebView()).getLastLoadedUrl());
    }

    private static void send(Object bridge, String command, String payload) throws Exception {
        Method receive = bridge.getClass().getMethod("receiveMessage", String.class);
        receive.setAccessible(true);
        receive.invoke(bridge, "{\"event\":\"sendDataToPlayer\",\"data\":{\"command\":\"" + command
                + "\",\"payload\":" + payload + "}}");
    }

    /** The script bridge of the web page on the screen, once it shows one. */
    private Object pageBridge() {
        WebView web = find(device.activity.getWindow().getDecorView(), WebView.class);
        return web == null ? null : shadowOf(web).getJavascriptInterface("Android");
    }

    /** The kiosk web page hosted anywhere on the screen, once its WebView exists. */
    private WebFragment kioskPage() {
        return findWebFragment(((FragmentActivity) device.activity).getSupportFragmentManager());
    }

    private static WebFragment findWebFragment(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof WebFragment && ((WebFragment) f).getWebView() != null) return (WebFragment) f;
            WebFragment inner = f.isAdded() ? findWebFragment(f.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }
}
