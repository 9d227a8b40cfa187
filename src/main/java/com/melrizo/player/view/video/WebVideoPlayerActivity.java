/*
 * Shows a web page, normally a video, full-screen in a WebView, loading the URL passed under the
 * intent extra "PATH_VIDEO_KEY" with JavaScript, DOM storage and gesture-free media playback
 * turned on. After a page finishes loading, a one-second timer keeps moving focus to the close
 * button, and its first tick starts a longer timer that backs out of the screen. The close button
 * and the back path both call DeviceUtils.beforeActivityExit before leaving. onDestroy disposes
 * both timers.
 */
package com.melrizo.player.view.video;

import app.health.IdResources;
import app.health.LayoutResources;

import io.reactivex.Observable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import com.melrizo.player.util.DeviceUtils;

import java.util.concurrent.TimeUnit;

public final class WebVideoPlayerActivity extends Activity {

    WebView mWebView;
    View mCloseBtn;
    private Disposable mFocusTimer;
    private Disposable mExitTimer;


    private class VideoWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // A later page finish disposes the old focus timer before replacing it, so only one
            // ticks at a time; the exit timer is not restarted.
            if (null != mFocusTimer) {
                mFocusTimer.dispose();
            }
            // interval emits 0, 1, 2… off the main thread; observeOn moves each tick to the main
            // thread, where view focus may be changed.
            mFocusTimer = Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onFocusTimeout);
        }

        private void onFocusTimeout(final Long i) {
            // Repeats every second, so focus returns to the close button even if the web content
            // takes it.
            mCloseBtn.requestFocus();
            // 30 + 63 = 93 seconds; the exit timer is started on the first tick only, so the
            // screen closes about 93 s after the page finished and onDestroy disposes it.
            if (mExitTimer == null) {
                mExitTimer = Observable.interval(30 + 63, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onExitTimeout);
            }
        }

        private void onExitTimeout(final Long i) {
            // Leaves through the same override as the back key, so the pre-exit hook runs; the
            // interval repeats every 93 s until disposed.
            onBackPressed();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Skip the cleardot tracking pixel
            if (!url.contains("https://ssl.gstatic.com/docs/common/cleardot.gif")) {
                // Only the base callback is skipped for that URL; the load itself is not cancelled
                // here.
                super.onPageStarted(view, url, favicon);
            }
        }

    }

    private void onCloseClicked(final View view) {
        // Runs before finish(), as onBackPressed runs it before super, so both exit paths call it
        // first.
        DeviceUtils.beforeActivityExit(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        DeviceUtils.beforeActivityExit(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activityWebVideoPlayer);
        mWebView = ((WebView) findViewById(IdResources.webView));
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setWebViewClient(new VideoWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Settings and client are set before loadUrl so they apply to the first page; stopLoading
        // cancels any load already in progress.
        mWebView.stopLoading();
        final String path = getIntent().getStringExtra("PATH_VIDEO_KEY");
        // With no extra the WebView stays blank, and the close button still works.
        if (null != path) {
            mWebView.loadUrl(path);
        }

        mCloseBtn = findViewById(IdResources.closeButton);
        mCloseBtn.setOnClickListener(this::onCloseClicked);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops further ticks, which would otherwise keep calling requestFocus and
        // onBackPressed after the activity is gone.
        if (null != mFocusTimer) {
            mFocusTimer.dispose();
        }

        if (null != mExitTimer) {
            mExitTimer.dispose();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are set again each time focus returns, since the system can clear them when
        // the bars are shown; IMMERSIVE_STICKY lets a swipe reveal the bars briefly.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

}
