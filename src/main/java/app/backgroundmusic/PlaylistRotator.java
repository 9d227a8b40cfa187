/*
 * Loops through a list of asset items, choosing the item and offset from server time modulo the
 * total duration, so devices sharing that clock land on the same item and position. play and
 * seekTo both resync through seekToCycleOffset, which hands its pick to playItem; playItem creates
 * the ExoPlayer on first use with this object as its listener. When a track ends, the next item
 * plays unless the listener's check claims that boundary. Errors trigger a resync, or a
 * four-second delayed resync when the list has one item. stopPlayback releases the player, and
 * callbacks arriving while it is null do nothing.
 */
package app.backgroundmusic;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.melrizo.player.App;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import scheduler.SchedulerProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Playlist rotation is driven off an epoch-anchored shared clock: each device
 * maps the current server time into the playlist's position.
 */
public class PlaylistRotator extends BackgroundMusicPlayer implements Player.Listener {

    private final long cycleMs;
    private final List<BackgroundMusicAssetData.AssetItem> items;

    private int index = 0;
    private ExoPlayer player;
    private Disposable timer;
    private final SchedulerProvider scheduler;

    public PlaylistRotator(Context context, BackgroundMusicAssetData data) {
        super(context);
        this.scheduler = App.getInstance().clock;
        this.items = data.items;
        this.cycleMs = data.totalDuration;
    }

    @Override
    public void seekTo(long targetPosition) {
        // targetPosition is ignored: the shared clock alone decides where playback resumes, after
        // the volume is ducked to zero.
        if (items == null || items.isEmpty()) return;
        isReady = false;
        duck(0L);
        seekToCycleOffset();
    }

    @Override
    public long getPosition() {
        ExoPlayer exoPlayer = this.player;
        // Negative player positions are reported as 0.
        return exoPlayer == null ? 0L : Math.max(0L, exoPlayer.getCurrentPosition());
    }

    /**
     * Position the rotator on the shared clock: find where in the cycle we should be, load that item, and seek to the offset within it.
     */
    private void seekToCycleOffset() {
        // cycleMs must be positive for this modulo. Each item's sourceId is used as its length in
        // ms. Example: lengths 3000 and 5000 with virtual 4000 skip item 0 (elapsed becomes 3000),
        // then pick item 1 at offset 1000. If no item contains virtual, item 0 plays from 0.
        long virtual = App.getInstance().getServerTime() % cycleMs;
        long elapsed = 0;
        int target = 0;
        long seekTo = 0;
        for (int i = 0, size = items.size(); i < size; i++) {
            long len = items.get(i).sourceId;
            long within = virtual - elapsed;
            if (within < 0) within = 0;
            if (within < len) {
                target = i;
                seekTo = within;
                break;
            }
            elapsed += len;
        }
        index = target;
        playItem(items.get(target).toMediaItem(), seekTo);
    }

    /**
     * Resyncs with the shared clock after a short delay; used when the only
     * item of the playlist failed to play.
     */
    private void scheduleAdvance() {
        // Disposing any pending timer keeps at most one resync scheduled.
        if (timer != null) timer.dispose();
        timer = Single.timer(4L, TimeUnit.SECONDS)
                .observeOn(scheduler.main()).subscribe(this::onTimerTick);
    }

    private void advanceItem() {
        BackgroundMusicAssetData.AssetItem diff;
        // Past the last item, playback wraps to item 0 and starts from its beginning.
        if (++index >= 0 && index < items.size())
            diff = items.get(index);
        else {
            index = 0;
            diff = items.get(index);
        }
        playItem(diff.toMediaItem(), 0L);
    }
    private void cancelTimer() {
        if (timer != null) {
            timer.dispose();
            timer = null;
        }
    }

    private void playItem(MediaItem item, long positionMs) {
        if (player == null) {
            player = BackgroundMusicPlayer.buildExoPlayer(context, this);
        }
        // The current volume is applied before the new item so a fade level carries over.
        player.setVolume(getVolume());
        player.setMediaItem(item, positionMs);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    public void play() {
        cancelTimer();
        seekToCycleOffset();
    }

    @Override
    public void stopPlayback() {
        index = 0;
        isReady = false;
        resetFader();
        cancelTimer();
        if (player != null) {
            // The listener is removed before release so the released player sends no more
            // callbacks here.
            player.removeListener(this);
            player.release();
            player = null;
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (player == null)
            return;
        if (state == Player.STATE_ENDED) {
            isReady = true;
            // With no listener, or when check() returns false, the rotation moves on by itself.
            if (listener == null || !listener.check()) {
                isReady = false;
                advanceItem();
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (player == null)
            return;
        // A single item cannot be skipped, so the resync waits instead of retrying the same
        // failure at once.
        if (items.size() == 1) {
            scheduleAdvance();
        }
        else {
            seekToCycleOffset();
        }
    }

    @Override
    protected void setVolumeInternal(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void load(BackgroundMusicAssetData.AssetItem item) {
    }

    private void onTimerTick(Long tick) {
        // A tick that arrives after stopPlayback finds no player and is ignored.
        if (player != null) {
            seekToCycleOffset();
        }
    }
}
