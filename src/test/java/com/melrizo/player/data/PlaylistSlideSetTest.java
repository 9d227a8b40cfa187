package com.melrizo.player.data;

import com.melrizo.player.view.slide.data.BlankSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.SubPlaylistSlideData;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.PlaylistMetaData;
import com.melrizo.player.vo.Playlists;
import com.melrizo.player.vo.SubPlaylistData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * A playlist's sub-playlist window: only rotateXItems slides play per loop, each capped at the
 * per-item duration, and the window moves on by rotateXItems every loop, wrapping around.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaylistSlideSetTest {

    private static PlaylistSlideSet fiveSlides(boolean control) {
        DisplayData display = new DisplayData();
        display.currentType = "playlist";
        display.playlist = new Playlists();
        PlaylistMetaData meta = new PlaylistMetaData();
        meta.uid = "pl-1";
        meta.subPlaylistControl = control;
        meta.subPlaylistData = new SubPlaylistData();
        meta.subPlaylistData.rotateXItems = 2;
        meta.subPlaylistData.maxDurationPerItem = 15;
        PlaylistSlideSet set = new PlaylistSlideSet(display, meta, new BlankSlideData(display));
        for (int i = 0; i < 4; i++) set.addSlide(new BlankSlideData(display));
        return set;
    }

    @Test
    public void windowPlaysRotateXItemsCappedAndWraps() {
        PlaylistSlideSet set = fiveSlides(true);
        List<SubPlaylistSlideData> window = set.toSubPlaylistSlides();
        assertEquals(2, window.size());
        assertEquals(15000L, set.slides.get(0).maxDurationMs);
        // Loop 3, second item: 3 * 2 + 1 = 7, and 7 % 5 = 2.
        assertSame(set.slides.get(2), set.getSlideAt(3, 1));
    }

    @Test
    public void withoutControlEverySlidePlaysUncapped() {
        PlaylistSlideSet set = fiveSlides(false);
        assertEquals(5, set.toSubPlaylistSlides().size());
        for (SlideData slide : set.slides) assertEquals(0L, slide.maxDurationMs);
        assertNull(set.getSlideAt(1, 0));
    }
}
