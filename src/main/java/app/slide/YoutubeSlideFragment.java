/*
 * Plays a YouTube slide in a WebView, loading either an embed URL or a player page built from the
 * video id. Playback is controlled by injecting JavaScript that calls methods on the page's player
 * object. Play time is elapsedMillis plus the running span since playStartMillis, which
 * getSavedPosition wraps by the slide duration. autoPlay records whether the loaded URL starts
 * playback by itself, and onPrepareView and onPageFinished send playVideo only when it does not.
 */
package app.slide;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.health.LayoutResources;
import app.youtube.YoutubeUrls;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.view.base.RenderGoneWebViewClient;
import com.melrizo.player.view.slide.data.YoutubeWebSlideData;

import java.util.concurrent.TimeUnit;

public class YoutubeSlideFragment extends WebSlideFragment<YoutubeWebSlideData, WebView> implements VolumeDuckListener {

	/**
	 * 0 means the play clock is stopped; otherwise this is the wall-clock start of the current
	 * playing span.
	 */
	private long playStartMillis;
	/**
	 * Play time from earlier spans, or the start position set by buildUrl.
	 */
	private long elapsedMillis;
	private Disposable disposable;
	/**
	 * Set when a page finishes loading and cleared on each new load or clear; onPrepareView uses
	 * it to pick its retry count.
	 */
	private boolean pageLoaded;
	private boolean autoPlay;

	public static YoutubeSlideFragment newInstance(YoutubeWebSlideData data, int index, int total) {
		YoutubeSlideFragment slide = new YoutubeSlideFragment();
		slide.setArguments(YoutubeSlideFragment.createArguments(data, index, total));
		return slide;
	}

	@Override
	protected int getLayoutId() {
		return LayoutResources.youtubeSlide;
	}

	@Override
	protected WebView createWebView(View layout) {
		return new WebView(getContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void styleWebView(@NonNull WebView webView) {
		super.styleWebView(webView);
		webView.setWebViewClient(new YoutubeWebViewClient());
		DeviceUtils.applyWebViewDefaults(webView);
		WebSettings webSettings = webView.getSettings();
		// A non-empty per-slide requireUserTouch overrides the display preference: "1" in any
		// letter case requires a gesture, and any other value lets media play without one.
		if (!TextUtils.isEmpty(slideData.requireUserTouch)) {
			webSettings.setMediaPlaybackRequiresUserGesture(slideData.requireUserTouch.equalsIgnoreCase("1"));
		} else {
			webSettings.setMediaPlaybackRequiresUserGesture(displayPrefs.isRequireGesture());
		}
		// JavaScript must stay enabled for the injected player calls in callPlayerAction to run.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER); //remove the over scrolling effect
	}

	@Override
	protected void onWebViewCleared() {
		// Cancels a pending focus-and-tap, folds the running span into elapsedMillis and resets
		// both flags so the next load starts fresh.
		if (disposable != null) {
			disposable.dispose();
			disposable = null;
		}
		try {
			if (playStartMillis > 0) {
				elapsedMillis += (System.currentTimeMillis() - playStartMillis);
				playStartMillis = 0;
			}
			autoPlay = false;
			pageLoaded = false;
		} catch (Exception e) {
			//ignored
		}
	}

	@Override
	protected void onPrepareView() {
		slideData.resetPosition();
		playStartMillis = System.currentTimeMillis();
		// A loaded page gets up to 10 polling retries. An unloaded one gets 0, which means one
		// immediate try and one more after 500 ms. Nothing is sent when the URL already autoplays.
		if (canDisplay() && !autoPlay) {
			playPlayer(pageLoaded ? 10 : 0);
		}
	}

	@Override
	protected void refreshContent() {
		if (webView != null) {
			webView.reload();
		}
	}

	@Override
	protected void restoreResumePosition() {
		if (hasTrackableAsset()) {
			// Only a stored non-null position replaces the slide's resume position.
			Long position = positionStore.getPosition(slideData.assets._id);
			if (position != null) {
				slideData.resumePosition = position;
			}
		}
	}

	@Override
	public void onDuck(boolean ducked) {
		// Unmutes only when not ducked and the slide is not muted itself.
		String action = (!ducked && !isMuted()) ? "unMute" : "mute";
		Log.i("BGMusicDuck", "YouTube slide " + (ducked ? "DUCK" : "UNDUCK") + " -> " + action);
		callPlayerAction(action, 5);
	}

	@Override
	protected void refreshPageData(boolean force) {
		if (webView != null) {
			// Cleared before loading so pageLoaded describes only the new page; force is passed on
			// as buildUrl's preview flag.
			pageLoaded = false;
			String url = this.buildUrl(force);
			webView.loadUrl(url);
		}
	}

	@Override
	protected Long getSavedPosition() {
		long position = elapsedMillis;
		if (playStartMillis > 0) {
			position += (System.currentTimeMillis() - playStartMillis);
		}
		long duration = slideData.getDuration();
		// Wraps once the duration is reached: with a 60000 ms slide, 75000 gives 15000 and 60000
		// gives 0.
		return (position >= duration) ? position % duration : position;
	}

	@Override
	public boolean moveByStep(boolean backward, boolean refreshPage) {
		// Backward with refresh reloads the page, plain backward pauses, and forward plays with 5
		// retries.
		if (refreshPage && backward) {
			refreshPageData(true);
		} else if (backward) {
			pausePlayer();
		} else {
			playPlayer(5);
		}
		// Backward stops the play clock after folding in the running span; forward starts a new
		// span.
		if (backward && playStartMillis > 0) {
			elapsedMillis += (System.currentTimeMillis() - playStartMillis);
			playStartMillis = 0;
		} else if (!backward) {
			playStartMillis = System.currentTimeMillis();
		}
		return true;
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	private String buildUrl(boolean preview) {
		// Preview peeks at the resume position and leaves it in place; a real load takes it.
		long position = preview ? slideData.peekResumePosition() : slideData.takePosition();
		String url;
		String link = slideData.webLink;
		if (!TextUtils.isEmpty(slideData.embedLink) && displayPrefs.isWebEmbedLink()) {
			// Embed URLs autoplay only for a real, displayable load. Otherwise autoplay=0 is
			// appended and playVideo is sent later.
			autoPlay = !preview && canDisplay();
			url = YoutubeUrls.embedUrl(slideData.embedLink, isMuted()) + (autoPlay ? "" : "&autoplay=0");
		} else {
			autoPlay = true;
			//parse right part like http://www.youtube.com/watch?v=SXlLHMjQVFE -> SXlLHMjQVFE
			String[] snippets = link.split("=");
			url = "http://yt.player.example/?";
			if (snippets.length > 1) {
				link = snippets[1];
			} else if (snippets.length > 0) {
				link = snippets[0];
			}
			url += link;
		}
		if (this.hasTrackableAsset()) {
			url += "&resumeOnNextPlay=true";
		}
		if (position > 0) {
			url += "&start=" + position;
			// elapsedMillis starts from the start position so getSavedPosition continues from
			// there.
			elapsedMillis = position;
		}
		return url;
	}

	private void pausePlayer() {
		this.callPlayerAction("pauseVideo", 5);
	}

	private void playPlayer(int retryLimit) {
		this.callPlayerAction("playVideo", retryLimit);
	}

	private void callPlayerAction(String action, int retryLimit) {
		// Runs the action on the page's player, polling every 500 ms until the player exists
		if (webView != null) {
			// The helper window.___callAction is defined once per page and reused, and it passes a
			// value for pauseVideo and setVolume only when that value is positive. With no player
			// present, the checks run for retryLimit + 1 ticks; with 5, the last check is at 3000
			// ms.
			webView.evaluateJavascript(
					"javascript: (function() {\n" +
							"        if(typeof window.___callAction !== \"function\"){\n" +
							"            function _callAction(action, ...args){\n" +
							"                if(typeof player === \"object\" && typeof player[action] === \"function\"){\n" +
							"                    player[action](...args);\n" +
							"                }\n" +
							"            }\n" +
							"            window.___callAction = function callAction(action, value){\n" +
							"                if(action === \"pauseVideo\" && value>0){\n" +
							"                    _callAction(action, value);\n" +
							"                }else if(action === \"setVolume\" && value>0){\n" +
							"                    _callAction(action, value);\n" +
							"                }else{\n" +
							"                    _callAction(action);\n" +
							"                }\n" +
							"            }\n" +
							"        }\n" +
							"        var _action = '" + action + "';\n" +
							"        if(typeof player === \"object\" && typeof player[_action] === \"function\"){\n" +
							"            window.___callAction(_action);\n" +
							"        }else{\n" +
							"            var count=0;\n" +
							"            var checkHasPlayer = setInterval(function(){\n" +
							"                if(count >= " + retryLimit + "){\n" +
							"                    clearInterval(checkHasPlayer);\n" +
							"                    checkHasPlayer = null;\n" +
							"                }\n" +
							"                count++;\n" +
							"                if(typeof player === \"object\" && typeof player[_action] === \"function\"){\n" +
							"                    if(checkHasPlayer) clearInterval(checkHasPlayer);\n" +
							"                    window.___callAction(_action);\n" +
							"                }\n" +
							"            }, 500);\n" +
							"        }\n" +
							"     })();", null);
		}
	}

	private class YoutubeWebViewClient extends RenderGoneWebViewClient {

		@Override
		public void onWebProcessGone() {
			// Logs the lost renderer, tears down the WebView and schedules a reload.
			if (webView != null) {
				AppLog.info(Tag.WEB, LogEvent.WEB_GONE, "reason", "renderer_killed", "rail", "youtube");
				destroyWebView(true);
				scheduleRefresh();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (webView != null) {
				pageLoaded = true; //indicate page has loaded
				// Sends playVideo with 10 retries only when the URL did not autoplay.
				if (isResumed() && canDisplay() && !autoPlay) {
					playPlayer(10);
				}
				this.scheduleFocus();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (webView != null) {
				markLoadEnd();
			}
		}

		private void scheduleFocus() {
			// Follows the same precedence as styleWebView: a non-empty requireUserTouch proceeds
			// only for "1"; otherwise the simulateTouch preference decides.
			if (!TextUtils.isEmpty(slideData.requireUserTouch)) {
				if (!slideData.requireUserTouch.equalsIgnoreCase("1")) {
					return;
				}
			} else if (!displayPrefs.isSimulateTouch()) {
				return;
			}
			// The shared disposable holds at most one pending tap and is also disposed by
			// onWebViewCleared.
			if (disposable != null) {
				disposable.dispose();
			}
			disposable =
					Observable.timer(3, TimeUnit.SECONDS)
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(this::focusAndTap);
		}

		private void focusAndTap(Long ignored) {
			// Reads the field again because the WebView may have been destroyed during the
			// 3-second wait.
			View v = webView;
			if (v != null) {
				v.requestFocus();
				this.simulateTap(webView);
			}
		}

		private void simulateTap(View view) {
			// Presses and releases at the view's centre, with the release 100 ms later; on a
			// 1920x1080 view the tap lands at 960, 540. Both events carry the same down time, so
			// they form one gesture.
			long downTime = SystemClock.uptimeMillis();
			long upTime = SystemClock.uptimeMillis() + 100;
			float x = view.getWidth() / 2f;
			float y = view.getHeight() / 2f;

			MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
			MotionEvent upEvent = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0);

			view.dispatchTouchEvent(downEvent);
			view.dispatchTouchEvent(upEvent);
		}
	}
}
