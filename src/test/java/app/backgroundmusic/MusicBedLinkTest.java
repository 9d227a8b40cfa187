package app.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.settings.AppPreferences;

import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;
import com.melrizo.player.App;
import com.melrizo.player.vo.Device;

import music.CrossFadeMusicPlayer;

import java.lang.reflect.Field;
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
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/**
 * A device's music zone bound as MainViewModel binds it: the playlist comes from the stand-in
 * server and the bed plays its tracks in order, one after another as each track ends.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicBedLinkTest {
    /** App reads the keys when it starts, before the first test's instance is made. */
    @BeforeClass
    public static void keys() {
        System.setProperty("melrizo.accessKeyIdApiV5", "standin-key");
        System.setProperty("melrizo.secretAccessKeyApiV5", "standin-secret");
        // The file-signing key pair, for the flash's stored file.
        System.setProperty("melrizo.accessKeyId", "standin-files");
        System.setProperty("melrizo.secretAccessKey", "standin-files-secret");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        int port;
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        base = "http://127.0.0.1:" + port + "/";
        StringBuilder tracks = new StringBuilder();
        for (String t : new String[] {"one", "two", "three"}) {
            if (tracks.length() > 0) tracks.append(',');
            tracks.append("{\"_id\":\"").append(t).append("\",\"AWSS3ID\":\"").append(base).append("files/").append(t)
                    .append(".mp3\",\"filename\":\"").append(t).append(".mp3\",\"duration\":60,\"meta\":{\"title\":\"")
                    .append(t).append("\"}}");
        }
        Files.write(data.resolve("music.json"), ("{\"playlists\":{\"pl-1\":[{\"_id\":\"pl-1\",\"name\":\"Bed\",\"assets\":["
                + tracks + "]}]}}").getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("devices.json"), "{\"dev-music-1\":{\"UUID\":\"dev-music-1\",\"_id\":\"d1\",\"secret\":\"s1\"}}"
                .getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(data.resolve("files"));
        server = new BackendServer(data, port, -1);
        server.start();
        new AppPreferences(RuntimeEnvironment.getApplication()).setCustomApiUrl(base);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static Object field(Class<?> type, Object o, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Binds a zone with the given crossfade and waits for its bed player. */
    private BackgroundMusicPlayer bindZone(BackgroundMusicController controller, int crossFadeSeconds) throws Exception {
        Device device = new Gson().fromJson("{\"_id\":\"d1\",\"feature\":{\"optisound_v2\":{\"enabled\":true,"
                + "\"currentType\":\"playlist\",\"playlistId\":\"pl-1\",\"crossFadeSeconds\":" + crossFadeSeconds
                + ",\"accountId\":\"acc\"},\"backgroundMusicEnableStream\":true}}", Device.class);
        controller.bindData(device, true);

        BackgroundMusicPlayer player = null;
        for (int i = 0; i < 200 && player == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            player = (BackgroundMusicPlayer) field(BackgroundMusicController.class, controller, "player");
        }
        assertNotNull("a bed player was started", player);
        return player;
    }

    /** Binds a zone with the given crossfade, waits for the bed and ends each track in turn. */
    private String playedOrder(int crossFadeSeconds) throws Exception {
        App app = App.getInstance();
        BackgroundMusicController controller = new BackgroundMusicController(app, app.sessionStore);
        BackgroundMusicPlayer player = bindZone(controller, crossFadeSeconds);
        StringBuilder order = new StringBuilder(player.getClass().getSimpleName()).append(':');
        order.append(player.getCurrentAsset().title);
        for (int i = 0; i < 2; i++) {
            // What ExoPlayer reports at the end of the playing track.
            Player.Listener track = player instanceof CrossFadeMusicPlayer
                    ? (Player.Listener) field(CrossFadeMusicPlayer.class, player, "current") : (Player.Listener) player;
            track.onPlaybackStateChanged(Player.STATE_ENDED);
            shadowOf(Looper.getMainLooper()).idle();
            order.append(' ').append(player.getCurrentAsset().title);
        }
        controller.stopAll();
        return order.toString();
    }

    @Test
    public void theZonesPlaylistFromTheServerPlaysInOrderOnTheSingleTrackPlayer() throws Exception {
        assertEquals("SingleTrackPlayer:one two three", playedOrder(0));
    }

    @Test
    public void theZonesPlaylistFromTheServerPlaysInOrderOnTheCrossfadePlayer() throws Exception {
        assertEquals("CrossFadeMusicPlayer:one two three", playedOrder(4));
    }

    @Test
    public void aFlashPushedByTheServerPlaysOverTheBedAndTheBedComesBack() throws Exception {
        App app = App.getInstance();
        BackgroundMusicController controller = new BackgroundMusicController(app, app.sessionStore);
        BackgroundMusicPlayer bed = bindZone(controller, 0);
        app.updateScheduler.connect("dev-music-1", "dev-music-1");
        for (int i = 0; i < 100 && !app.updateScheduler.isConnected(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(base + "admin/flash/dev-music-1").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"assetId\":\"fl-1\",\"AWSS3ID\":\"flash.mp3\",\"filename\":\"flash.mp3\","
                + "\"queuedAt\":\"" + java.time.Instant.now() + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());

        Object overlay = field(BackgroundMusicController.class, controller, "playbackQueue");
        Player.Listener flash = null;
        for (int i = 0; i < 100 && flash == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            flash = (Player.Listener) field(BackgroundMusicOverlay.class, overlay, "message");
        }
        assertNotNull("the flash is buffering", flash);
        flash.onPlaybackStateChanged(Player.STATE_READY);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        assertEquals("the bed is silenced under the flash", 0f, bed.getTargetVolume(), 0f);
        assertEquals(0f, bed.getVolume(), 0f);

        flash.onPlaybackStateChanged(Player.STATE_ENDED);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        assertEquals("the bed fades back in", 1f, bed.getTargetVolume(), 0f);
        assertSame(bed, field(BackgroundMusicController.class, controller, "player"));
        controller.stopAll();
    }
}
