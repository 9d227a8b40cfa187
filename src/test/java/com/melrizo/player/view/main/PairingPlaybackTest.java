package com.melrizo.player.view.main;

import static host.StartedApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.melrizo.player.R;
import com.melrizo.player.view.slide.data.BlankSlideData;

import host.StartedApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * The app from its start against the stand-in server on this machine, reached through the app's
 * own custom-server setting: pairing a new device, then playing the playlist the server assigns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class PairingPlaybackTest {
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
        Files.createDirectories(data.resolve("files/media"));
        Path png = Paths.get("stubs/server/data/files/welcome.png");
        Files.copy(png, data.resolve("files/media/one.png"));
        Files.copy(png, data.resolve("files/media/two.png"));
        Files.write(data.resolve("files/page.html"), "<html><body>Page</body></html>".getBytes(StandardCharsets.UTF_8));
        device = new StartedApp(data);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void newDeviceRegistersAndShowsItsPairCode() throws Exception {
        String shown = device.waitForText(R.id.pairing_code, 30);
        String devices = device.admin("GET", "state", null);
        assertTrue(devices, !shown.isEmpty() && devices.contains("\"pairingCode\":\"" + shown + "\""));
    }

    @Test
    public void pairedDevicePlaysItsPlaylistInOrderByDuration() throws Exception {
        device.pairAndAssign(image("img-1", "one.png"), image("img-2", "two.png"),
                "{\"_id\":\"web-1\",\"type\":\"web\",\"appType\":\"web\",\"duration\":3,\"webLink\":\"" + device.url("files/page.html") + "\"}");
        List<String> ids = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        List<Long> at = new ArrayList<>();
        long start = System.currentTimeMillis();
        device.run(60, () -> {
            String id = device.currentSlide();
            if (id != null && (ids.isEmpty() || !id.equals(ids.get(ids.size() - 1)))) {
                // Each page as it starts: its asset and what it shows (the image's error, the web page's address).
                ids.add(id);
                shown.add(id + " " + (id.startsWith("web") ? shadowOf(find(pager(), WebView.class)).getLastLoadedUrl() : errorShown()));
                at.add(System.currentTimeMillis() - start);
            }
            return ids.size() >= 4;
        });
        assertEquals(shown + " at " + at, Arrays.asList("img-1 null", "img-2 null", "web-1 " + device.url("files/page.html"), "img-1 null"), shown);
        for (int i = 1; i < at.size(); i++) {
            long step = at.get(i) - at.get(i - 1);
            assertTrue(shown + " at " + at, step > 2000 && step < 5000);
        }
    }

    @Test
    public void missingFileShowsTheErrorSlide() throws Exception {
        device.pairAndAssign(image("img-x", "missing.png"));
        device.run(40, () -> device.currentSlide() != null);
        assertEquals("img-x", device.currentSlide());
        String error = errorShown();
        assertTrue(error, error != null && error.contains(device.app.getString(R.string.file_not_found)));
    }

    @Test
    public void playlistWithoutOptionsPlays() throws Exception {
        String uuid = device.pair().get("UUID").getAsString();
        String playlist = "{\"_id\":\"pl-o\",\"name\":\"Main\",\"lastUpdatedDate\":\"2026-01-01T00:00:00.000Z\",\"assets\":[" + image("img-o", "one.png") + "]}";
        device.admin("PUT", "playlists/pl-o", playlist);
        device.admin("PUT", "devices/" + uuid, "{\"currentType\":\"playlist\",\"currentPlaylistId\":\"pl-o\",\"playlist\":" + playlist + "}");
        device.run(40, () -> device.currentSlide() != null);
        assertEquals("img-o", device.currentSlide());
    }

    @Test
    public void playEveryOnlyPlaylistShowsTheBlankPageThroughAPauseBetweenItsItemUntilTheNextPlaylist() throws Exception {
        // Its only item plays every 2 s, so the blank page is the main sequence and gives way to it for
        // that long; the blank page is left with proof-of-play tracking on: by a pause, for the item,
        // then for the next playlist's image.
        JsonObject paired = device.pairAndAssign("{\"playEvery\":2000,\"playEveryEnabled\":true," + image("img-e", "one.png").substring(1));
        device.run(40, () -> StartedApp.slide(pager()) instanceof BlankSlideData);
        assertTrue(StartedApp.slide(pager()) instanceof BlankSlideData);
        device.pauseAndResume();
        device.run(40, () -> "img-e".equals(device.currentSlide()));
        assertEquals("img-e", device.currentSlide());
        device.run(40, () -> StartedApp.slide(pager()) instanceof BlankSlideData);
        assertTrue(StartedApp.slide(pager()) instanceof BlankSlideData);
        device.assign(paired.get("UUID").getAsString(), "pl-2", "", image("img-2", "two.png"));
        device.run(40, () -> "img-2".equals(device.currentSlide()));
        assertEquals("img-2", device.currentSlide());
    }

    @Test
    public void oneImageAndAPlayEveryItemShowInTurn() throws Exception {
        device.pairAndAssign(image("img-n", "one.png"), "{\"playEvery\":3000,\"playEveryEnabled\":true," + image("pe-s", "two.png").substring(1));
        assertEquals(Arrays.asList("img-n", "pe-s", "img-n", "pe-s"), device.slidesInTurn(40, 4, slide -> slide.assets._id));
    }

    private static String image(String id, String file) {
        return "{\"_id\":\"" + id + "\",\"type\":\"file\",\"fileType\":\"image\",\"appType\":\"image\","
                + "\"duration\":3,\"bucket\":\"media\",\"AWSS3ID\":\"" + file + "\"}";
    }

    private ViewPager pager() {
        return find(device.activity.getWindow().getDecorView(), ViewPager.class);
    }

    /** The error text on the display screen's pages, or null when none shows one. */
    private String errorShown() {
        TextView error = find(pager(), TextView.class, R.id.error_text);
        return error != null && error.isShown() ? error.getText().toString() : null;
    }
}
