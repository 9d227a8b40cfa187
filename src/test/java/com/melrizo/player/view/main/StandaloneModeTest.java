package com.melrizo.player.view.main;

import static host.StartedApp.tap;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.Button;

import app.health.IdResources;

import com.melrizo.player.R;

import host.HostMediaStore;
import host.StartedApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

/** Standalone mode chosen from the started app's drawer plays the images of the SD card's standalone folder, with no server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land", shadows = StandaloneModeTest.CardSlot.class)
public class StandaloneModeTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;

    /** The host's card slot: a card with its own volume besides the built-in storage. */
    @Implements(className = "android.app.ContextImpl")
    public static class CardSlot extends ShadowContextImpl {
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            return new File[]{super.getExternalFilesDirs(type)[0], new File(card, "Android/data/com.melrizo.player/files")};
        }
    }

    @Before
    public void setUp() throws Exception {
        device = new StartedApp(tmp.newFolder("data").toPath());
        // No server from here on: the content comes from the card alone.
        device.server.stop();
        CardSlot.card = tmp.newFolder("card");
        HostMediaStore.install();
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void confirmedStandaloneModePlaysTheCardsImagesInTurn() throws Exception {
        File folder = new File(CardSlot.card, "standalone");
        folder.mkdirs();
        for (String name : new String[]{"a.png", "b.png"}) {
            Files.copy(Paths.get("stubs/server/data/files/welcome.png"), new File(folder, name).toPath());
        }
        Files.write(new File(folder, "melrizo-setting-standalone.json").toPath(), "{\"imageDuration\":2}".getBytes(StandardCharsets.UTF_8));
        device.run(30, () -> device.activity instanceof MainActivity);

        tap(device.activity, IdResources.standaloneModeItem);
        Dialog confirm = ShadowDialog.getLatestDialog();
        Button yes = confirm.findViewById(R.id.negative_button);
        assertEquals(device.app.getString(R.string.confirm), yes.getText().toString());
        yes.performClick();

        assertEquals(Arrays.asList("a.png", "b.png", "a.png"), device.slidesInTurn(30, 3));
    }
}
