/*
 * Plays background audio either from a local file through ExoPlayer or from a page in a full-size
 * WebView, never both at once, because playFile and playUrl each call reset first. In file mode,
 * onPlaybackStateChanged starts playback on the first ready state, and playLooped lines up the
 * position with server time. In page mode, a timer reloads the page. setPausedState toggles
 * mInterrupted: pausing destroys the WebView and pauses the player, while resuming rebuilds the
 * page from mUrl and restarts the player. mLoaded gates the callbacks, so nothing reacts after
 * reset or after an empty source.
 */
package com.melrizo.player.view.main;

import app.main.di.AnalyticsSink;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;
import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.view.base.BaseWebView;
import com.melrizo.player.view.base.RenderGoneWebViewClient;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BackgroundMusicView extends FrameLayout implements Player.Listener {
    private ExoPlayer mExoPlayer;
    private boolean mLoaded;
    private boolean mLooping;
    private Disposable mReloadTimer;
    /**
     * Set on the first ready state after prepare, so the seek in playLooped, which itself leads
     * back to a ready state, runs only once per file.
     */
    private boolean mStarted;
    /**
     * True between a pause and the next resume; it blocks state callbacks so that buffering during
     * a pause cannot restart the sound.
     */
    private boolean mInterrupted;
    /**
     * The page to rebuild on resume after a pause has torn the WebView down; it is null in file
     * mode.
     */
    private String mUrl;
    private BaseWebView mWebView;

    public BackgroundMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void createPlayer() {
        // Usage 1 and content type 2 are USAGE_MEDIA and CONTENT_TYPE_MUSIC; the false passed
        // below means the player does not manage audio focus.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(2)
                .build();
        mExoPlayer = new ExoPlayer.Builder(getContext()).build();
        mExoPlayer.setAudioAttributes(audioAttributes, false);
        // With mLooping false, the item repeats by itself through repeat mode 2 (REPEAT_MODE_ALL).
        // With mLooping true, the default mode is kept and the ended state is handled in
        // onPlaybackStateChanged.
        if (!mLooping) {
            mExoPlayer.setRepeatMode(2);
        }
        mExoPlayer.addListener(this);
    }

    private void releasePlayer() {
        if (mExoPlayer != null) {
            mExoPlayer.removeListener(this);
            mExoPlayer.stop();
            mExoPlayer.release();
            mExoPlayer = null;
        }
        // Clearing mStarted lets the next prepared file run its first-ready seek again.
        mStarted = false;
    }

    private void playLooped() {
        if (mExoPlayer != null) {
            if (mLooping) {
                // Seek to the position that matches the current server time
                long length = mExoPlayer.getDuration();
                // getDuration returns a negative unset value until the duration is known, so the
                // seek is skipped then and playback simply starts.
                if (length > 0) {
                    // For example, with a duration of 180000 and a server time of 1000000, the
                    // position is 100000, so every device reading the same server time lands on
                    // the same spot.
                    long pos = App.getInstance().getServerTime() % length;
                    if (pos > 0 && pos < length) {
                        mExoPlayer.seekTo(pos);
                    }
                }
            }
            mExoPlayer.setPlayWhenReady(true);
        }
    }

    // Reloads the page every 8 hours
    private void scheduleReload(String url) {
        // Any earlier timer is disposed, so only one reload schedule runs per view.
        if (mReloadTimer != null) {
            mReloadTimer.dispose();
            mReloadTimer = null;
        }
        // Interval ticks arrive off the main thread; observing on the main thread lets reloadUrl
        // touch the WebView.
        mReloadTimer = Observable.interval(28800L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> reloadUrl(url, v));
    }

    private void reloadUrl(String url, Long tick) {
        // The tick count is unused. The reload is skipped once the view has been released or reset
        // has cleared mLoaded.
        if (mWebView != null && mLoaded) {
            mWebView.loadUrl(url);
        }
    }

    private void createWebView() {
        mWebView = new BaseWebView(getContext());
        // -1 is MATCH_PARENT for both width and height.
        addView(mWebView, new LayoutParams(-1, -1));
        DeviceUtils.setupView(mWebView, true);

        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        mWebView.setOverScrollMode(2);
        if (Build.VERSION.SDK_INT >= 26) {
            mWebView.setRendererPriorityPolicy(1, true);
        }
        mWebView.setWebViewClient(new RenderGoneWebViewClient() {
            @Override
            public void onWebProcessGone() {
                // Renderer loss drops the view and its reload timer but leaves mLoaded and mUrl
                // set, so a later pause and resume rebuilds the page from mUrl.
                BackgroundMusicView.this.releaseWebView(true);
            }
        });
    }

    private void releaseWebView(boolean synchronously) {
        // The timer is stopped here so that it never outlives the page it reloads.
        if (mReloadTimer != null) {
            mReloadTimer.dispose();
            mReloadTimer = null;
        }
        if (mWebView != null) {
            BaseWebView webView = mWebView;
            mWebView = null;
            AnalyticsSink.destroyWebView(webView, synchronously);
        }
    }

    public boolean isLoaded() {
        // True after a non-empty playFile or playUrl until reset; neither pausing nor renderer
        // loss clears it.
        return mLoaded;
    }

    public void playFile(boolean looping, String path) {
        reset();
        // An empty path leaves the view fully reset, with mLoaded false.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // This must be set before createPlayer, which reads it to pick the repeat mode.
        mLooping = looping;
        // create player and play the given file
        createPlayer();
        mStarted = false;
        MediaItem mediaItem = MediaItem.fromUri(path);
        mExoPlayer.setMediaItem(mediaItem);
        // Playback does not start here; it begins when the player reports ready.
        mExoPlayer.prepare();
        DiskCacheEvictor.touchFile(new File(path));
        mLoaded = true;
    }
    public void setPausedState(boolean pause) {
        if (pause) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }
    private void pausePlayback() {
        // Repeated pauses do nothing. Page audio cannot be paused from here, so the WebView is
        // destroyed instead.
        if (mLoaded && !mInterrupted) {
            mInterrupted = true;
            if (mWebView != null) {
                releaseWebView(false);
            }
            if (mExoPlayer != null) {
                mExoPlayer.pause();
            }
        }
    }

    private void resumePlayback() {
        if (mLoaded && mInterrupted) {
            mInterrupted = false;
            // In page mode, playUrl resets everything, including the player and mInterrupted, then
            // reloads the saved page and restarts the timer. In file mode, mUrl is null and
            // playLooped resumes the player, seeking again when looping.
            if (mUrl != null && mWebView == null) {
                playUrl(mUrl);
            }
            playLooped();
        }
    }
    public void playUrl(String url) {
        reset();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mUrl = url;
        if (mWebView == null) {
            createWebView();
        }
        mWebView.stopLoading();
        mWebView.loadUrl(url);
        // The reload count restarts on every playUrl.
        scheduleReload(url);
        mLoaded = true;
    }

    public void reset() {
        releasePlayer();
        releaseWebView(false);
        // Clearing mUrl keeps a later resume from rebuilding a page that was dropped.
        mUrl = null;
        mInterrupted = false;
        mLoaded = false;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Callbacks that arrive while paused or after reset are ignored.
        if (!mLoaded || mInterrupted) {
            return;
        }
        // 3 is STATE_READY: only the first ready state after prepare seeks and plays, because the
        // seek causes buffering and then another ready state. 4 is STATE_ENDED, where playLooped
        // restarts playback.
        if (state == 3) {
            if (!mStarted) {
                mStarted = true;
                playLooped();
            }
        } else if (state == 4) {
            playLooped();
        }
    }

    /**
     * The remaining Player.Listener callbacks are left empty, so only onPlaybackStateChanged
     * drives this view.
     */
    @Override
    public void onPlayerErrorChanged(PlaybackException error) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int state) {

    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerError(PlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int timelineChangeReason) {

    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int mediaItemTransitionReason) {

    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo playlistMetadata) {

    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {

    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {

    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands events) {

    }

    @Override
    public void onDeviceVolumeChanged(int repeatMode, boolean shuffleModeEnabled) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onVolumeChanged(float volume) {

    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onCues(CueGroup cueGroup) {

    }

    @Override
    public void onRepeatModeChanged(int err) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean isPlaying) {

    }

    @Override
    public void onVideoSizeChanged(VideoSize cues) {

    }

    @Override
    public void onLoadingChanged(boolean repeatModeOne) {

    }

    @Override
    public void onEvents(Player player, Player.Events events) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int reason) {

    }

    @Override
    public void onCues(List cues) {

    }
}
