/*
 * Shows a configured web page as a slide and keeps a stored snapshot of it for display before the
 * next load. refreshPageData builds the URL and loads it. PageClient.onPageFinished then injects
 * the viewport, host-bridge and print scripts, schedules the configured script, the TOTP code and
 * a simulated tap, and starts a DashboardShotCapture for that load. The capture callbacks set
 * pageLoaded and may call scheduleRender, which waits for halt() or a settle timeout before
 * capturing, hashing and storing a frame off the main thread. While the page is not yet loaded,
 * schedulePaint shows the last stored frame as a placeholder. onResume and onPause toggle active
 * and the page lifecycle commands, and onWebViewCleared disposes every timer, listener and view
 * this class creates.
 */
package app.slide;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.util.KioskEventBridge;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.ToastUtils;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.dashboardshots.DashboardShotCapture;
import com.melrizo.player.util.dashboardshots.DashboardShots;
import com.bastiaanjansen.otp.HMACAlgorithm;
import com.bastiaanjansen.otp.TOTP;
import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.view.slide.data.WebSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.KioskSession;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import scripts.StartupScripts;
import dashboard.DashboardManager;
import snapshot.ImageHash;
import snapshot.PlaceholderView;

/**
 * Generic over the slide data and the concrete WebView type. It receives host messages through
 * KioskEventBridge.MessageListener.onMessage, and halt() switches pending renders to immediate
 * capture.
 */
public abstract class WebSlideView<DATA extends WebSlideData, WEBVIEW extends WebView>
        extends WebSlideFragment<DATA, WEBVIEW> implements KioskEventBridge.MessageListener, Haltable {

    /**
     * How long scheduleRender waits for halt() before onSettleTimeout captures anyway.
     */
    private static final long SETTLE_TIMEOUT_MS = 3000L;
    /**
     * Delay between deciding to capture and taking the screenshot, in scheduleDelayedCapture.
     */
    private static final long RENDER_DELAY_MS = 250L;

    /**
     * Drives all per-load work. Each timer it starts is stored in an outer field so that a later
     * load replaces it and onWebViewCleared can dispose it.
     */
    protected class PageClient extends com.melrizo.player.view.base.RenderGoneWebViewClient {
        private final String className = WebSlideView.this.getClass().getSimpleName();

        /**
         * Applies the viewport script again 5000 ms after a canvas page finishes. Any earlier
         * pending timer is disposed first, so repeated loads never stack timers.
         */
        private void scheduleStartupScript() {
            if (viewportTimer != null) {
                viewportTimer.dispose();
            }
            viewportTimer =
                    Single.timer(5000L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::injectStartupScript);
        }

        /**
         * The delay is javascriptDelayExecute seconds when positive, else 5000 ms; for example 3
         * gives 3000 ms and 0 gives 5000 ms. The old timer is disposed even when there is no
         * script, and the TOTP injection is only scheduled when a script exists.
         */
        private void scheduleScripts() {
            if (scriptTimer != null) {
                scriptTimer.dispose();
            }
            if (TextUtils.isEmpty(slideData.javascript)) {
                return;
            }
            int delaySeconds = slideData.assets.javascriptDelayExecute;
            int delay = delaySeconds > 0 ? delaySeconds * 1000 : 5000;
            scriptTimer =
                    Single.timer(delay, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::onScriptTimer);

            if (!TextUtils.isEmpty(slideData.secretTwoFADecrypt)) {
                scheduleTwoFaScript();
            }
        }

        /**
         * Same pattern with javascriptDelay2FAExecute: for example 4 gives 4000 ms, and 0 or a
         * negative value gives 10000 ms.
         */
        private void scheduleTwoFaScript() {
            if (twoFaTimer != null) {
                twoFaTimer.dispose();
            }
            int delaySeconds = slideData.assets.javascriptDelay2FAExecute;
            int delay = delaySeconds > 0 ? delaySeconds * 1000 : 10000;
            twoFaTimer =
                    Single.timer(delay, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::injectTwoFaCode);
        }

        /**
         * Returns null when assets or the secret is missing, or when the algorithm name is not an
         * HMACAlgorithm constant, so callers inject nothing. Otherwise it returns the current TOTP
         * code.
         */
        @Nullable
        private String computeTwoFaCode() {
            Assets assets = slideData.assets;
            String signal = slideData.secretTwoFADecrypt;
            if (assets == null || signal == null) {
                return null;
            }
            // getBytes() uses the platform default charset to turn the secret into key bytes.
            TOTP.Builder builder = new TOTP.Builder(signal.getBytes());
            // A length of zero or less keeps the builder's default code length.
            if (assets.digitsTwoFA > 0) {
                builder.withPasswordLength(assets.digitsTwoFA);
            }
            if (!TextUtils.isEmpty(assets.algorithmTwoFA)) {
                try {
                    // The name is trimmed and upper-cased first, so " sha256 " is looked up as
                    // "SHA256".
                    builder.withAlgorithm(HMACAlgorithm.valueOf(assets.algorithmTwoFA.trim().toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
            return builder.build().now();
        }

        /**
         * The timer tick is unused. The WebView may have been destroyed before the 5 s elapse,
         * hence the check.
         */
        private void injectStartupScript(Long tick) {
            if (webView != null) {
                injectViewport();
            }
        }

        private void onScriptTimer(Long tick) {
            runConfiguredScript();
        }

        /**
         * Publishes the code as window.recordTwoFA for the page's own scripts to read. A null or
         * empty code leaves the page untouched.
         */
        private void injectTwoFaCode(Long tick) {
            if (webView == null) {
                return;
            }
            String code = computeTwoFaCode();
            if (!TextUtils.isEmpty(code)) {
                evaluateJavascript(
                        "javascript: (function() { window.recordTwoFA = '" + code + "'; })();");
            }
        }

        private void tapView(Long tick) {
            if (webView != null) {
                simulateTap(webView);
            }
        }

        /**
         * A per-slide requireUserTouch overrides the display preference: "1" in any case taps, any
         * other non-empty value never taps, and an empty value falls back to isSimulateTouch. The
         * tap fires 3 s after the page finishes.
         */
        private void scheduleTouch() {
            String fakeTouch = slideData.requireUserTouch;
            if (!TextUtils.isEmpty(fakeTouch)) {
                if (!fakeTouch.equalsIgnoreCase("1")) {
                    return;
                }
            } else if (!displayPrefs.isSimulateTouch()) {
                return;
            }

            if (touchTimer != null) {
                touchTimer.dispose();
            }
            touchTimer =
                    Observable.timer(3L, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::tapView);
        }

        /**
         * Defines window.sendMessageToHost, which forwards to Android.receiveMessage on the
         * ScriptBridge that styleWebView registers under the name "Android" for these same slide
         * types. The onHostReady call is appended only with messagingRequired, so canvas-only
         * slides get the function but no ready signal.
         */
        private void injectHostBridge() {
            if (webView == null) {
                return;
            }
            if (slideData.messagingRequired || slideData.isCanvas()) {
                String readyEvent = slideData.messagingRequired ? "window.onHostReady && window.onHostReady();" : "";
                evaluateJavascript(
                        "javascript:(function() {"
                                + "window.sendMessageToHost = function (msg) {\nAndroid.receiveMessage(msg);\n};"
                                + readyEvent
                                + "})()");
            }
        }

        /**
         * Routes window.print to ScriptBridge.print. It is only called when jsBridgeEnabled, which
         * also makes styleWebView register the "Android" interface.
         */
        private void injectPrintOverride() {
            if (webView == null) {
                return;
            }
            evaluateJavascript("javascript:(function() {" + "window.print = function() { Android.print(); };" + "})()");
        }

        private void injectViewport() {
            evaluateJavascript(buildViewportScript());
        }

        /**
         * A javascriptMaxRetries of 0 means no limit. Otherwise the script stops once
         * scriptRunCount reaches the limit: with a limit of 2 it runs on the first two finished
         * loads after refreshPageData resets the count, and webView.reload() does not reset it.
         */
        private void runConfiguredScript() {
            if (webView == null) {
                return;
            }
            String script = slideData.javascript;
            if (TextUtils.isEmpty(script)) {
                return;
            }
            if (slideData.javascriptMaxRetries != 0 && scriptRunCount >= slideData.javascriptMaxRetries) {
                return;
            }
            Assets assets = slideData.assets;
            // When both a token and a secret are configured, every occurrence of the recordTwoFA
            // token is replaced by the current code. For example, the token "{{c}}" and code
            // 123456 turn "fill('{{c}}')" into "fill('123456')". If no code can be computed, the
            // script runs with the token left in place.
            if (!TextUtils.isEmpty(assets.recordTwoFA) && !TextUtils.isEmpty(slideData.secretTwoFADecrypt)) {
                String code = computeTwoFaCode();
                if (!TextUtils.isEmpty(code)) {
                    script = script.replace(assets.recordTwoFA, code);
                }
            }
            evaluateJavascript(script);
            scriptRunCount++;
            if (displayPrefs.isDebugMode()) {
                ToastUtils.showCenteredToast(getContext(), "Run scripting");
            }
        }

        /**
         * The renderer process died. The WebView is torn down and a refresh is scheduled so the
         * slide recovers; with no WebView left, nothing happens.
         */
        @Override
        public void onWebProcessGone() {
            if (webView != null) {
                AppLog.log(Tag.WEB, LogEvent.WEB_GONE, "reason", "renderer_killed");
                destroyWebView(true);
                scheduleRefresh();
            }
        }

        /**
         * Each history update asks a parent DisplayFragment to refresh its kiosk player; other
         * parents ignore it.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof DisplayFragment) {
                ((DisplayFragment) parentFragment).refreshKioskPlayer();
            }
        }

        /**
         * The startup script runs before the viewport and bridge injections. Dashboard capture
         * starts last because startDashboardCapture first calls resetState, clearing capture state
         * left from the previous load.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (webView == null) {
                return;
            }
            runStartupScriptIfNeeded();
            if (slideData.isCanvas()) {
                injectViewport();
                scheduleStartupScript();
            }
            injectHostBridge();
            scheduleScripts();
            scheduleTouch();
            if (jsBridgeEnabled) {
                injectPrintOverride();
            }
            // lifecycleRequired was set by buildPageUrl for this load. An inactive fragment gets
            // "activate" later, from onResume.
            if (lifecycleRequired && active) {
                sendHostCommand("activate");
            }
            startDashboardCapture();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks the load start through the base class, unless the WebView is already gone.
            if (webView != null) {
                markLoadStart();
            }
        }

        /**
         * These error callbacks all defer to the base RenderGoneWebViewClient.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    protected class ScriptBridge {

        /**
         * Expects data shaped like {"payload":{"value":true}}: true pauses the slide and false
         * resumes it. A missing payload or value is ignored.
         */
        private void handleSkipMedia(JSONObject data) {
            JSONObject prefixed = data.optJSONObject("payload");
            if (prefixed != null && prefixed.has("value")) {
                boolean isPaused = prefixed.optBoolean("value", false);
                WebSlideView.this.setPaused(isPaused);
            }
        }

        /**
         * Messages look like {"event":..., "data":{...}}. sendDataToSensor and sendDataToCom go to
         * the host bridge as serial data. sendDataToPlayer is dispatched by data.command; for
         * example {"event":"sendDataToPlayer","data":{"command":"ASK_TOUCH"}} taps the view
         * centre. Other events, and messages without a data object, are dropped, and malformed
         * JSON only prints a stack trace.
         */
        private void handleEvent(String message) {
            if (webView == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(message);
                String eventName = json.optString("event");
                JSONObject payload = json.optJSONObject("data");
                if (payload == null) {
                    return;
                }
                if (!"sendDataToSensor".equals(eventName) && !"sendDataToCom".equals(eventName)) {
                    if ("sendDataToPlayer".equals(eventName)) {
                        String command = payload.optString("command");
                        if ("ASK_TOUCH".equals(command)) {
                            simulateTap(webView);
                        } else if ("skipMedia".equals(command)) {
                            handleSkipMedia(payload);
                        } else {
                            dispatchPayload(payload, command);
                        }
                    }
                    return;
                }
                if (hostBridge != null) {
                    hostBridge.forwardSerialData(eventName, payload);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Acts only when data carries a "payload" object and the host bridge is attached.
         * loadMedias keeps the previous session when parsing yields null, and playMedia passes the
         * current session as-is, which is null until a loadMedias succeeds.
         */
        private void dispatchPayload(JSONObject data, String command) {
            JSONObject prefixed = data.optJSONObject("payload");
            if (prefixed != null && hostBridge != null) {
                if ("loadMedias".equals(command)) {
                    KioskSession session = hostBridge.parseSession(slideData.kioskPlayer, prefixed);
                    if (session != null) {
                        kioskSession = session;
                    }
                } else if ("playMedia".equals(command)) {
                    hostBridge.applyPlayerUpdate(kioskSession, prefixed);
                }
            }
        }

        private void printPage() {
            if (mainActivity != null && webView != null) {
                mainActivity.printWebView(webView);
            }
        }

        /**
         * Called by the injected window.print override.
         */
        @JavascriptInterface
        public void print() {
            DeviceCapabilities.postToMain(this::printPage);
        }

        /**
         * Called by window.sendMessageToHost in the page.
         */
        @JavascriptInterface
        public void receiveMessage(String message) {
            DeviceCapabilities.postToMain(() -> forwardMessage(message));
        }

        private void forwardMessage(String message) {
            handleEvent(message);
        }
    }

    /**
     * Handles full-screen custom views and forwards permission requests while a WebView and
     * activity exist.
     */
    private class ChromeClient extends com.melrizo.player.view.base.PermissionWebChromeClient {
        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (webView != null && mainActivity != null) {
                handlePermissionRequest(mainActivity, request);
            }
        }

        /**
         * Only one custom view is shown at a time. A second request, or a missing activity or
         * container, is declined at once through onCustomViewHidden so the page is not left
         * waiting. An accepted view is wrapped in an opaque black frame that fills the container.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null) {
                callback.onCustomViewHidden();
            } else {
                FragmentActivity activity = getActivity();
                if (activity == null || container == null) {
                    callback.onCustomViewHidden();
                } else {
                    customView = view;
                    customViewCallback = callback;
                    customViewContainer = new FrameLayout(activity);
                    customViewContainer.setBackgroundColor(0xFF000000);
                    customViewContainer.addView(view, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    container.addView(
                            customViewContainer,
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }
    }

    /**
     * Taken from mainActivity.receiverRegistry in onAttach and cleared in onDetach, so every use
     * checks it for null.
     */
    private KioskEventBridge hostBridge;

    /**
     * customViewContainer, customView and customViewCallback are set together in onShowCustomView
     * and cleared together in hideCustomView.
     */
    private FrameLayout customViewContainer;

    @Nullable
    private View customView;

    @Nullable
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Read from a feature flag in onCreate, before styleWebView needs it to decide whether to
     * register the "Android" interface.
     */
    private boolean jsBridgeEnabled;

    /**
     * Latest session parsed from a loadMedias command. It is handed back through notifySession
     * when the WebView is cleared.
     */
    private KioskSession kioskSession;

    private Disposable viewportTimer;

    private Disposable scriptTimer;

    private Disposable touchTimer;

    private Disposable twoFaTimer;

    /**
     * Counts configured-script runs against javascriptMaxRetries; refreshPageData resets it.
     */
    private int scriptRunCount;

    /**
     * One instance per page load: created in startDashboardCapture and stopped in resetState.
     */
    private DashboardShotCapture shotCapture;
    private Disposable renderDelayTimer;
    private Disposable captureTimer;
    private Disposable settleTimer;
    private FrameLayout.OnLayoutChangeListener layoutListener;
    /**
     * Set by refreshPageData and read by buildPageUrl to decide lifecycleRequired.
     */
    private boolean forceReload;
    /**
     * True only when the slide asks for lifecycle handling and the load was a forced refresh. It
     * gates the activate and deactivate commands.
     */
    private boolean lifecycleRequired;
    /**
     * True between onResume and onPause. Renders and placeholder painting only proceed while it is
     * set.
     */
    private boolean active;
    /**
     * Set by any terminal capture callback: loaded, failed or dwell cap. While it is false, a
     * stored snapshot may be painted as a placeholder.
     */
    private boolean pageLoaded;
    /**
     * True when the page signalled load through its contract. onResume then captures again instead
     * of painting.
     */
    private boolean contractMode;
    /**
     * Set once a frame is handed to storage. Until resetState, only "re-render" requests get past
     * scheduleRender.
     */
    private boolean shotPending;
    // Set once the page reports it has settled; renders are then captured without waiting.
    private boolean paused;
    /**
     * Reason waiting for the page to settle. onSettleTimeout or halt consumes it, whichever comes
     * first; null means nothing is waiting.
     */
    @Nullable
    private String pendingRenderReason;
    /**
     * True from scheduleDelayedCapture until the capture completes or fails. While set,
     * scheduleRender ignores new requests, so every exit path must clear it.
     */
    private boolean capturing;

    @Nullable
    private PlaceholderView placeholderView;

    @Nullable
    private Disposable paintTimer;

    /**
     * Timestamp of the painted snapshot. 0 means none was painted, which suppresses the stale
     * notice.
     */
    private long lastPaintTime;

    /**
     * Runs the shared startup script on canvas slides only.
     */
    private void runStartupScriptIfNeeded() {
        if (webView == null || slideData == null || !slideData.isCanvas()) {
            return;
        }
        evaluateJavascript(StartupScripts.get());
    }

    /**
     * Replaces any running settle timer. A timer error is logged rather than captured.
     */
    private void scheduleSettleTimeout() {
        if (settleTimer != null) {
            settleTimer.dispose();
        }
        settleTimer = Single.timer(SETTLE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .observeOn(schedulers.main())
                .subscribe(this::onSettleTimeout, WebSlideView::logSettleFailure);
    }

    /**
     * Used when the container has no size yet. At most one listener is attached, and painting is
     * retried once layout gives a real size.
     */
    private void attachLayoutListener() {
        if (layoutListener != null || container == null) {
            return;
        }
        layoutListener = (v, l, t, r, b, ol, ot, or, ob) -> onLayoutChanged(v, l, t, r, b, ol, ot, or, ob);
        container.addOnLayoutChangeListener(layoutListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostBridge = null;
    }

    /**
     * The placeholder is hidden before the capture so the stored image is not drawn over the live
     * page. capturing is set here, and a timer error clears it again.
     */
    private void scheduleDelayedCapture(String reason) {
        if (renderDelayTimer != null) {
            renderDelayTimer.dispose();
        }
        if (placeholderView != null) {
            placeholderView.hide();
        }
        capturing = true;
        renderDelayTimer = Single.timer(RENDER_DELAY_MS, TimeUnit.MILLISECONDS)
                .observeOn(schedulers.main())
                .subscribe(tick -> onDelayedCaptureDue(reason, tick), this::onDelayedCaptureError);
    }

    /**
     * Reloads the current URL without rebuilding it, so scriptRunCount and lifecycleRequired stay
     * as they were.
     */
    @Override
    protected void refreshContent() {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * A capture already in progress blocks every request. After a frame is stored, only
     * "re-render" passes: "render" is dropped but "re-render" proceeds. If the slide is halted,
     * capture follows after 250 ms; otherwise it waits up to 3 s for halt(). A newer request
     * replaces the pending reason and restarts that wait.
     */
    private void scheduleRender(String reason) {
        if (!isWebPlayable() || !active || webView == null) {
            return;
        }
        boolean isRerender = "re-render".equals(reason);
        if (capturing || (shotPending && !isRerender)) {
            return;
        }
        if (paused) {
            scheduleDelayedCapture(reason);
        } else {
            // Wait for the page to settle; the timeout captures anyway.
            pendingRenderReason = reason;
            scheduleSettleTimeout();
        }
    }

    private void detachLayoutListener() {
        if (layoutListener != null && container != null) {
            container.removeOnLayoutChangeListener(layoutListener);
        }
        layoutListener = null;
    }

    /**
     * Every early return clears capturing so later renders are not blocked. The size comes from
     * the container (0 when it is missing) and the rotation from the WebView. Both are read now,
     * on the main thread, for the asynchronous callback.
     */
    private void captureScreenshot(String reason) {
        if (!isWebPlayable() || !active || webView == null) {
            capturing = false;
            return;
        }

        Activity activity = getActivity();
        DashboardManager manager = DashboardManager.getInstance(getContext());
        if (activity == null || manager == null) {
            capturing = false;
            return;
        }

        String shot = slideData.getShotKey();
        int reqW = container == null ? 0 : container.getWidth();
        int reqH = container == null ? 0 : container.getHeight();
        int angle = DashboardShots.rotationOf(webView);

        DashboardShots.capture(activity.getWindow(),
                DashboardShots.captureRegion(webView, activity.getWindow().getDecorView()),
                bitmap -> onScreenshotReady(reason, manager, shot, reqW, reqH, angle, bitmap));
    }

    /**
     * Exceptions from the page's callback are ignored, and the callback is cleared either way so
     * it is never invoked twice.
     */
    private void hideCustomView() {
        if (customView == null) {
            return;
        }
        if (customViewContainer != null) {
            customViewContainer.removeView(customView);
            if (container != null) {
                container.removeView(customViewContainer);
            }
            customViewContainer = null;
        }
        customView = null;
        if (customViewCallback != null) {
            try {
                customViewCallback.onCustomViewHidden();
            } catch (Exception e) {
            }
            customViewCallback = null;
        }
    }

    /**
     * Float concatenation writes widths as "1920.0". For newWebView slides the content becomes
     * "width=1920.0, initial-scale=" plus outerWidth/1920.0, computed in the page; otherwise it is
     * just "width=1920.0". A viewport meta tag is created when the page has none.
     */
    private String buildViewportScript() {
        float width = computeViewportWidth();
        return "javascript:(function() {"
                + "var meta = document.querySelector('meta[name=viewport]');"
                + "var scale = window.outerWidth / "
                + width
                + ";"
                + "var content = 'width="
                + width
                + (slideData.newWebView ? ", initial-scale=' + scale" : "'")
                + ";"
                + "if (meta) { "
                + " meta.setAttribute('content', content);"
                + "} else { "
                + " meta = document.createElement('meta');"
                + "  meta.name = 'viewport';"
                + "  meta.content = content;"
                + "  document.head.appendChild(meta);"
                + "}"
                + "})()";
    }

    /**
     * The base is 1080 when offline, else 1920. For example, a 50% width online gives 960. A
     * result of 0 or less, or one at least as large as the base, falls back to the base.
     */
    private float computeViewportWidth() {
        float base = isOffline() ? 1080 : 1920;
        float scaled = slideData.displayData.percentSize.width * base / 100F;
        if (scaled > 0 && scaled < base) {
            return scaled;
        }
        return base;
    }

    /**
     * Vimeo slides with an embed link start from that link plus the muted flag. Signed slides
     * replace it with a URL signed over the part of assetId after "---", so "abc---xyz" signs with
     * "xyz". An empty result falls back to the base link. Later parameters are appended with "&",
     * joining an existing query string.
     */
    private String buildPageUrl() {
        String baseUrl = TextUtils.isEmpty(slideData.vimeoVideoWeb) ? slideData.webLink : slideData.vimeoVideoWeb;
        String url = slideData.isVimeo() && !TextUtils.isEmpty(slideData.embedLink)
                ? (slideData.embedLink + "&muted=" + (isMuted() ? "1" : "0"))
                : null;
        if (slideData.signatureRequired) {
            String signatureSource = slideData.assetId;
            int sep = signatureSource.indexOf("---");
            if (sep > -1) {
                signatureSource = signatureSource.substring(sep + 3);
            }
            url = SignatureUtil.signUrl(baseUrl, signatureSource);
        }
        if (url == null || url.isEmpty()) {
            url = baseUrl;
        }
        if (url != null && hasTrackableAsset()) {
            url += "&resumeOnNextPlay=true";
        }
        if (slideData.isCanvas() && !TextUtils.isEmpty(slideData.scale)) {
            url += "&scale=" + slideData.scale;
        }
        // Recomputed on every build, which is why refreshPageData sets forceReload before calling
        // this.
        lifecycleRequired = slideData.lifecycleRequired && forceReload;
        if (url != null && lifecycleRequired) {
            url += "&lifecycleRequired=1";
        }
        return url;
    }

    /**
     * Does nothing if halt() has already consumed the pending reason.
     */
    private void onSettleTimeout(Long tick) {
        String reason = pendingRenderReason;
        if (reason == null) {
            return;
        }
        AppLog.log(Tag.WEB, LogEvent.CAP_RESULT, Level.WARN, "ev", "settle_timeout", "shot",
                slideData.getShotKey(), "ms", SETTLE_TIMEOUT_MS);
        pendingRenderReason = null;
        scheduleDelayedCapture(reason);
    }

    private static void logSettleFailure(Throwable err) {
        AppLog.info(Tag.WEB, LogEvent.CAP_RESULT, "ev", "settle_failed", "cause", err.getClass().getSimpleName());
    }

    /**
     * Zero-sized layouts are ignored. The first real size detaches the listener and paints if the
     * page is still not loaded.
     */
    private void onLayoutChanged(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        if (v.getWidth() <= 0 || v.getHeight() <= 0) {
            return;
        }
        detachLayoutListener();
        if (isWebPlayable() && active && !pageLoaded) {
            schedulePaint();
        }
    }

    private void onDelayedCaptureDue(String reason, Long tick) {
        captureScreenshot(reason);
    }

    private void onDelayedCaptureError(Throwable err) {
        capturing = false;
    }

    private void onCaptureError(String shot, Throwable err) {
        capturing = false;
        AppLog.error(Tag.WEB, LogEvent.CAP_RESULT, "ev", "save_failed", "shot", shot,
                "cause", err.getClass().getSimpleName());
    }

    /**
     * A null bitmap ends the capture with a "no_frame" log. Otherwise shotPending is set before
     * the frame is processed on the io scheduler. The result string from captureAndStoreFrame,
     * whatever it says, goes to onScreenshotFailed, which clears capturing and logs it.
     */
    private void onScreenshotReady(String reason, DashboardManager store, String shot,
                                   int reqW, int reqH, int angle, @Nullable Bitmap bitmap) {
        if (bitmap == null) {
            capturing = false;
            AppLog.info(Tag.WEB, LogEvent.CAP_RESULT, "ev", "no_frame", "why", reason);
            return;
        }
        shotPending = true;
        if (captureTimer != null) {
            captureTimer.dispose();
        }
        captureTimer = Single.fromCallable(() -> WebSlideView.processScreenshot(
                        store, shot, reqW, reqH, angle, bitmap))
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(result -> onScreenshotFailed(reason, shot, result),
                        err -> onCaptureError(shot, err));
    }

    private static String processScreenshot(DashboardManager store, String shot,
                                            int reqW, int reqH, int angle, Bitmap bitmap) {
        return captureAndStoreFrame(store, shot, reqW, reqH, angle, bitmap);
    }

    private void onScreenshotFailed(String reason, String shot, String result) {
        capturing = false;
        AppLog.error(Tag.WEB, LogEvent.CAP_RESULT, "ev", String.valueOf(result),
                "why", reason, "shot", shot);
    }

    /**
     * Runs on the io scheduler and returns {bitmap, message, timestamp, ageMs}; with no stored
     * snapshot it returns {null, null, 0, 0}. The message reads, for example, "offline · last
     * refreshed " followed by the formatted age, or is null when no age can be formatted.
     */
    private static Object[] loadSnapshotData(DashboardManager store, String shot,
                                             int reqW, int reqH, boolean offline) {
        DashboardManager.Snapshot snapshot = store.findSnapshot(shot, reqW, reqH);
        if (snapshot == null) {
            return new Object[] { null, null, 0L, 0L };
        }
        Bitmap bitmap = DashboardShots.decodeFitted(snapshot.path, reqW, reqH);
        long now = System.currentTimeMillis();
        long ageMs = now - snapshot.savedAt;
        String elapsed = DashboardManager.formatAge(snapshot.timestamp, now);
        String value = elapsed == null
                ? null
                : (offline ? "offline \u00b7 last refreshed " : "last refreshed ") + elapsed;
        return new Object[] { bitmap, value, snapshot.timestamp, ageMs };
    }

    /**
     * If the page loaded, the slide went inactive or the view detached while decoding, the bitmap
     * is recycled and nothing is shown. lastPaintTime is recorded only when showSnapshot reports
     * success.
     */
    private void paintSnapshot(String shot, int reqW, int reqH, Object[] result) {
        Bitmap bitmap = (Bitmap) result[0];
        if (bitmap == null) {
            AppLog.log(Tag.WEB, LogEvent.SHOT_PAINT, Level.WARN, "ev", "no_fit", "shot", shot,
                    "w", reqW, "h", reqH);
            return;
        }
        boolean stillShowing = active && !pageLoaded && container != null && getContext() != null;
        if (!stillShowing) {
            bitmap.recycle();
            return;
        }
        if (placeholderView == null) {
            placeholderView = new PlaceholderView(getContext());
        }
        placeholderView.attachTo(container);
        if (placeholderView.showSnapshot(bitmap, (String) result[1])) {
            lastPaintTime = (Long) result[2];
            AppLog.debug(Tag.WEB, LogEvent.SHOT_PAINT, "ev", "placeholder", "shot", shot,
                    "pxAgeMs", (Long) result[3]);
        }
    }

    private static void logPaintFailure(String shot, Throwable error) {
        AppLog.log(Tag.WEB, LogEvent.SHOT_PAINT, Level.WARN,
                "ev", "show_failed", "shot", shot,
                "cause", error.getClass().getSimpleName());
    }

    /**
     * Called when the load fails: replaces the placeholder text with a stale notice based on the
     * painted snapshot's timestamp.
     */
    private void updatePaintAgeNotice() {
        if (placeholderView == null || lastPaintTime <= 0) {
            return;
        }
        String elapsed = DashboardManager.formatStaleAge(lastPaintTime, System.currentTimeMillis());
        if (elapsed != null) {
            placeholderView.setMessage("not updating \u00b7 last refreshed " + elapsed);
        }
    }

    private void notifyDisplayStatus(String assetId) {
        Fragment parent = getParentFragment();
        if (parent instanceof DisplayFragment) {
            ((DisplayFragment) parent).loadKioskUrl(assetId);
        }
    }

    private void notifyDisplayLoaded(long durationMs) {
        Fragment parent = getParentFragment();
        if (parent instanceof DisplayFragment) {
            ((DisplayFragment) parent).loadKioskUrlWithDelay(slideData.assetId, durationMs);
        }
    }

    /**
     * Rotates the frame upright and reduces it to a square pixel grid. Uniform frames, such as a
     * blank page, are rejected with their variance. A hash is taken and a PNG is stored, and the
     * returned string records whether the store reported a change. The rotated copy is recycled in
     * the finally block on every path after unrotate succeeds.
     */
    private static String captureAndStoreFrame(DashboardManager store, String shot,
                                               int reqW, int reqH, int angle, Bitmap unrotated) {
        Bitmap oriented = DashboardShots.unrotate(unrotated, angle);
        if (oriented == null) {
            return "unrotate failed";
        }
        try {
            int[] pixels = DashboardShots.pixelGrid(oriented);
            int side = DashboardShots.gridSize();
            if (pixels == null || ImageHash.isUniform(pixels, side, side)) {
                long var = pixels == null ? -1 : ImageHash.variance(pixels, side, side);
                return "degenerate, not stored var=" + var;
            }
            long hash = ImageHash.hash(pixels, side, side);
            byte[] png = DashboardShots.encode(oriented);
            if (png == null) {
                return "encode failed";
            }
            boolean changed = store.storeFrame(shot, reqW, reqH, png, hash, System.currentTimeMillis());
            return (changed ? "WRITTEN " : "unchanged ") + png.length + "B dHash=" + hash
                    + " zone=" + reqW + "x" + reqH + " angle=" + angle
                    + " frame=" + oriented.getWidth() + "x" + oriented.getHeight();
        } finally {
            if (!oriented.isRecycled()) {
                oriented.recycle();
            }
        }
    }

    private void cancelCapture() {
        if (captureTimer != null) {
            captureTimer.dispose();
            captureTimer = null;
        }
    }

    /**
     * Cancels any snapshot load and releases the placeholder, so the next paint starts from
     * nothing.
     */
    private void resetPaintState() {
        if (paintTimer != null) {
            paintTimer.dispose();
            paintTimer = null;
        }
        lastPaintTime = 0;
        if (placeholderView != null) {
            placeholderView.release();
            placeholderView = null;
        }
    }

    /**
     * webView must be non-null; every caller checks it first.
     */
    private void evaluateJavascript(String js) {
        webView.evaluateJavascript(js, null);
    }

    /**
     * Checks slideData.lifecycleRequired rather than the field. The JSON is embedded in a
     * single-quoted JavaScript string, which suits the fixed "activate" and "deactivate" commands.
     */
    private void sendHostCommand(String command) {
        if (webView != null && slideData.lifecycleRequired) {
            String json = "{\"command\":\"" + command + "\"}";
            evaluateJavascript("javascript:(function() {"
                    + "window.onHostMessage && window.onHostMessage('" + json + "');})()");
        }
    }

    /**
     * An attached placeholder is only re-attached and refreshed, and a load already in flight is
     * not duplicated. A zero-sized container defers to the layout listener. Online state is
     * sampled here, before the io work starts.
     */
    private void schedulePaint() {
        if (!isWebPlayable() || container == null || getContext() == null) {
            return;
        }
        if (placeholderView != null && placeholderView.isAttached()) {
            placeholderView.attachTo(container);
            placeholderView.refresh();
            return;
        }
        if (paintTimer != null && !paintTimer.isDisposed()) {
            return;
        }
        DashboardManager store = DashboardManager.getInstance(getContext());
        if (store == null) {
            return;
        }
        String shot = slideData.getShotKey();
        int reqW = container.getWidth();
        int reqH = container.getHeight();
        if (reqW <= 0 || reqH <= 0) {
            attachLayoutListener();
            return;
        }
        boolean offline = !AddressUtils.isOnline();
        paintTimer = Single.fromCallable(() -> loadSnapshotData(store, shot, reqW, reqH, offline))
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(result -> paintSnapshot(shot, reqW, reqH, result),
                        err -> logPaintFailure(shot, err));
    }

    /**
     * notifyDisplayStatus runs before capture starts. The listener calls below may come back after
     * the fragment is paused, so scheduleRender rechecks active.
     */
    private void startDashboardCapture() {
        resetState();
        if (webView == null || !isWebPlayable()) {
            return;
        }
        notifyDisplayStatus(slideData.assetId);
        shotCapture = new DashboardShotCapture(webView, schedulers,
                new DashboardShotCapture.ShotListener() {
                    @Override
                    public void onRerender(long count) {
                        AppLog.log(Tag.WEB, LogEvent.WEB_SUB, Level.NOTICE, "ev", "rerender", "n", count);
                        // The page drew again, so a new frame may be stored even after one is
                        // pending.
                        scheduleRender("re-render");
                    }

                    @Override
                    public void onFailed(String code, long ms) {
                        pageLoaded = true;
                        AppLog.warn(Tag.WEB, LogEvent.WEB_FAIL, "frame", "main",
                                "code", code, "shot", slideData.getShotKey(), "ms", ms);
                        updatePaintAgeNotice();
                    }

                    @Override
                    public void onLoaded(long elapsedMs, boolean contract) {
                        AppLog.debug(Tag.WEB, LogEvent.WEB_LOAD, "via", contract ? "contract" : "visual",
                                "shot", slideData.getShotKey(), "ms", elapsedMs);
                        // Contract-mode pages capture a frame at once. Visually detected loads
                        // just remove the placeholder.
                        pageLoaded = true;
                        contractMode = contract;
                        notifyDisplayLoaded(elapsedMs);
                        if (contract) {
                            scheduleRender("render");
                        } else if (placeholderView != null) {
                            placeholderView.hide();
                        }
                    }

                    @Override
                    public void onDwellCap(long ms) {
                        pageLoaded = true;
                        AppLog.log(Tag.WEB, LogEvent.WEB_FAIL, Level.WARN, "frame", "main",
                                "code", "dwell_cap", "shot", slideData.getShotKey(), "ms", ms);
                    }
                });
        Activity activity = getActivity();
        shotCapture.start(activity == null ? null : activity.getWindow(), webView);
    }

    /**
     * Leaves the placeholder and the running storage job alone; onWebViewCleared handles those
     * through resetPaintState and cancelCapture.
     */
    private void resetState() {
        if (shotCapture != null) {
            shotCapture.stop();
            shotCapture = null;
        }
        if (renderDelayTimer != null) {
            renderDelayTimer.dispose();
            renderDelayTimer = null;
        }
        if (settleTimer != null) {
            settleTimer.dispose();
            settleTimer = null;
        }
        pendingRenderReason = null;
        pageLoaded = false;
        contractMode = false;
        shotPending = false;
        capturing = false;
    }

    /**
     * Dispatches a down and an up event at the view centre, 100 ms apart, which the page receives
     * as a tap.
     */
    private void simulateTap(View view) {
        view.requestFocus();
        long downTime = SystemClock.uptimeMillis();
        long upTime = SystemClock.uptimeMillis() + 100L;
        float x = view.getWidth() / 2.0F;
        float y = view.getHeight() / 2.0F;
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Adds the resumeOnNextPlay flag from the slide's assets to the base check; buildPageUrl uses
     * this to append resumeOnNextPlay.
     */
    @Override
    protected boolean hasTrackableAsset() {
        return ((WebSlideData) slideData).assets.canResumeOnNextPlay
                && super.hasTrackableAsset();
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    /**
     * "deactivate" is sent while the WebView still exists. The placeholder is released here only
     * when there is no WebView; otherwise onWebViewCleared releases it.
     */
    @Override
    public void onPause() {
        if (lifecycleRequired) {
            sendHostCommand("deactivate");
        }
        active = false;
        if (webView == null) {
            resetPaintState();
        }
        super.onPause();
    }

    /**
     * Clears paused so renders wait for the page to settle again. Contract-mode pages capture a
     * fresh frame; other pages still loading get the stored snapshot painted.
     */
    @Override
    public void onResume() {
        super.onResume();
        active = true;
        paused = false;
        if (isWebPlayable()) {
            AppLog.debug(Tag.WEB, LogEvent.SHOT_PAINT, "ev", "on_glass",
                    "shot", slideData.getShotKey(), "angle", DashboardShots.rotationOf(webView));
            if (contractMode) {
                scheduleRender("warm-render");
            } else if (!pageLoaded) {
                schedulePaint();
            }
        }
        if (lifecycleRequired) {
            sendHostCommand("activate");
        }
    }

    /**
     * A focused forward step clears history and reloads with forceReload set, which can enable the
     * lifecycle parameter. It returns false in all cases.
     */
    @Override
    public boolean moveByStep(boolean forward, boolean focused) {
        if (focused && forward && webView != null) {
            webView.clearHistory();
            refreshPageData(true);
        }
        return false;
    }

    /**
     * Marks the slide halted. If a render is waiting for the page to settle, the timeout is
     * cancelled and capture follows after 250 ms.
     */
    @Override
    public void halt() {
        paused = true;
        String reason = pendingRenderReason;
        if (reason == null) {
            return;
        }
        pendingRenderReason = null;
        if (settleTimer != null) {
            settleTimer.dispose();
            settleTimer = null;
        }
        scheduleDelayedCapture(reason);
    }

    @Override
    protected void onPrepareView() {
        if (webView != null) webView.onResume();
    }

    /**
     * A new WebView on an active, still-loading slide gets the stored snapshot painted behind it.
     */
    @Override
    protected void onWebViewCreated() {
        if (isWebPlayable() && active && !pageLoaded) {
            schedulePaint();
        }
    }

    /**
     * Tears down custom views, capture state, the layout listener, the storage job and the
     * placeholder. It then unregisters from the host bridge, returns any kiosk session, and
     * disposes the four script timers.
     */
    @Override
    protected void onWebViewCleared() {
        hideCustomView();
        resetState();
        detachLayoutListener();
        cancelCapture();
        resetPaintState();
        if (hostBridge != null) {
            hostBridge.removeListener(this);
        }
        if (kioskSession != null) {
            if (hostBridge != null) {
                hostBridge.notifySession(kioskSession);
            }
            kioskSession = null;
        }
        if (touchTimer != null) {
            touchTimer.dispose();
            touchTimer = null;
        }
        if (viewportTimer != null) {
            viewportTimer.dispose();
            viewportTimer = null;
        }
        if (scriptTimer != null) {
            scriptTimer.dispose();
            scriptTimer = null;
        }
        if (twoFaTimer != null) {
            twoFaTimer.dispose();
            twoFaTimer = null;
        }
    }

    /**
     * The run count and forceReload are reset before the URL is built, because buildPageUrl reads
     * forceReload.
     */
    @Override
    protected void refreshPageData(boolean refresh) {
        if (webView != null) {
            scriptRunCount = 0;
            forceReload = refresh;
            webView.loadUrl(buildPageUrl());
        }
    }

    /**
     * requireUserTouch "1" requires a gesture for media, any other non-empty value does not, and
     * an empty value uses the display preference. newRequestDesktopSite takes priority over
     * requestDesktopSite. The "Android" interface is added for messaging, canvas or experimental
     * slides, but only messaging slides register for host messages.
     */
    @Override
    protected void styleWebView(WebView webView) {
        super.styleWebView(webView);

        boolean requiresUserGesture =
                !TextUtils.isEmpty(slideData.requireUserTouch)
                        ? slideData.requireUserTouch.equalsIgnoreCase("1")
                        : displayPrefs.isRequireGesture();
        if (slideData.newRequestDesktopSite) {
            DeviceUtils.resetZoom(webView);
        } else if (slideData.requestDesktopSite) {
            DeviceUtils.setDesktopMode(webView, true);
        }
        webView.setWebViewClient(new PageClient());

        WebSettings settings = webView.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(requiresUserGesture);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (slideData.isCanvas()) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        if (slideData.messagingRequired || slideData.isCanvas() || jsBridgeEnabled) {
            webView.addJavascriptInterface(new ScriptBridge(), "Android");
            if (slideData.messagingRequired) {
                if (hostBridge != null) {
                    hostBridge.addListener(this);
                }
            }
        }

        webView.setWebChromeClient(new ChromeClient());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jsBridgeEnabled = App.getInstance().featureFlags.isWebviewExperimental();
    }

    /**
     * Reads mainActivity after super.onAttach to obtain the host bridge.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostBridge = mainActivity.receiverRegistry;
    }

    @Override
    public void onMessage(String msg) {
        // JSONObject.quote yields a double-quoted, escaped literal, so the whole message reaches
        // the page as a single string argument.
        if (webView != null && slideData.messagingRequired) {
            // call `window.onHostMessage(msg)`
            evaluateJavascript("javascript:(function() {" +
                    "window.onHostMessage && window.onHostMessage(" + JSONObject.quote(msg) + ");})()");
        }
    }
}
