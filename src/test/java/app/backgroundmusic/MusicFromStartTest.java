package app.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.view.main.MainViewModel;

import host.StartedApp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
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

import music.CrossFadeMusicPlayer;

import standin.BackendServer;

/**
 * The music zone of a device paired from the app's start against the stand-in server: campaigns,
 * playback analytics, the server queue and schedule mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MusicFromStartTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path data;
    private StartedApp device;
    private BackendServer restarted;
    private String uuid;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data").toPath();
        String now = iso(0);
        Files.write(data.resolve("music.json"), ("{\"playlists\":{\"pl-1\":[" + playlist("pl-1", "one", "two", "three")
                + "],\"pl-2\":[" + playlist("pl-2", "four", "five") + "]},"
                + "\"assets\":{\"bg-1\":{\"playlistName\":\"lobby\",\"songs\":[" + song("one") + "," + song("two") + "," + song("three") + "]}},"
                + "\"schedules\":{\"sch-1\":{\"items\":[{\"_id\":\"it-1\",\"playlistId\":\"pl-2\",\"range\":{\"startDate\":\""
                + iso(-3600) + "\",\"endDate\":\"" + iso(3600) + "\"}}]}},"
                + "\"campaigns\":{\"camp-1\":{\"_id\":\"camp-1\",\"updatedAt\":\"" + now + "\",\"intervalMode\":\"TRACKS\","
                + "\"intervalValue\":1,\"playMode\":\"ROUND_ROBIN\",\"items\":[{\"messages\":[{\"assetId\":\"m1\","
                + "\"AWSS3ID\":\"m1.mp3\",\"filename\":\"m1.mp3\",\"duration\":5}]}]}}}").getBytes(StandardCharsets.UTF_8));
        device = new StartedApp(data);
    }

    @After
    public void tearDown() throws Exception {
        if (restarted != null) restarted.stop();
        device.stop();
    }

    /** Now plus this many seconds, as the server writes times. */
    private static String iso(long seconds) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.now().plusSeconds(seconds));
    }

    private static String playlist(String id, String... titles) {
        StringBuilder tracks = new StringBuilder();
        for (String t : titles) {
            if (tracks.length() > 0) tracks.append(',');
            tracks.append("{\"_id\":\"").append(t).append("\",\"AWSS3ID\":\"").append(t).append(".mp3\",\"filename\":\"")
                    .append(t).append(".mp3\",\"duration\":60,\"meta\":{\"title\":\"").append(t).append("\"}}");
        }
        return "{\"_id\":\"" + id + "\",\"name\":\"" + id + "\",\"assets\":[" + tracks + "]}";
    }

    private static String song(String title) {
        return "{\"path\":\"https://cdn.example/" + title + ".mp3\",\"metadata\":{\"length\":60000},\"meta\":{\"title\":\"" + title + "\"}}";
    }

    private static Object field(Class<?> type, Object o, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private BackgroundMusicController controller() throws Exception {
        return ((MainViewModel) field(MainActivity.class, device.activity, "viewModel")).reportingService;
    }

    private BackgroundMusicPlayer bed() throws Exception {
        return device.activity instanceof MainActivity
                ? (BackgroundMusicPlayer) field(BackgroundMusicController.class, controller(), "player") : null;
    }

    /** Pairs the device, gives it this OptiSound zone on the server and waits for the app's bed. */
    private BackgroundMusicPlayer pairWithZone(String optisound) throws Exception {
        return pairWithFeature("\"optisound_v2\":{\"enabled\":true,\"accountId\":\"acc\"," + optisound + "}");
    }

    /** Pairs the device, gives it these music features on the server and waits for the app's bed. */
    private BackgroundMusicPlayer pairWithFeature(String feature) throws Exception {
        JsonObject paired = device.pair();
        uuid = paired.get("UUID").getAsString();
        device.admin("PUT", "devices/" + uuid, "{\"feature\":{" + feature + ",\"backgroundMusicEnableStream\":true}}");
        device.run(60, () -> {
            try {
                return bed() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        BackgroundMusicPlayer bed = bed();
        assertNotNull("the app started a bed", bed);
        return bed;
    }

    /** The address of the message the overlay is playing, once one buffers. */
    private String messagePlayed() throws Exception {
        String[] uri = {null};
        Object overlay = field(BackgroundMusicController.class, controller(), "playbackQueue");
        device.run(30, () -> {
            try {
                Object message = field(BackgroundMusicOverlay.class, overlay, "message");
                ExoPlayer player = message == null ? null : (ExoPlayer) field(FlashOverlayPlayer.class, message, "player");
                MediaItem item = player == null ? null : player.getCurrentMediaItem();
                if (item != null) uri[0] = String.valueOf(item.localConfiguration.uri);
                return uri[0] != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return uri[0];
    }

    /** The track now on the single-track bed plays for 30 s and ends. */
    private static void playToEnd(BackgroundMusicPlayer bed) throws Exception {
        ((Player.Listener) bed).onPlaybackStateChanged(Player.STATE_READY);
        ((ExoPlayer) field(SingleTrackPlayer.class, bed, "player")).seekTo(30_000);
        ((Player.Listener) bed).onPlaybackStateChanged(Player.STATE_ENDED);
    }

    private File[] analytics() {
        File[] files = data.resolve("uploads").toFile().listFiles((dir, name) -> name.startsWith("analytics-"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void aTracksCampaignFiresAfterATrackAndItsMessagePlays() throws Exception {
        BackgroundMusicPlayer bed = pairWithZone("\"currentType\":\"playlist\",\"playlistId\":\"pl-1\",\"currentCampaignId\":\"camp-1\"");
        BackgroundMusicCampaign campaign = (BackgroundMusicCampaign) field(BackgroundMusicController.class, controller(), "campaignController");
        device.run(20, campaign::isNextTrackFireReady);
        assertTrue("the campaign is armed for the next track end", campaign.isNextTrackFireReady());

        ((Player.Listener) bed).onPlaybackStateChanged(Player.STATE_ENDED);
        String played = messagePlayed();
        assertTrue(played, played != null && played.contains("m1.mp3"));
    }

    @Test
    public void playbackAnalyticsReachTheServerAndQueueOnDiskWhileItIsDown() throws Exception {
        BackgroundMusicPlayer bed = pairWithZone("\"currentType\":\"playlist\",\"playlistId\":\"pl-1\"");
        playToEnd(bed);
        device.run(20, () -> analytics().length == 1);
        assertEquals(1, analytics().length);
        JsonObject event = JsonParser.parseString(new String(Files.readAllBytes(analytics()[0].toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("one", event.get("trackName").getAsString());
        assertEquals(uuid, event.get("deviceId").getAsString());

        int port = device.server.port();
        device.server.stop();
        playToEnd(bed);
        File queued = new File(device.app.getFilesDir(), "optisound_events");
        device.run(30, () -> queued.list() != null && queued.list().length > 0);
        List<String> rows = Files.readAllLines(queued.listFiles()[0].toPath());
        assertEquals("a header and the event for track two", 2, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("two"));

        restarted = new BackendServer(data, port, -1);
        restarted.start();
        controller().onNetworkChanged(true);
        device.run(30, () -> analytics().length == 2);
        assertEquals("the queued event is sent once the server is back", 2, analytics().length);
        assertEquals(0, queued.listFiles().length);
    }

    @Test
    public void anItemOnTheServerQueueIsPolledAndPlaysAtTheTrackEnd() throws Exception {
        BackgroundMusicPlayer bed = pairWithZone("\"currentType\":\"playlist\",\"playlistId\":\"pl-1\"");
        device.admin("PUT", "devices/" + uuid, "{\"musicQueue\":[{\"assetId\":\"q1\",\"AWSS3ID\":\"q1.mp3\","
                + "\"filename\":\"q1.mp3\",\"duration\":5,\"queuedAt\":\"" + iso(0) + "\"}]}");
        BackgroundMusicController controller = controller();
        device.run(25, () -> {
            try {
                List<?> queue = (List<?>) field(BackgroundMusicController.class, controller, "queue");
                return queue != null && !queue.isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        ((Player.Listener) bed).onPlaybackStateChanged(Player.STATE_ENDED);
        String played = messagePlayed();
        assertTrue(played, played != null && played.contains("q1.mp3"));
    }

    @Test
    public void aCrossfadeZoneWithShuffleOffPlaysItsTracksInOrder() throws Exception {
        BackgroundMusicPlayer bed = pairWithFeature("\"backgroundMusic\":true,\"backgroundMusicAssetId\":\"bg-1\","
                + "\"backgroundMusicCrossFade\":true,\"backgroundMusicShuffle\":false");
        assertTrue(String.valueOf(bed), bed instanceof CrossFadeMusicPlayer);
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            device.run(10, () -> bed.getCurrentAsset() != null);
            played.add(bed.getCurrentAsset().title);
            ((ManagedPlayer.PlayerListener) bed).onEnded((ManagedPlayer) field(CrossFadeMusicPlayer.class, bed, "current"));
        }
        assertEquals(Arrays.asList("one", "two", "three", "one"), played);
    }

    @Test
    public void scheduleModePlaysTheActiveItemsPlaylist() throws Exception {
        BackgroundMusicPlayer bed = pairWithZone("\"currentType\":\"schedule\",\"scheduleId\":\"sch-1\"");
        assertEquals("it-1", field(BackgroundMusicController.class, controller(), "activeScheduleItemId"));
        assertEquals("four", bed.getCurrentAsset().title);
    }
}
