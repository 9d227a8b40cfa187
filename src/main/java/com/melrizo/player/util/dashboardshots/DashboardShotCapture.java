package com.melrizo.player.util.dashboardshots;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.Window;
import android.webkit.WebView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import scheduler.SchedulerProvider;

/**
 * Watches a dashboard page load: once a second it reads the page's readiness report and samples
 * the frame, and a DashboardLoadDecider turns that into loaded / failed / gave up. After the page
 * counts as loaded it keeps reading the report and tells about every new render.
 */
public class DashboardShotCapture {
    static final long POLL_MS = 1000;
    /** The page's side of the readiness contract: a JSON report it keeps in this global. */
    static final String READINESS_SCRIPT = "(function(){try{return JSON.stringify(window.__dashboardReadiness||null);}catch(e){return null;}})()";

    /** What the watch reports to the slide. */
    public interface ShotListener {
        void onRerender(long count);

        void onFailed(String code, long ms);

        void onLoaded(long elapsedMs, boolean contract);

        void onDwellCap(long ms);
    }

    private final WebView webView;
    private final SchedulerProvider schedulers;
    private final ShotListener listener;
    private final DashboardLoadDecider decider = new DashboardLoadDecider();
    private Window window;
    private Disposable poll;
    private long startedAt;
    private boolean settled;

    public DashboardShotCapture(WebView webView, SchedulerProvider schedulers, ShotListener listener) {
        this.webView = webView;
        this.schedulers = schedulers;
        this.listener = listener;
    }

    public void start(Window window, WebView view) {
        stop();
        this.window = window;
        startedAt = SystemClock.elapsedRealtime();
        settled = false;
        poll = Observable.interval(POLL_MS, POLL_MS, TimeUnit.MILLISECONDS)
                .observeOn(schedulers.main())
                .subscribe(tick -> readReadiness(view), error -> stop());
    }

    public void stop() {
        if (poll != null) {
            poll.dispose();
            poll = null;
        }
    }

    private void readReadiness(WebView view) {
        if (poll == null || view == null) return;
        view.evaluateJavascript(READINESS_SCRIPT, json -> {
            if (poll == null) return;
            if (settled) {
                if (decider.hasNewRender(json)) listener.onRerender(decider.getRenderCount());
                return;
            }
            if (window == null) {
                decide(json, null);
                return;
            }
            DashboardShots.capture(window, DashboardShots.captureRegion(view, window.getDecorView()),
                    bitmap -> decide(json, bitmap));
        });
    }

    private void decide(String json, Bitmap frame) {
        if (poll == null || settled) {
            if (frame != null) frame.recycle();
            return;
        }
        int[] pixels = frame == null ? null : DashboardShots.pixelGrid(frame);
        if (frame != null) frame.recycle();
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        DashboardLoadDecider.Outcome outcome =
                decider.evaluate(json, pixels, 0, pixels == null ? 0 : pixels.length, elapsed);
        switch (outcome) {
            case LOADED:
                settled = true;
                listener.onLoaded(elapsed, decider.isReadinessSeen());
                break;
            case ERROR:
                settled = true;
                listener.onFailed(decider.getErrorCode(), elapsed);
                stop();
                break;
            case CAP_REACHED:
                settled = true;
                listener.onDwellCap(elapsed);
                stop();
                break;
            default:
                break;
        }
    }
}
