/*
 * Base for slides showing web content in a WebView that the subclass creates and this class places
 * in the container. onResume loads at once unless the URL is already cached, while onStart may
 * schedule a delayed load aligned to the parent position, and that load claims a networkClient
 * slot for web-playable data. A refresh interval from the data reloads the page periodically, and
 * Google Trends slides get one extra reload after five seconds. All timers are RxJava Disposables,
 * cancelled when the slide pauses or stops; pausing then destroys the web view either at once or
 * after a one second timer. destroyWebView releases any held slot and hands the view, with
 * callbacks collected from DisplayFragment ancestors, to AnalyticsSink.
 */
package app.slide;

import app.main.di.AnalyticsSink;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.melrizo.player.App;
import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.util.dashboardshots.DashboardShots;
import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.view.slide.data.WebSlideData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dashboard.DashboardManager;
import dashboard.PositionUtils;

public abstract class WebSlideFragment<DATA extends WebSlideData, WEBVIEW extends WebView> extends SlideFragment<DATA> {
  /**
   * One-shot delayed load from onStart.
   */
  private Disposable scheduledLoad;
  /**
   * One second timer that destroys the view after a delayed release.
   */
  private Disposable retryTimer;
  /**
   * Repeating refresh driven by the data's refreshInterval.
   */
  private Disposable refreshTimer;
  /**
   * Five second reload timer, used for Google Trends and scheduleRefresh.
   */
  private Disposable pollTimer;
  protected WebView webView;
  /**
   * True only while this fragment holds a networkClient slot taken in onLoadTick; destroyWebView
   * gives it back once.
   */
  private boolean cacheAcquired;
  /**
   * Runs the background tokens acquired from DisplayFragment ancestors; handed off with the view
   * on destroy.
   */
  private Runnable pendingRunnable;
  /**
   * Set by markLoadStart and cleared by markLoadEnd, so a nonzero value at pause means the load
   * never finished.
   */
  private long lastPausedAt = 0;

  private void scheduleLoad(long delayMs) {
    // The previous pending load is cancelled first, so only one is ever scheduled.
    cancelLoad();
    scheduledLoad =
        Single.timer(delayMs, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(i -> onLoadTick((Long) i));
  }

  private void onLoadTick(Long i) {
    // Skipped once the view is gone or a web view already exists.
    if (container == null || webView != null) {
      return;
    }
    if (!App.getInstance().networkClient.canLoad()) {
      return;
    }
    if (isWebPlayable()) {
      // Without a free slot the tick returns without loading, and being single-shot it does not
      // run again.
      if (!App.getInstance().networkClient.hasFreeSlot()) {
        return;
      }
      App.getInstance().networkClient.acquireSlot();
      cacheAcquired = true;
    }
    loadWebView(true);
  }

  private void refreshWebView() {
    if (!isAdded()) {
      return;
    }
    if (webView != null) {
      // Pages that need a signature reload their page data instead of calling refreshContent.
      if (((WebSlideData) slideData).signatureRequired) {
        refreshPageData(false);
      } else {
        refreshContent();
      }
    } else {
      loadWebView(false);
    }
  }

  private void pauseSlide(boolean offScreen) {
    // The slow-load check runs first, while lastPausedAt still shows an unfinished load.
    reportSlowLoad();
    // Stop everything
    cancelLoad();
    cancelRefresh();
    cancelPoll();
    cancelRetry();
    // Leaving the screen, or running with delayed release disabled, destroys the view now;
    // otherwise the retry timer destroys it a second later, but only while resumed is still true.
    if (offScreen || !App.getInstance().networkClient.isDelayedReleaseEnabled()) {
      destroyWebView(false);
    } else {
      // release the web view after a short delay
      scheduleRetry();
    }
  }

  private void scheduleGoogleTrendsRefresh() {
    scheduleRefreshAfter(true);
  }

  private void scheduleRefreshAfter(boolean google) {
    cancelPoll();
    int pollTime = 5; // seconds
    pollTimer =
        Single.timer(pollTime, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(i -> onPollTick(google, (Long) i));
  }

  private void onPollTick(boolean google, Long i) {
    if (!isAdded() || container == null) {
      return;
    }
    // Google Trends replaces the current view and sets the preference so the extra reload happens
    // only once.
    if (google) {
      destroyWebView(false);
      // Once this is set, later onResume calls skip the Google Trends reload.
      displayPrefs.setGoogleTrendLoaded(true);
    }
    loadWebView(false);
  }

  private void reportSlowLoad() {
    if (lastPausedAt > 0) {
      long duration = System.currentTimeMillis() - lastPausedAt;
      // Example: a load started 4000 ms before the pause is reported; one started 2000 ms before
      // is not.
      if (duration > 3000) {
        App.getInstance().networkClient.reportSlowLoad();
      }
    }
    lastPausedAt = 0;
  }

  private void cancelLoad() {
    if (scheduledLoad != null) {
      scheduledLoad.dispose();
      scheduledLoad = null;
    }
  }

  protected void scheduleRetry() {
    // Scheduled only when a view exists to destroy.
    if (webView != null) {
      retryTimer =
          Single.timer(1, TimeUnit.SECONDS)
              .observeOn(schedulers.main())
              .subscribe(i -> onRetryTick((Long) i));
    }
  }

  private void cancelRetry() {
    if (retryTimer != null) {
      retryTimer.dispose();
      retryTimer = null;
    }
  }

  private void cancelRefresh() {
    if (refreshTimer != null) {
      refreshTimer.dispose();
      refreshTimer = null;
    }
  }

  private void cancelPoll() {
    if (pollTimer != null) {
      pollTimer.dispose();
      pollTimer = null;
    }
  }

  private void collectDisplayCallbacks() {
    // Collected once per web view, and only for finite, non-looping slides.
    if (pendingRunnable != null || webView == null || !isAdded() || !isAtEnd()) {
      return;
    }
    List<Runnable> runnables = new ArrayList<>();
    Fragment fragment = getParentFragment();
    // Every DisplayFragment on the path to the root gives a token, and all of them run together
    // when the view is destroyed.
    while (fragment != null) {
      if (fragment instanceof DisplayFragment) {
        Runnable callback = ((DisplayFragment) fragment).acquireBackgroundToken();
        runnables.add(callback);
      }
      fragment = fragment.getParentFragment();
    }
    pendingRunnable =
        () -> {
          runAll(runnables);
        };
  }

  private static void runAll(List<Runnable> list) {
    for (Runnable r : list) {
      r.run();
    }
  }

  /*
   * Set refresh timer based on slide info
   */
  private void scheduleRefreshFromData() {
    cancelRefresh();
    // Repeats every refreshInterval seconds, for example at 30 s, 60 s and so on for 30; zero or
    // less schedules nothing.
    if (((WebSlideData) slideData).refreshInterval > 0) {
      refreshTimer =
          Observable.interval(((WebSlideData) slideData).refreshInterval, TimeUnit.SECONDS)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(i -> onRefreshTick((Long) i));
    }
  }

  private void onRetryTick(Long i) {
    // After onStop, resumed is false and the view is left alone.
    if (resumed) {
      destroyWebView(false);
    }
  }

  private void onRefreshTick(Long i) {
    refreshWebView();
  }

  protected boolean isWebPlayable() {
    return DashboardShots.isEnabled() && slideData != null && ((WebSlideData) slideData).isValid();
  }

  protected boolean isPrefetched() {
    // True only for web-playable data, with prefetch enabled, whose display URL the manager has
    // cached; onResume then skips the immediate load.
    boolean checkPrefetch = isWebPlayable() && !AddressUtils.isPrefetchDisabled();
    if (!checkPrefetch) return false;
    DashboardManager m = DashboardManager.getInstance(getContext());
    return m != null && m.isCached(((WebSlideData) slideData).getDisplayUrl());
  }

  protected abstract void refreshContent();

  protected abstract void onPrepareView();

  protected abstract WebView createWebView(View parent);

  protected abstract void onWebViewCleared();

  protected int getBackgroundColor() {
    return ((WebSlideData) slideData).isBackgroundTransparent() ? Color.TRANSPARENT : Color.WHITE;
  }

  /** Refresh the web page data */
  protected abstract void refreshPageData(boolean firstLoad);

  protected void destroyWebView(final boolean inProgress) {
    // The slot is released even when no view exists.
    if (cacheAcquired) {
      App.getInstance().networkClient.releaseSlot();
      cacheAcquired = false;
    }
    if (webView != null) {
      // The field and pending callbacks are cleared before the handoff, so the next view collects
      // its own callbacks.
      WebView destroyable = webView;
      webView = null;
      Runnable runnable = pendingRunnable;
      pendingRunnable = null;
      AnalyticsSink.releaseWebView(destroyable, inProgress, runnable);
      App.getInstance().networkClient.onWebViewDestroyed();
    }
    // Subclasses are told on every call, with or without a view.
    onWebViewCleared();
  }

  protected void scheduleRefresh() {
    scheduleRefreshAfter(false);
  }

  @Override
  public void onPause() {
    super.onPause();
    // While the activity is printing, the page and its timers are kept.
    if (!mainActivity.printing) {
      pauseSlide(false);
    }
  }

  @Override
  protected void onViewBound(View view) {}

  @Override
  public void setPlaybackFlags(final boolean horizontal, final boolean slow) {
    // Release the web view while the slide is hidden
    if (horizontal && !isAdded()) {
      cancelLoad();
      destroyWebView(false);
    }
  }

  /*
   * Load web content.
   */
  protected void loadWebView(final boolean inProgress) {
    // The old view is destroyed and every container child removed before the new one is added.
    if (webView != null) {
      destroyWebView(false);
    }
    container.removeAllViews();
    try {
      webView = createWebView(getView());
      if (webView != null) {
        styleWebView(webView);
        // -1 is MATCH_PARENT for both width and height.
        container.addView(webView, 0, new ViewGroup.LayoutParams(-1, -1));
      }
      onWebViewCreated();
      markLoadStart();
      // Loads from onLoadTick skip callback collection here, while other paths collect at once.
      if (!inProgress) {
        collectDisplayCallbacks();
      }
      refreshPageData(inProgress);
      // Each load restarts the refresh timer from the data.
      scheduleRefreshFromData();
      App.getInstance().networkClient.onWebViewLoaded();
    } catch (Exception e) {
      // Any failure while building or loading is printed and swallowed.
      e.printStackTrace();
    }
  }

  protected void styleWebView(WebView webView) {
    webView.setBackgroundColor(getBackgroundColor());
    // Hide scroll bar
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
  }

  protected void markLoadStart() {
    long currentTime = System.currentTimeMillis();
    // Starts the window that reportSlowLoad measures.
    lastPausedAt = currentTime;
    App.getInstance().networkClient.onLoadStarted();
  }

  protected void markLoadEnd() {
    // Clearing it stops reportSlowLoad from counting this load as slow.
    lastPausedAt = 0;
    App.getInstance().networkClient.onLoadFinished();
  }

  protected void onWebViewCreated() {}

  @Override
  public void onResume() {
    super.onResume();
    // Cancelling the retry timer keeps a delayed release from destroying the view after the slide
    // returns.
    cancelLoad();
    cancelRetry();
    restoreResumePosition();
    if (container == null) {
      // not ready
      return;
    }
    // A cached URL skips the immediate load, leaving it to the delayed load from onStart.
    if (webView == null && !isPrefetched()) {
      loadWebView(false);
    }
    collectDisplayCallbacks();

    onPrepareView();
    // Support special case: Google trends
    boolean googleTrends = "googleTrends".equals(((WebSlideData) slideData).webType);
    // Runs only until the shared preference records that Google Trends has loaded once.
    if (googleTrends && !displayPrefs.isGoogleTrendLoaded()) {
      scheduleGoogleTrendsRefresh();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    long parentPosition = getParentPosition();
    long updateInterval =
        PositionUtils.getUpdateInterval(
            isWebPlayable(),
            ((WebSlideData) slideData).getUpdateIntervalMs(),
            parentPosition);
    // A load is scheduled only when both the interval and the parent position are positive.
    if (updateInterval > 0 && parentPosition > 0) {
      long delay = PositionUtils.getDelay(parentPosition, updateInterval);
      scheduleLoad(delay);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Stopping destroys the view at once rather than after a delay.
    pauseSlide(true);
  }
}
