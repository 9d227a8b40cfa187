package app.main.di;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Keeps count of the app's web views: the slots held by playable dashboards, the pages loading
 * now and the live views, so that slides load one page at a time and hold a bounded number of
 * views. The static helpers take a web view down.
 */
public class AnalyticsSink {

    /** Playable dashboards kept at once. */
    private static final int MAX_SLOTS = 2;

    /** Pages loading at once. */
    private static final int MAX_LOADING = 1;

    /** A load not finished after this long (its view was destroyed mid-load) is forgotten. */
    private static final long LOAD_TIMEOUT_MS = 10_000L;

    private final Context context;

    private int slots;

    private int loading;

    private int webViews;

    private int slowLoads;

    private long lastLoadStartedAt;

    private int slotLimit = MAX_SLOTS;

    private boolean lowMemory;

    public AnalyticsSink(Context context) {
        this.context = context;
    }

    public synchronized boolean canLoad() {
        if (loading >= MAX_LOADING && SystemClock.elapsedRealtime() - lastLoadStartedAt > LOAD_TIMEOUT_MS) {
            loading = 0;
        }
        return loading < MAX_LOADING;
    }

    public synchronized boolean hasFreeSlot() {
        return slots < slotLimit;
    }

    public synchronized void acquireSlot() {
        slots++;
    }

    public synchronized void releaseSlot() {
        if (slots > 0) slots--;
    }

    /** Once a slow load was seen, a paused slide keeps its view a moment before releasing it. */
    public synchronized boolean isDelayedReleaseEnabled() {
        return slowLoads > 0 && !lowMemory;
    }

    public synchronized void reportSlowLoad() {
        slowLoads++;
    }

    public synchronized void onWebViewCreated() {
        webViews++;
    }

    public synchronized void onWebViewLoaded() {
        // A view made by loadWebView counts like one made by onWebViewCreated.
        webViews++;
    }

    public synchronized void onWebViewDestroyed() {
        if (webViews > 0) webViews--;
    }

    public synchronized void onLoadStarted() {
        loading++;
        lastLoadStartedAt = SystemClock.elapsedRealtime();
    }

    public synchronized void onLoadFinished() {
        if (loading > 0) loading--;
    }

    public synchronized void clear() {
        slots = 0;
        loading = 0;
        webViews = 0;
        slowLoads = 0;
        slotLimit = MAX_SLOTS;
        lowMemory = false;
    }

    /** Memory is short: one playable dashboard at most, and paused slides free their views at once. */
    public synchronized void trim() {
        lowMemory = true;
        slotLimit = Math.min(slotLimit, 1);
    }

    /** Memory is critical: no further playable dashboard until the next clear(). */
    public synchronized void releaseAll() {
        lowMemory = true;
        slotLimit = 0;
    }

    public static void releaseWebView(WebView webView, boolean killAudio) {
        releaseWebView(webView, killAudio, null);
    }

    /**
     * Stops the page, silences it when asked (a blank page ends media still playing), detaches and
     * destroys the view, then runs {@code after}.
     */
    public static void releaseWebView(WebView webView, boolean killAudio, Runnable after) {
        if (webView == null) return;
        webView.stopLoading();
        if (killAudio) {
            webView.loadUrl("about:blank");
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        if (after != null) {
            after.run();
        }
    }

    /** Destroys the view now, or on the next pass of the main looper. */
    public static void destroyWebView(final WebView webView, boolean synchronously) {
        if (webView == null) return;
        if (synchronously) {
            releaseWebView(webView, true);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> releaseWebView(webView, true));
        }
    }
}
