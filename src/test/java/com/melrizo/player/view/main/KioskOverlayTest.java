package com.melrizo.player.view.main;

import static host.StartedApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;


import host.StartedApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
 * A paired device plays an image that carries a kiosk page: a tap on the screen opens the page,
 * and the page closes by itself after the kiosk's idle timeout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class KioskOverlayTest {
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
        Files.copy(Paths.get("stubs/server/data/files/welcome.png"), data.resolve("files/media/one.png"));
        Files.write(data.resolve("files/kiosk.html"), "<html><body>Kiosk</body></html>".getBytes(StandardCharsets.UTF_8));
        device = new StartedApp(data);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void tapOpensTheKioskPageAndIdleTimeoutClosesIt() throws Exception {
        String kiosk = "{\"_id\":\"k-1\",\"kioskUrl\":\"" + device.url("files/kiosk.html") + "\",\"kioskTimeout\":3}";
        device.pairAndAssign("{\"_id\":\"img-1\",\"type\":\"file\",\"fileType\":\"image\",\"appType\":\"image\",\"duration\":30,"
                + "\"bucket\":\"media\",\"AWSS3ID\":\"one.png\",\"parentKiosk\":" + kiosk + "}");
        device.run(60, () -> kioskView() != null);
        KioskView view = kioskView();
        assertTrue(view != null && view.isHaveKiosk());
        assertFalse(view.isKioskVisible());

        tap(view);
        device.run(2, view::isKioskVisible);
        assertTrue(view.isKioskVisible());
        WebView page = find(view, WebView.class);
        assertEquals(device.url("files/kiosk.html"), shadowOf(page).getLastLoadedUrl());

        long opened = System.currentTimeMillis();
        device.run(10, () -> !view.isKioskVisible());
        long closedAfter = System.currentTimeMillis() - opened;
        assertFalse(view.isKioskVisible());
        assertTrue("closed after " + closedAfter + " ms", closedAfter > 2000);
    }

    /** The kiosk overlay once it has a kiosk page to offer, else null. */
    private KioskView kioskView() {
        KioskView view = find(device.activity.getWindow().getDecorView(), KioskView.class);
        return view != null && view.isHaveKiosk() ? view : null;
    }

    /** A finger down and up in the middle of the screen. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View root = device.activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
