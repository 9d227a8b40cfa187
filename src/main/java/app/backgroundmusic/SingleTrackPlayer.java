package app.backgroundmusic;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the bed's tracks one after another on one player, without crossfade. At a track end the
 * listener may hold the next track (isPrepared() is then true until seekTo moves on).
 */
public class SingleTrackPlayer extends BackgroundMusicPlayer implements Player.Listener {

    private final List<BackgroundMusicAssetData.AssetItem> items;
    private final boolean shuffle;
    private final Runnable retryTask = this::advance;

    private int index = 0;
    private ExoPlayer player;
    private boolean started;
    private long startedAt;

    public SingleTrackPlayer(Context context, BackgroundMusicAssetData data) {
        super(context);
        // Copied so that load() never changes the bed's list. v2 lists come shuffled already.
        this.items = new ArrayList<>(data.items);
        this.shuffle = data.isShuffle && !data.isV2;
    }

    @Override
    public void load(BackgroundMusicAssetData.AssetItem audioAsset) {
        items.add(audioAsset);
    }

    @Override
    public void play() {
        if (items.isEmpty()) return;
        if (shuffle) {
            SpacedShuffler.shuffleSpaced(items,
                    s -> ((BackgroundMusicAssetData.AssetItem) s).album,
                    s -> ((BackgroundMusicAssetData.AssetItem) s).artist);
        }
        if (resumePosition > 0) {
            duck(resumePosition);
            resumePosition = 0L;
        }
        // A restored index resumes with the track after it.
        index = restoredIndex >= 0 ? (restoredIndex + 1) % items.size() : 0;
        restoredIndex = -1;
        playItem();
    }

    /** Moves on to the next track, fading it in over {@code fadeInMs}. */
    @Override
    public void seekTo(long fadeInMs) {
        if (items.isEmpty()) return;
        isReady = false;
        duck(fadeInMs);
        advance();
    }

    @Override
    public void stop() {
        report("stopped");
        stopPlayback();
    }

    @Override
    public void stopPlayback() {
        getVolumeSink().cancel(retryTask);
        isReady = false;
        started = false;
        resetFader();
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
        }
    }

    @Override
    public long getPosition() {
        return player == null ? 0L : Math.max(0L, player.getCurrentPosition());
    }

    @Override
    public long getDuration() {
        if (player == null) return 0L;
        long d = player.getDuration();
        // -9223372036854775807L marks an unknown duration
        return d == -9223372036854775807L ? 0L : Math.max(0L, d);
    }

    @Override
    public BackgroundMusicAssetData.AssetItem getCurrentAsset() {
        return player != null && index < items.size() ? items.get(index) : null;
    }

    @Override
    public int getCurrentWindowIndex() {
        return index;
    }

    @Override
    protected void setVolumeInternal(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    private void advance() {
        index = index + 1 < items.size() ? index + 1 : 0;
        playItem();
    }

    private void playItem() {
        if (player == null) {
            player = BackgroundMusicPlayer.buildExoPlayer(context, this);
        }
        started = false;
        player.setVolume(getVolume());
        player.setMediaItem(items.get(index).toMediaItem());
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /** Reports the current track to the analytics service once it played three seconds. */
    private void report(String endReason) {
        BackgroundMusicAssetData.AssetItem item = getCurrentAsset();
        long playedMs = getPosition();
        if (analyticsService == null || item == null || !started || playedMs < 3000) return;
        analyticsService.trackPlayback(item, startedAt, playedMs, endReason, item.isLocal ? "offline" : "online");
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (player == null) return;
        if (state == Player.STATE_READY) {
            if (!started) {
                started = true;
                startedAt = System.currentTimeMillis();
            }
            restoreFadeVolume();
        } else if (state == Player.STATE_ENDED) {
            report("completed");
            isReady = true;
            // With no listener, or when check() returns false, the next track plays. Otherwise the
            // player holds with isReady true until seekTo.
            if (listener == null || !listener.check()) {
                isReady = false;
                advance();
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (player == null) return;
        report("error");
        // A failing track is skipped after a second, so a bed of one bad track does not spin.
        getVolumeSink().postDelayed(retryTask, 1000);
    }
}
