package com.melrizo.player.view.main;

import app.main.di.AnalyticsSink;

import Y5.l_2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.I0_2;
import com.google.android.exoplayer2.J0_2;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.a0_2;
import com.google.android.exoplayer2.audio.a_2;
import com.google.android.exoplayer2.b0_2;
import com.google.android.exoplayer2.j_2;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.y0_2;
import com.google.android.exoplayer2.z0_2;
import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.view.base.BaseWebView;
import com.melrizo.player.view.base.RenderGoneWebViewClient;

import j2.f_2;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import t2.G_2;

import x2.E_2;

/**
 * Plays background audio from either a local file through the player or a URL in a WebView. Both
 * play methods reset first, so only one source is active at a time.
 */
public class BackgroundMusicView extends FrameLayout implements z0_2.d_2 {
    private k_2 mExoPlayer;
    private boolean mLoaded;
    private boolean mLooping;
    private b6.b_2 mReloadTimer;
    private boolean mStarted;
    private boolean mInterrupted;
    private String mUrl;
    private BaseWebView mWebView;

    public BackgroundMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void createPlayer() {
        com.google.android.exoplayer2.audio.a_2 audioAttributes = new a_2.e_2()
                .f(1)
                .c(2)
                .a();
        mExoPlayer = new k_2.b_2(getContext()).h();
        mExoPlayer.w0(audioAttributes, false);
        if (!mLooping) {
            mExoPlayer.e0(2);
        }
        mExoPlayer.S(this);
    }

    private void releasePlayer() {
        if (mExoPlayer != null) {
            mExoPlayer.x(this);
            mExoPlayer.stop();
            mExoPlayer.a();
            mExoPlayer = null;
        }
        // Cleared so that the first state 3 after the next load starts playback again.
        mStarted = false;
    }

    /**
     * When looping, starts at the server time modulo the media length, so devices sharing a server
     * clock play the same spot. For example, a length of 180000 and a server time of 1000000 give
     * position 100000. A position of 0 or a negative one is not sought.
     */
    private void playLooped() {
        if (mExoPlayer != null) {
            if (mLooping) {
                // Seek to the position that matches the current server time
                long length = mExoPlayer.j0();
                if (length > 0) {
                    long pos = App.getInstance().getServerTime() % length;
                    if (pos > 0 && pos < length) {
                        mExoPlayer.I(pos);
                    }
                }
            }
            mExoPlayer.O(true);
        }
    }

    // Reloads the page every 8 hours
    private void scheduleReload(String url) {
        // Cancels any earlier timer so that only one reload schedule exists per URL.
        if (mReloadTimer != null) {
            mReloadTimer.g();
            mReloadTimer = null;
        }
        mReloadTimer = l_2.a0(28800L, TimeUnit.SECONDS)
                .g0(a6.a_2.a())
                .q0(v -> reloadUrl(url, v));
    }

    private void reloadUrl(String url, Long tick) {
        // Ticks after a release, pause or reset do nothing.
        if (mWebView != null && mLoaded) {
            mWebView.loadUrl(url);
        }
    }

    private void createWebView() {
        mWebView = new BaseWebView(getContext());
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
                // Also stops the reload timer. Nothing recreates the page until playUrl or a
                // resume.
                BackgroundMusicView.this.releaseWebView(true);
            }
        });
    }

    private void releaseWebView(boolean synchronously) {
        if (mReloadTimer != null) {
            mReloadTimer.g();
            mReloadTimer = null;
        }
        if (mWebView != null) {
            BaseWebView webView = mWebView;
            mWebView = null;
            AnalyticsSink.destroyWebView(webView, synchronously);
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void playFile(boolean looping, String path) {
        // Clears any previous player, page and mUrl. An empty path leaves the view unloaded, with
        // isLoaded() returning false.
        reset();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Must be set before createPlayer, which reads it.
        mLooping = looping;
        // create player and play the given file
        createPlayer();
        mStarted = false;
        a0_2 mediaItem = a0_2.f(path);
        mExoPlayer.u(mediaItem);
        mExoPlayer.g();
        // Marks the file as recently used for the cache evictor.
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
        if (mLoaded && !mInterrupted) {
            mInterrupted = true;
            // The page is destroyed rather than paused, and a resume loads mUrl from scratch.
            if (mWebView != null) {
                releaseWebView(false);
            }
            if (mExoPlayer != null && mExoPlayer.Z()) {
                mExoPlayer.b();
            }
        }
    }

    private void resumePlayback() {
        if (mLoaded && mInterrupted) {
            mInterrupted = false;
            // Only the URL source is rebuilt here. playUrl resets and then sets mUrl and mLoaded
            // again. For a file, the kept player is restarted by playLooped.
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
        scheduleReload(url);
        mLoaded = true;
    }

    public void reset() {
        releasePlayer();
        releaseWebView(false);
        mUrl = null;
        mInterrupted = false;
        mLoaded = false;
    }

    @Override
    public void e0(int state) {
        // Ignores state changes before loading and while paused, so the player cannot restart
        // itself during an interruption.
        if (!mLoaded || mInterrupted) {
            return;
        }
        // State 3 starts playback only once per load. State 4 calls playLooped again, which
        // re-seeks to the server-time position.
        if (state == 3) {
            if (!mStarted) {
                mStarted = true;
                playLooped();
            }
        } else if (state == 4) {
            playLooped();
        }
    }

    @Override
    public void z1(PlaybackException error) {

    }

    @Override
    public void b1() {

    }

    @Override
    public void A(z0_2.e_2 oldPosition, z0_2.e_2 newPosition, int reason) {

    }

    @Override
    public void B(int state) {

    }

    @Override
    public void s1(boolean playWhenReady, int reason) {

    }

    @Override
    public void w(y0_2 playbackParameters) {

    }

    @Override
    public void R() {

    }

    @Override
    public void B1(boolean isLoading) {

    }

    @Override
    public void S(PlaybackException error) {

    }

    @Override
    public void G(int timelineChangeReason) {

    }

    @Override
    public void d1(a0_2 mediaItem, int mediaItemTransitionReason) {

    }

    @Override
    public void m0(b0_2 mediaMetadata) {

    }

    @Override
    public void P(J0_2 tracks) {

    }

    @Override
    public void k0(j_2 playlistMetadata) {

    }

    @Override
    public void H0(G_2 trackSelectionParameters) {

    }

    @Override
    public void N0(a_2 audioAttributes) {

    }

    @Override
    public void T(z0_2.b_2 events) {

    }

    @Override
    public void G0(int repeatMode, boolean shuffleModeEnabled) {

    }

    @Override
    public void Q(boolean shuffleModeEnabled) {

    }

    @Override
    public void a0(float volume) {

    }

    @Override
    public void g(P1.a_2 metadata) {

    }

    @Override
    public void n0(boolean isPlaying) {

    }

    @Override
    public void w1(int width, int height) {

    }

    @Override
    public void s(E_2 cueGroup) {

    }

    @Override
    public void T0(int err) {

    }

    @Override
    public void b(boolean isPlaying) {

    }

    @Override
    public void n(f_2 cues) {

    }

    @Override
    public void E(boolean repeatModeOne) {

    }

    @Override
    public void t0(z0_2 player, z0_2.c_2 events) {

    }

    @Override
    public void Z(I0_2 timeline, int reason) {

    }

    @Override
    public void I0(boolean playWhenReady, int reason) {

    }

    @Override
    public void q(List cues) {

    }
}
