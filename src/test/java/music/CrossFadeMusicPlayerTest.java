package music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.backgroundmusic.BackgroundMusicAssetData;
import app.backgroundmusic.ManagedPlayer;
import app.backgroundmusic.ManualScheduler;
import app.backgroundmusic.MusicBeds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrossFadeMusicPlayerTest {

    /** A track without a real player: the test sets its position, duration and buffering. */
    static final class FakeTrack extends ManagedPlayer {
        final ManagedPlayer.PlayerListener listener;
        BackgroundMusicAssetData.AssetItem item;
        boolean prepared = true;
        boolean started;
        boolean released;
        long position;
        long duration = 100_000;
        float volume = -1f;

        FakeTrack(Context context, ManagedPlayer.PlayerListener listener) {
            super(context, listener);
            this.listener = listener;
        }

        @Override public void prepare(BackgroundMusicAssetData.AssetItem config) { item = config; }
        @Override public BackgroundMusicAssetData.AssetItem getConfig() { return released ? null : item; }
        @Override public void play(float v) { started = true; volume = v; }
        @Override public void setVolume(float v) { volume = v; }
        @Override public void release() { released = true; started = false; }
        @Override public boolean isStarted() { return started; }
        @Override public boolean isPrepared() { return prepared; }
        @Override public boolean wasPlayed() { return started; }
        @Override public boolean isPlaying() { return started; }
        @Override public long getPosition() { return position; }
        @Override public long getDuration() { return duration; }
    }

    private final List<FakeTrack> tracks = new ArrayList<>();
    private ManualScheduler clock;
    private BackgroundMusicAssetData.AssetItem a;
    private BackgroundMusicAssetData.AssetItem b;
    private CrossFadeMusicPlayer player;

    @Before
    public void setUp() {
        clock = new ManualScheduler();
        a = MusicBeds.track("a", 100_000);
        b = MusicBeds.track("b", 100_000);
        player = new CrossFadeMusicPlayer(RuntimeEnvironment.getApplication(), MusicBeds.bed(false, a, b),
                10_000, clock, (ctx, l) -> {
                    FakeTrack t = new FakeTrack(ctx, l);
                    tracks.add(t);
                    return t;
                });
    }

    @Test
    public void nextTrackIsPreloadedAndCrossfadedInAtTheFadePoint() {
        player.play();
        FakeTrack first = tracks.get(0);
        assertSame(a, first.item);
        assertEquals(1f, first.volume, 0f);

        first.position = 61_000;        // 30 s before the fade point (100 s - 10 s window)
        clock.advanceBy(600);
        assertEquals("next track preloaded", 2, tracks.size());
        FakeTrack second = tracks.get(1);
        assertSame(b, second.item);
        assertFalse(second.started);

        first.position = 90_000;        // fade point
        clock.advanceBy(600);
        assertTrue(second.started);
        assertTrue(player.isTransitioning());
        assertEquals(1f, first.volume, 0.01f);
        assertEquals(0f, second.volume, 0.01f);

        first.position = 95_000;        // half way: equal power
        clock.advanceBy(30);
        assertEquals(0.707f, first.volume, 0.01f);
        assertEquals(0.707f, second.volume, 0.01f);

        first.position = 100_000;
        clock.advanceBy(30);
        assertTrue(first.released);
        assertFalse(player.isTransitioning());
        assertEquals(1f, second.volume, 0.01f);
        assertSame(b, player.getCurrentAsset());
        assertEquals(1, player.getCurrentWindowIndex());
    }

    @Test
    public void unbufferedNextTrackGivesAHardCutAtTheEnd() {
        player.play();
        FakeTrack first = tracks.get(0);
        first.position = 61_000;
        clock.advanceBy(600);
        FakeTrack second = tracks.get(1);
        second.prepared = false;

        first.position = 90_000;
        clock.advanceBy(600);
        assertFalse("no crossfade without a buffered track", second.started);
        assertEquals(1f, first.volume, 0.01f);

        first.position = 100_000;
        first.listener.onEnded(first);
        assertTrue(second.started);
        assertSame(b, player.getCurrentAsset());
    }

    @Test
    public void listenerHoldsTheNextTrackAtATrackEnd() {
        player.setListener(() -> true);
        player.play();
        FakeTrack first = tracks.get(0);
        first.duration = 15_000;        // too short to crossfade with a 10 s window
        first.position = 15_000;
        first.listener.onEnded(first);
        assertEquals("held: nothing new started", 1, tracks.size());
        assertTrue(player.isPrepared());

        player.seekTo(800);             // the overlay lets the bed go on with a fade-in
        assertEquals(2, tracks.size());
        assertSame(b, tracks.get(1).item);
        assertTrue(tracks.get(1).started);
    }
}
