package app.slide2;

import static org.junit.Assert.assertEquals;

import host.HostMediaStore;
import host.StartedApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A local-drive asset in the assigned playlist plays the images of its folder on the device, one after another. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LocalFolderPlaybackTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;

    @Before
    public void setUp() throws Exception {
        device = new StartedApp(tmp.newFolder("data").toPath());
        HostMediaStore.install();
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void folderAssetPlaysItsImagesInTurn() throws Exception {
        File drive = tmp.newFolder("drive");
        for (String name : new String[]{"b.png", "a.png"}) {
            Files.copy(Paths.get("stubs/server/data/files/welcome.png"), new File(drive, name).toPath());
        }
        device.pairAndAssign("{\"_id\":\"local-1\",\"appType\":\"localDrive\",\"duration\":2,\"directory\":\"" + drive.getPath() + "\"}");

        assertEquals(Arrays.asList("a.png", "b.png", "a.png"), device.slidesInTurn(60, 3));
    }
}
