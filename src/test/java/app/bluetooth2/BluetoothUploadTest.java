package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.App;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.settings.AppPreferences;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.TestScheduler;
import scheduler.SchedulerProvider;
import standin.BackendServer;

/** A scan batch goes, gzipped and signed, to the upload route of the server the app is set to. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private Path data;

    /** The web keys sign the upload URL; App reads them when it starts, before @Before. */
    @BeforeClass
    public static void keys() {
        System.setProperty("melrizo.accessKeyIdWeb", "standin-web-key");
        System.setProperty("melrizo.secretAccessKeyWeb", "standin-web-secret");
    }

    @AfterClass
    public static void clearKeys() {
        System.clearProperty("melrizo.accessKeyIdWeb");
        System.clearProperty("melrizo.secretAccessKeyWeb");
    }

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data").toPath();
        server = new BackendServer(data, 0, -1);
        server.start();
        new AppPreferences(App.getInstance()).setCustomApiUrl("http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void scanBatchArrivesAtTheServersUploadRoute() throws Exception {
        TestScheduler time = new TestScheduler();
        SchedulerProvider schedulers = new SchedulerProvider() {
            @Override public Scheduler main() { return time; }
            @Override public Scheduler io() { return time; }
            @Override public Scheduler computation() { return time; }
        };
        Device device = new Device();
        device._id = "dev-blt";
        device.accountId = "acc-blt";
        device.feature = new FeatureRest();
        BluetoothFileCache cache = new BluetoothFileCache();
        BluetoothBatchSender sender = new BluetoothBatchSender(schedulers, () -> device,
                new BluetoothUploader(), new BluetoothPayloadBuilder(), cache);

        sender.start(60);
        sender.enqueue(System.currentTimeMillis(), new HashMap());
        time.advanceTimeBy(10, TimeUnit.MINUTES);
        time.advanceTimeBy(30, TimeUnit.SECONDS);
        sender.stop();

        File[] uploads = data.resolve("uploads").toFile().listFiles((dir, name) -> name.startsWith("bluetooth-"));
        assertEquals(1, uploads.length);
        String batch = new String(Files.readAllBytes(uploads[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(batch, batch.contains("\"DEVICE_ID\":\"dev-blt\""));
        assertTrue("nothing is left in the cache", cache.loadAll().isEmpty());
    }
}
