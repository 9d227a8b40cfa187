package app.socket;

import app.settings.AppPreferences;

import com.google.gson.Gson;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.WSServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import repository.DefaultAutoUpdateRepository;
import repository.Repository;
import scheduler.DefaultSchedulerProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Which socket server the player connects to: the custom server, else a weighted pick from the
 * device config (servers with factor 0 never), else the built-in default.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSelectorTest {
    private AppPreferences prefs;
    private ServerSelector selector;

    @Before
    public void setUp() {
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        selector = new ServerSelector(prefs,
                new DefaultAutoUpdateRepository(prefs, new Gson(), new DefaultSchedulerProvider(),
                        new app.playback2.SlideCacheManager()),
                new Repository(prefs));
    }

    private static DeviceConfig configWith(WSServer... servers) {
        DeviceConfig config = new DeviceConfig();
        config.wss = new ArrayList<>(Arrays.asList(servers));
        return config;
    }

    @Test
    public void customServerWins() {
        selector.applyConfig(configWith(new WSServer("http://config.example", "/ws", 1)));
        prefs.setCustomApiUrl("http://127.0.0.1:8080/");
        WSServer chosen = selector.selectServer();
        assertEquals("http://127.0.0.1:8080/", chosen.url);
        assertEquals("/ws", chosen.wsPath);
    }

    @Test
    public void weightedPickSkipsZeroFactor() {
        selector.applyConfig(configWith(new WSServer("http://off.example", "/ws", 0),
                new WSServer("http://on.example", "/ws", 5)));
        for (int i = 0; i < 20; i++) {
            assertEquals("http://on.example", selector.selectServer().url);
        }
    }

    @Test
    public void noServerAtAllGivesNull() {
        // The built-in default url is empty in this build.
        assertNull(selector.selectServer());
    }
}
