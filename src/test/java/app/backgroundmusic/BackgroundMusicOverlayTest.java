package app.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicOverlayTest {

    /** A bed that only records what the overlay asks of it. */
    static final class FakeBed extends BackgroundMusicPlayer {
        final List<Long> seeks = new ArrayList<>();
        float applied = 1f;

        FakeBed(ManualScheduler clock) {
            super(RuntimeEnvironment.getApplication());
            setVolumeSink(clock);
        }

        void holdAtTrackEnd() { isReady = true; }

        @Override public void load(BackgroundMusicAssetData.AssetItem audioAsset) { }
        @Override public void play() { }
        @Override public void stopPlayback() { }
        @Override public void seekTo(long position) { isReady = false; seeks.add(position); }
        @Override public long getPosition() { return 0; }
        @Override protected void setVolumeInternal(float volume) { applied = volume; }
    }

    /** A message clip whose buffering and end the test reports. */
    static final class FakeClip implements Overlay {
        final Overlay.OverlayListener listener;
        String url;
        boolean started;
        boolean stopped;

        FakeClip(Overlay.OverlayListener listener) { this.listener = listener; }

        @Override public void prepare2(String url) { this.url = url; }
        @Override public void start() { started = true; }
        @Override public void stop() { stopped = true; }
        @Override public long getDuration() { return 20_000; }
    }

    static final class Host implements BackgroundMusicOverlay.Host2 {
        final FakeBed bed;
        final LinkedList<BackgroundMusicOverlay.QueuedMessage> queue = new LinkedList<>();
        final List<FakeClip> clips = new ArrayList<>();
        final List<Boolean> held = new ArrayList<>();

        Host(FakeBed bed) { this.bed = bed; }

        @Override public BackgroundMusicPlayer currentBed() { return bed; }
        @Override public Overlay createOverlay(Overlay.OverlayListener listener) {
            FakeClip clip = new FakeClip(listener);
            clips.add(clip);
            return clip;
        }
        @Override public BackgroundMusicOverlay.QueuedMessage peekQueued() { return queue.peek(); }
        @Override public BackgroundMusicOverlay.QueuedMessage pollQueued() { return queue.poll(); }
        @Override public boolean isQueueEmpty() { return false; }
        @Override public boolean startWaiting(long fadeOutMs) { return false; }
        @Override public boolean isFadeBlocked(long bedRestoreFadeMs) { return false; }
        @Override public void requeue(BackgroundMusicOverlay.QueuedMessage message) { }
        @Override public void setHeld(boolean h) { held.add(h); }
        @Override public void setVideoActive(boolean videoActive) { }
    }

    @Test
    public void flashFadesTheBedOutPlaysAndFadesItBackIn() {
        ManualScheduler clock = new ManualScheduler();
        FakeBed bed = new FakeBed(clock);
        Host host = new Host(bed);
        BackgroundMusicOverlay overlay = new BackgroundMusicOverlay(host, clock);

        overlay.startBuffering("https://cdn.example/flash.mp3", true, "flash");
        FakeClip clip = host.clips.get(0);
        assertEquals("https://cdn.example/flash.mp3", clip.url);
        assertTrue(overlay.isSuspended());

        clip.listener.onStarted(clip);          // buffered
        clock.advanceBy(450);
        assertEquals("bed faded out over 450 ms", 0f, bed.applied, 0f);
        assertFalse(clip.started);
        clock.advanceBy(250);
        assertTrue("clip starts 250 ms after the fade", clip.started);

        clip.listener.onEnded(clip);
        assertFalse(overlay.isSuspended());
        assertEquals(Arrays.asList(true, false), host.held);
        clock.advanceBy(1_600);
        assertEquals("bed restored", 1f, bed.applied, 0f);
    }

    @Test
    public void queuedMessagesPlayInOrderAtATrackEndThenTheBedMovesOn() {
        ManualScheduler clock = new ManualScheduler();
        FakeBed bed = new FakeBed(clock);
        Host host = new Host(bed);
        host.queue.add(new BackgroundMusicOverlay.QueuedMessage("m1", "https://cdn.example/m1.mp3", null));
        host.queue.add(new BackgroundMusicOverlay.QueuedMessage("m2", "https://cdn.example/m2.mp3", null));
        BackgroundMusicOverlay overlay = new BackgroundMusicOverlay(host, clock);

        bed.holdAtTrackEnd();
        assertTrue("the overlay takes the track end", overlay.onSongEnded());
        FakeClip first = host.clips.get(0);
        first.listener.onStarted(first);
        assertTrue(first.started);
        FakeClip prefetched = host.clips.get(1);
        assertEquals("the next message buffers meanwhile", "https://cdn.example/m2.mp3", prefetched.url);
        prefetched.listener.onStarted(prefetched);

        first.listener.onEnded(first);
        assertTrue(prefetched.started);
        assertTrue(bed.seeks.isEmpty());

        prefetched.listener.onEnded(prefetched);
        assertEquals("next song with an 800 ms fade-in", Arrays.asList(800L), bed.seeks);
        assertFalse(overlay.isSuspended());
    }
}
