package app.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SingleTrackPlayerTest {

    private final BackgroundMusicAssetData.AssetItem a = MusicBeds.track("a", 60_000);
    private final BackgroundMusicAssetData.AssetItem b = MusicBeds.track("b", 60_000);
    private final BackgroundMusicAssetData.AssetItem c = MusicBeds.track("c", 60_000);

    @Test
    public void playsTheTracksInOrderAndWrapsAround() {
        SingleTrackPlayer player = new SingleTrackPlayer(RuntimeEnvironment.getApplication(), MusicBeds.bed(true, a, b, c));
        player.setStartIndex(0);              // resume after track 0
        player.play();
        assertSame(b, player.getCurrentAsset());

        player.onPlaybackStateChanged(Player.STATE_ENDED);
        assertSame(c, player.getCurrentAsset());
        player.onPlaybackStateChanged(Player.STATE_ENDED);
        assertSame(a, player.getCurrentAsset());
        assertEquals(0, player.getCurrentWindowIndex());
        player.release();
        assertNull(player.getCurrentAsset());
    }

    @Test
    public void aListenerHoldsTheTrackEndUntilSeekTo() {
        SingleTrackPlayer player = new SingleTrackPlayer(RuntimeEnvironment.getApplication(), MusicBeds.bed(true, a, b));
        player.setListener(() -> true);
        player.play();
        assertSame(a, player.getCurrentAsset());

        player.onPlaybackStateChanged(Player.STATE_ENDED);
        assertTrue("held at the end of the track", player.isPrepared());
        assertSame(a, player.getCurrentAsset());

        player.seekTo(800);                   // the overlay ended: next track, fading in
        assertFalse(player.isPrepared());
        assertSame(b, player.getCurrentAsset());
        assertEquals(1f, player.getTargetVolume(), 0f);
        player.release();
    }

    @Test
    public void tracksAddedWhileLoadingJoinTheRotation() {
        SingleTrackPlayer player = new SingleTrackPlayer(RuntimeEnvironment.getApplication(), MusicBeds.bed(true, a));
        player.play();
        player.load(b);
        player.onPlaybackStateChanged(Player.STATE_ENDED);
        assertSame(b, player.getCurrentAsset());
        player.release();
    }
}
