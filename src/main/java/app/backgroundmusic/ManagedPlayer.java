package app.backgroundmusic;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

/**
 * Thin wrapper around ExoPlayer for a single track.
 * Reports lifecycle events via {@link PlayerListener}.
 */
public class ManagedPlayer implements Player.Listener {

    public interface PlayerListener {
        void onStarted(ManagedPlayer player);
        void onEnded(ManagedPlayer player);
        void onFailed(ManagedPlayer player);
    }

    private final Context context;
    private final PlayerListener listener;

    private ExoPlayer player;
    private BackgroundMusicAssetData.AssetItem config;
    private boolean started = false;
    private boolean paused = false;
    private boolean claimed = false;  // set by tryClaim(); prevents a second claim
    private boolean played = false;  // reached the ready state after play()
    public boolean finished = false;

    private long startTime;

    public ManagedPlayer(Context context, PlayerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // player listener callbacks

    @Override
    public void onPlaybackStateChanged(int state) {
        // Callbacks that arrive after release() are dropped, because release() sets player to
        // null.
        if (player == null) return;
        // 4 = ended, 3 = ready
        if (state == 4 && started) {
            listener.onEnded(this);
        } else if (state == 3 && started && !played) {
            played = true;
            listener.onStarted(this);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (player == null) return;
        listener.onFailed(this);
    }

    // position / duration

    public long getPosition() {
        // Negative positions are reported as 0, and so is the position when no player exists.
        return player != null ? Math.max(0, player.getCurrentPosition()) : 0;
    }

    public long getDuration() {
        if (player == null) return 0;
        long d = player.getDuration();
        // -9223372036854775807L marks an unknown duration
        return d == -9223372036854775807L ? 0 : Math.max(0, d);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isStarted() {
        return started;
    }

    /** Buffered and ready to play, whether started or not. */
    public boolean isPrepared() {
        return player != null && player.getPlaybackState() == 3;
    }

    /** Reached the ready state after play(). */
    public boolean wasPlayed() {
        return played;
    }

    public BackgroundMusicAssetData.AssetItem getConfig() {
        return config;
    }

    public long getStartTime() {
        return startTime;
    }

    // main controller API

    public void prepare(BackgroundMusicAssetData.AssetItem config2) {
        // All flags are reset so a reused instance behaves like a new one, and tryClaim() succeeds
        // once again.
        this.config = config2;
        this.started = false;
        this.paused = false;
        this.claimed = false;
        this.finished = false;
        this.played = false;
        // One underlying player is built on first use and reused by later prepare() calls until
        // release().
        if (player == null) {
            player = BackgroundMusicPlayer.buildExoPlayer(context, this);
        }
        player.setMediaItem(config2.toMediaItem());
        player.setPlayWhenReady(false);
        player.prepare();
    }

    /**
     * Marks the player as started, applies the volume and starts playback unless paused.
     */
    public void play(float volume) {
        if (player == null) return;
        started = true;
        // This is wall-clock time, not the uptime clock that VolumeFader uses.
        startTime = System.currentTimeMillis();
        player.setVolume(volume);
        player.setPlayWhenReady(!paused);
        if (!played && player.getPlaybackState() == 3) {
            played = true;
            listener.onStarted(this);
        }
    }

    /** Immediately set player volume (clamped to ≥0). */
    public void setVolume(float v) {
        if (player != null) player.setVolume(Math.max(0, v));
    }

    /**
     * Releases ExoPlayer resources without firing any listener callbacks.
     * Safe to call in any state (before started, after ended, etc.).
     */
    public void release() {
        // claimed and finished are left as they are; only prepare() resets them.
        started = false;
        paused = false;
        config = null;
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
        }
    }

    /**
     * Claims this player. Returns true only once after prepare(); all subsequent calls return false.
     */
    public boolean tryClaim() {
        if (claimed) return false;
        claimed = true;
        return true;
    }

    public boolean isReadyToPlay() {
        // Requires play() to have been called. State 2 is accepted as well as 3.
        if (!started || paused || player == null) return false;
        int state = player.getPlaybackState();
        return player.getPlayWhenReady()
                && player.getPlaybackSuppressionReason() == 0
                && (state == 3 || state == 2);
    }

}
