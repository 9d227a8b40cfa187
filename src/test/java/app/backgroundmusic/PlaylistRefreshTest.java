package app.backgroundmusic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.BackgroundMusicAsset;

import java.util.ArrayList;

import org.junit.Test;

public class PlaylistRefreshTest {

    private static BackgroundMusicAsset asset(String... paths) {
        BackgroundMusicAsset a = new BackgroundMusicAsset();
        a.songs = new ArrayList<>();
        for (String p : paths) {
            BackgroundMusicAsset.Item item = new BackgroundMusicAsset.Item();
            item.path = p;
            a.songs.add(item);
        }
        return a;
    }

    @Test
    public void onlyADifferentSetOfTracksCountsAsAChangedPlaylist() {
        assertFalse("a reorder is no change",
                BackgroundMusicController.hasPlaylistChanged(asset("a", "b", "c"), asset("c", "a", "b")));
        assertTrue(BackgroundMusicController.hasPlaylistChanged(asset("a", "b", "c"), asset("a", "b", "d")));
        assertTrue(BackgroundMusicController.hasPlaylistChanged(asset("a", "b"), asset("a", "b", "c")));
        assertTrue(BackgroundMusicController.hasPlaylistChanged(asset("a"), new BackgroundMusicAsset()));
    }
}
