package com.melrizo.player.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrizo.player.R;

import host.StartedApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The main screen's indicators from the app's start: the offline indicator and the powered-by logo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class IndicatorsTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void offlineIndicatorShowsAMinuteAfterTheNetworkDropsAndGoesWhenItReturns() throws Exception {
        device = new StartedApp(tmp.newFolder("data").toPath());
        device.waitForText(R.id.pairing_code, 30);
        ConnectivityManager cm = device.app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        shadowOf(cm).setActiveNetworkInfo(null);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.run(30, () -> false);
        assertTrue(!device.activity.findViewById(R.id.offline_indicator).isShown());
        device.run(45, () -> device.activity.findViewById(R.id.offline_indicator).isShown());
        assertTrue(device.activity.findViewById(R.id.offline_indicator).isShown());

        shadowOf(cm).setActiveNetworkInfo(online);
        StartedApp.host(device.app);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.run(10, () -> !device.activity.findViewById(R.id.offline_indicator).isShown());
        assertTrue(!device.activity.findViewById(R.id.offline_indicator).isShown());
    }

    @Test
    public void poweredByLogoShowsWhereAndHowTheConfigPlacesIt() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Files.createDirectories(data.resolve("files/media"));
        Files.copy(Paths.get("stubs/server/data/files/welcome.png"), data.resolve("files/media/one.png"));
        Files.write(data.resolve("config.json"), ("[{\"_id\":\"cfg-1\",\"powerbyMelriZo\":{\"opacity\":50,"
                + "\"position\":{\"top\":2,\"left\":3}}}]").getBytes(StandardCharsets.UTF_8));
        device = new StartedApp(data);
        device.pairAndAssignWith("\"powerbyMelriZo\":true,\"accountStatus\":true,", "{\"_id\":\"img-1\",\"type\":\"file\","
                + "\"fileType\":\"image\",\"appType\":\"image\",\"duration\":3,\"bucket\":\"media\",\"AWSS3ID\":\"one.png\"}");
        device.run(30, () -> logo() != null);

        ImageView logo = logo();
        assertNotNull(logo);
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) logo.getLayoutParams()).gravity);
        assertEquals(0.5f, logo.getAlpha(), 0.001f);
    }

    private ImageView logo() {
        PowerByMelrizoView view = device.activity.findViewById(R.id.power_by_view);
        return view == null ? null : StartedApp.find(view, ImageView.class);
    }
}
