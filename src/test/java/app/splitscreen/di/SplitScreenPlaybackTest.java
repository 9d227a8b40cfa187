package app.splitscreen.di;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melrizo.player.view.display.DisplayFragment;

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

/** A split-screen asset in the assigned playlist shows its zones, each playing its own playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SplitScreenPlaybackTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;

    private static String image(String id, String file) {
        return "{\"_id\":\"" + id + "\",\"type\":\"file\",\"fileType\":\"image\",\"appType\":\"image\","
                + "\"duration\":2,\"bucket\":\"media\",\"AWSS3ID\":\"" + file + "\"}";
    }

    private static String zone(String playlistId, boolean primary, String... assets) {
        return "{\"currentType\":\"playlist\",\"currentPlaylistId\":\"" + playlistId + "\",\"isPrimaryZone\":" + primary
                + ",\"percentSize\":{\"width\":50,\"height\":100},\"playlist\":{\"_id\":\"" + playlistId + "\",\"options\":{},"
                + "\"lastUpdatedDate\":\"2026-01-01T00:00:00.000Z\",\"assets\":[" + String.join(",", assets) + "]}}";
    }

    @Before
    public void setUp() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Files.createDirectories(data.resolve("files/media"));
        Path png = Paths.get("stubs/server/data/files/welcome.png");
        for (String name : new String[]{"a1.png", "a2.png", "b1.png"}) Files.copy(png, data.resolve("files/media/" + name));
        String layout = "{\"id\":\"split-1\",\"originalFileName\":\"halves\",\"zones\":["
                + zone("pl-left", true, image("a-1", "a1.png"), image("a-2", "a2.png")) + ","
                + zone("pl-right", false, image("b-1", "b1.png")) + "]}";
        Files.write(data.resolve("files/media/halves.json"), layout.getBytes(StandardCharsets.UTF_8));
        device = new StartedApp(data);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void zonesPlayTheirOwnPlaylists() throws Exception {
        device.pairAndAssign("{\"_id\":\"split-1\",\"type\":\"web\",\"appType\":\"splitScreen\",\"duration\":30,\"screenZones\":[],"
                + "\"bucket\":\"media\",\"AWSS3ID\":\"halves.json\"}");

        List<List<String>> shown = Arrays.asList(new ArrayList<>(), new ArrayList<>());
        device.run(60, () -> {
            List<DisplayFragment> zones = zones(((FragmentActivity) device.activity).getSupportFragmentManager().getFragments());
            for (int i = 0; i < zones.size() && i < 2; i++) {
                String id = StartedApp.assetId(zones.get(i).getView());
                List<String> seen = shown.get(i);
                if (id != null && (seen.isEmpty() || !id.equals(seen.get(seen.size() - 1)))) seen.add(id);
            }
            return shown.get(0).size() >= 3;
        });
        assertEquals(Arrays.asList(Arrays.asList("a-1", "a-2", "a-1"), Arrays.asList("b-1")), shown);
    }

    /** The display screens inside the shown split-screen page, zone by zone. */
    private static List<DisplayFragment> zones(List<Fragment> fragments) {
        List<DisplayFragment> zones = new ArrayList<>();
        for (Fragment f : fragments) {
            if (f instanceof SplitScreenFragment && f.isResumed()) {
                for (Fragment zone : f.getChildFragmentManager().getFragments()) {
                    if (zone instanceof DisplayFragment) zones.add((DisplayFragment) zone);
                }
            } else if (f.isAdded()) {
                zones.addAll(zones(f.getChildFragmentManager().getFragments()));
            }
        }
        return zones;
    }
}
