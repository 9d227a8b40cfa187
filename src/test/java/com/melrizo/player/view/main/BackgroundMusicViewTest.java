package com.melrizo.player.view.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicViewTest {

    @Test
    public void aPlaylistMp3LoadsPausesAndResets() throws Exception {
        File mp3 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bed.mp3");
        try (FileOutputStream out = new FileOutputStream(mp3)) {
            out.write(new byte[]{0x49, 0x44, 0x33});
        }
        BackgroundMusicView view = new BackgroundMusicView(RuntimeEnvironment.getApplication(), null);

        view.playFile(false, "");
        assertFalse("an empty path loads nothing", view.isLoaded());

        view.playFile(false, mp3.getAbsolutePath());
        assertTrue(view.isLoaded());
        view.setPausedState(true);
        view.setPausedState(false);
        assertTrue(view.isLoaded());

        view.reset();
        assertFalse(view.isLoaded());
    }
}
