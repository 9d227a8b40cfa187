package com.melrizo.player.view.main;

import static host.StartedApp.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsManifest;

import com.melrizo.player.R;
import com.melrizo.player.view.base.PlayerFragment;

import host.StartedApp;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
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
 * Video and stream slides from the app's start against the stand-in server: the paired device plays
 * a playlist through its own player classes, and what is seen is the shared ExoPlayer's state.
 * src/test/resources/video/clip.mp4 and clip.ts hold ten 16x16 H.264 frames (1 s; make_clips.py wrote them).
 * Robolectric lists no MediaCodec decoder, so ExoPlayer parses the clip in Java, leaves its video track
 * unselected and runs it on its own clock: the slide sees it ready, starts it, it plays and ends; no frame renders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VideoPlaybackTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;
    private Path data;
    /** What the display's player went through, one entry per change: "ready", "playing", "ended", "error ...". */
    private final List<String> seen = new ArrayList<>();
    private ExoPlayer watched;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data").toPath();
        Files.createDirectories(data.resolve("files/media"));
        Files.createDirectories(data.resolve("files/live"));
        copy("clip.mp4", data.resolve("files/media/clip.mp4"));
        copy("clip.ts", data.resolve("files/live/seg0.ts"));
        Files.copy(Paths.get("stubs/server/data/files/welcome.png"), data.resolve("files/media/one.png"));
        Files.write(data.resolve("files/live/index.m3u8"), ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\nseg0.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        device = new StartedApp(data);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void localMp4PlaysOnTheDisplaysPlayerThenTheNextSlide() throws Exception {
        device.pairAndAssign(video("vid-1", "clip.mp4", 3), image("img-1"));
        device.run(60, () -> watch() && seen.contains("playing"));
        assertEquals("vid-1", device.currentSlide());
        // Ready, then the slide starts it: the downloaded file plays on the display's player.
        assertTrue(seen.toString(), seen.indexOf("ready") < seen.indexOf("playing"));
        assertArrayEquals(Files.readAllBytes(data.resolve("files/media/clip.mp4")),
                Files.readAllBytes(Paths.get(watched.getCurrentMediaItem().localConfiguration.uri.getPath())));
        device.run(10, () -> "img-1".equals(device.currentSlide()));
        assertEquals("img-1", device.currentSlide());
        // The 1 s clip ended inside its 3 s slide and the slide played it again from the start.
        assertTrue(seen.toString(), seen.subList(seen.indexOf("ended"), seen.size()).contains("playing"));
    }

    @Test
    public void hlsStreamPlaysFromTheServer() throws Exception {
        device.pairAndAssign("{\"_id\":\"live-1\",\"type\":\"web\",\"appType\":\"videoStreaming\",\"duration\":3,"
                + "\"webLink\":\"" + device.url("files/live/index.m3u8") + "\"}", image("img-1"));
        device.run(60, () -> watch() && seen.contains("playing"));
        assertEquals("live-1", device.currentSlide());
        assertTrue(seen.toString(), seen.indexOf("ready") < seen.indexOf("playing"));
        assertEquals(device.url("files/live/index.m3u8"), watched.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(String.valueOf(watched.getCurrentManifest()), watched.getCurrentManifest() instanceof HlsManifest);
    }

    @Test
    public void youtubeLinkOpensTheVideosPlayerPage() throws Exception {
        device.pairAndAssign("{\"_id\":\"yt-1\",\"type\":\"web\",\"webType\":\"youtube\",\"duration\":3,"
                + "\"webLink\":\"https://www.youtube.com/watch?v=abcdefghijk\"}", image("img-1"));
        device.run(60, () -> "yt-1".equals(device.currentSlide()) && find(pager(), WebView.class) != null);
        assertEquals("http://yt.player.example/?abcdefghijk", shadowOf(find(pager(), WebView.class)).getLastLoadedUrl());
        device.run(10, () -> "img-1".equals(device.currentSlide()));
        assertEquals("img-1", device.currentSlide());
    }

    @Test
    public void vimeoLinkWithNoDirectLinkOpensTheEmbedPlayersPage() throws Exception {
        device.pairAndAssign("{\"_id\":\"vm-1\",\"type\":\"web\",\"webType\":\"vimeo\",\"duration\":3,"
                + "\"webLink\":\"https://vimeo.com/76979871\"}", image("img-1"));
        device.run(60, () -> "vm-1".equals(device.currentSlide()) && find(pager(), WebView.class) != null);
        String loaded = shadowOf(find(pager(), WebView.class)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("https://player.vimeo.com/video/76979871?"));
    }

    @Test
    public void brokenFileIsRetriedThenShowsItsErrorAndTheNextSlideFollows() throws Exception {
        byte[] clip = Files.readAllBytes(data.resolve("files/media/clip.mp4"));
        // Without its sample sizes the container is malformed (3001): not a source error, so it is retried.
        Files.write(data.resolve("files/media/broken.mp4"), new String(clip, StandardCharsets.ISO_8859_1)
                .replace("stsz", "xxxx").getBytes(StandardCharsets.ISO_8859_1));
        device.pairAndAssign(video("vid-x", "broken.mp4", 8).replace("{", "{\"name\":\"Lobby\","), image("img-1"));
        device.run(60, () -> watch() && find(pager(), TextView.class, R.id.video_message_text_view) != null);
        assertEquals(seen.toString(), 4, seen.stream().filter("error 3001"::equals).count());
        // The slide's title is its asset's name (not the cached file's).
        assertEquals("Lobby\n\n" + device.app.getString(R.string.slide_video_unknown_error) + " (3001)\n"
                + device.app.getString(R.string.slide_video_file_error2),
                find(pager(), TextView.class, R.id.video_message_text_view).getText().toString());
        device.run(10, () -> "img-1".equals(device.currentSlide()));
        assertEquals("img-1", device.currentSlide());
    }

    private static void copy(String name, Path to) throws Exception {
        try (InputStream in = VideoPlaybackTest.class.getResourceAsStream("/video/" + name)) {
            Files.copy(in, to);
        }
    }

    private static String video(String id, String file, int seconds) {
        return "{\"_id\":\"" + id + "\",\"type\":\"file\",\"fileType\":\"video\",\"appType\":\"video\","
                + "\"duration\":" + seconds + ",\"bucket\":\"media\",\"AWSS3ID\":\"" + file + "\"}";
    }

    private static String image(String id) {
        return "{\"_id\":\"" + id + "\",\"type\":\"file\",\"fileType\":\"image\",\"appType\":\"image\","
                + "\"duration\":3,\"bucket\":\"media\",\"AWSS3ID\":\"one.png\"}";
    }

    /**
     * Listens to the display screen's player (the one its slides play on) from the moment the screen is up,
     * before its slides are downloaded and built; true from then on.
     */
    private boolean watch() {
        if (watched == null && device.activity instanceof MainActivity) {
            for (Fragment f : ((MainActivity) device.activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof PlayerFragment && ((PlayerFragment) f).getPlayer() != null) {
                    watched = ((PlayerFragment) f).getPlayer();
                    watched.addListener(new Player.Listener() {
                        @Override
                        public void onPlaybackStateChanged(int state) {
                            seen.add(state == Player.STATE_READY ? "ready" : state == Player.STATE_ENDED ? "ended"
                                    : state == Player.STATE_BUFFERING ? "buffering" : "idle");
                        }

                        @Override
                        public void onIsPlayingChanged(boolean playing) {
                            if (playing) seen.add("playing");
                        }

                        @Override
                        public void onPlayerError(com.google.android.exoplayer2.PlaybackException error) {
                            seen.add("error " + error.errorCode);
                        }
                    });
                }
            }
        }
        return watched != null;
    }

    private ViewPager pager() {
        return find(device.activity.getWindow().getDecorView(), ViewPager.class);
    }
}
