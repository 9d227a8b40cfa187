/*
 * Base for background-music players that load AssetItems and play them; subclasses supply the
 * load, play, stop, seek and position logic and the raw volume setter. Volume changes go through a
 * lazily created VolumeFader that calls setVolumeInternal. The fader is driven by a Scheduler that
 * defaults to a MainThreadTimer. A pending fade-in is held in fadeDuration: duck silences the
 * player and records the duration, restoreFadeVolume later ramps up over it, and any direct volume
 * call clears it.
 */
package app.backgroundmusic;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.melrizo.player.util.backgroundmusic.analytics.OptiSoundAnalyticsService;

public abstract class BackgroundMusicPlayer {
    protected final Context context;
    protected long resumePosition;
    protected Condition listener;
    protected boolean isReady;
    /**
     * Index of the track to resume after on the next play(); -1 means the default start.
     */
    protected int restoredIndex = -1;
    protected int audioSessionId = -1;

    private VolumeFader fader;
    private long fadeDuration;
    private Scheduler volumeSink;
    protected OptiSoundAnalyticsService analyticsService;

    public static ExoPlayer buildExoPlayer(Context context, Player.Listener eventListener) {
        AudioAttributes audioAttrs = new AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(2)
                .build();
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        // The false flag tells ExoPlayer not to handle audio focus itself.
        player.setAudioAttributes(audioAttrs, false);
        player.addListener(eventListener);
        player.setRepeatMode(0);
        return player;
    }

    public BackgroundMusicPlayer(Context context) {
        this.context = context;
    }

    public abstract void load(BackgroundMusicAssetData.AssetItem audioAsset);

    public abstract void play();

    public abstract void stopPlayback();

    public abstract void seekTo(long position);

    public abstract long getPosition();

    protected void duck(long fadeDuration) {
        // Start silent while a fade-in is pending; restoreFadeVolume() brings it back up
        getFader().setVolumeImmediately(fadeDuration > 0 ? 0f : 1f);
        // Negative durations are stored as 0, which also leaves restoreFadeVolume with nothing to
        // do.
        this.fadeDuration = Math.max(0L, fadeDuration);
    }

    protected boolean isMuted() {
        // True only when no fade-in is pending and the fader's target is at or below zero, so a
        // ducked player awaiting restore is not reported as muted.
        return fader != null && fadeDuration <= 0L && fader.getTargetVolume() <= 0f;
    }

    protected void restoreFadeVolume() {
        if (fadeDuration <= 0L) {
            return;
        }
        // Clears the pending duration before fading, so a second call does nothing. For example,
        // duck(2000) followed by restoreFadeVolume() ramps from 0 to 1 over 2000 ms, and only
        // once.
        long restoreDuration = fadeDuration;
        fadeDuration = 0L;
        getFader().fadeTo(1f, 0L, restoreDuration);
    }

    public void fadeTo(float targetVolume, long startTime, long duration) {
        fadeDuration = 0L;
        getFader().fadeTo(targetVolume, startTime, duration);
    }

    protected void resetFader() {
        fadeDuration = 0L;
        if (fader != null) {
            fader.cancel();
        }
    }

    /**
     * These defaults return fixed empty values (null, index 0, no seek, zero duration) unless a
     * subclass overrides them.
     */
    public BackgroundMusicAssetData.AssetItem getCurrentAsset() {
        return null;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public boolean canSeekTo(long positionMs) {
        return false;
    }

    public long getDuration() {
        return 0L;
    }

    public void setAnalyticsService(OptiSoundAnalyticsService service) {
        this.analyticsService = service;
    }

    public void onPositionUpdate(long positionMs) {
    }

    protected abstract void setVolumeInternal(float volume);

    public void setVolume(float volume) {
        fadeDuration = 0L;
        getFader().setVolumeImmediately(volume);
    }

    public float getVolume() {
        return fader != null ? fader.getCurrentVolume() : 1f;
    }

    public float getTargetVolume() {
        // While a fade-in is pending, the player reports full volume as its target even though the
        // actual volume is 0.
        if (fadeDuration > 0L) {
            return 1f;
        }
        return fader != null ? fader.getTargetVolume() : 1f;
    }

    public void setListener(Condition listener) {
        this.listener = listener;
    }

    public boolean isPrepared() {
        return isReady;
    }

    public void stop() {
        stopPlayback();
    }

    /** Releases the player without the end-of-play report that stop() may send. */
    public void release() {
        stopPlayback();
    }

    public void setStartIndex(int index) {
        this.restoredIndex = index;
    }

    /** Length of the crossfade window in ms; only crossfading players use it. */
    public void setSilenceWindow(long ms) {
    }

    public void setAudioSessionId(int sessionId) {
        this.audioSessionId = sessionId;
    }

    public void setResumePosition(long position) {
        // Negative positions are clamped to 0.
        this.resumePosition = Math.max(0, position);
    }

    protected void setVolumeSink(Scheduler sink) {
        this.volumeSink = sink;
    }

    /**
     * A sink set later has no effect on a fader that already exists, because getFader passes the
     * sink only when it builds the fader. setVolumeSink therefore has to come before any volume
     * call.
     */
    protected Scheduler getVolumeSink() {
        if (volumeSink == null) {
            volumeSink = new MainThreadTimer();
        }
        return volumeSink;
    }

    private VolumeFader getFader() {
        if (fader == null) {
            fader = new VolumeFader(getVolumeSink(), this::setVolumeInternal, 1f);
        }
        return fader;
    }
}
