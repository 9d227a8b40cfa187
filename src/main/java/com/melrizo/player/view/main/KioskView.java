/*
 * Overlays a web page on the player. While a kiosk asset is set, a confirmed tap on this view
 * reveals a WebView showing the asset's URL, along with a navigation bar and an optional blinking
 * touch icon. setAsset copies the asset and builds the WebView and nav bar, and the page may be
 * preloaded while it stays hidden. onTouchEvent feeds a GestureDetector whose single tap calls
 * showKiosk, which starts an idle timer that touches on the page restart. Expiry, the center nav
 * button or reaching the return URL rebuild the WebView and call hideKiosk, and the listener hears
 * each show and hide, with the music-volume percentage when it changed while shown.
 */
package com.melrizo.player.view.main;

import app.download.DownloadResult;
import app.health.ResourceIdsL;
import app.main.di.AnalyticsSink;
import scheduler.SchedulerProvider;
import app.playback2.RemoteSlideLoader;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.util.GlideWith;
import com.melrizo.player.view.base.BaseWebView;
import com.melrizo.player.view.base.PermissionWebChromeClient;
import com.melrizo.player.view.base.RenderGoneWebViewClient;
import com.melrizo.player.view.kioskplayer.KioskNavLayout;
import com.melrizo.player.vo.KioskAsset;
import com.melrizo.player.vo.KioskTouchLocation;
import com.melrizo.player.vo.NavigationConfig;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class KioskView extends ConstraintLayout implements KioskNavLayout.CenterClickListener, KioskNavLayout.NavActionListener {
    /**
     * Time of the last timeout scheduling in epoch milliseconds; resetTimeout compares against it
     * to throttle restarts.
     */
    private long lastTouchTime;
    @NonNull
    private final KioskAsset kioskAsset = new KioskAsset();
    private boolean hasKiosk;
    private WebView webView;
    private FrameLayout fullscreenContainer;
    private android.view.View customView;
    private android.webkit.WebChromeClient.CustomViewCallback customViewCallback;
    private ImageView touchIconView;
    private Disposable timeoutSubscription;
    private Disposable blinkSubscription;
    private Disposable iconLoadSubscription;
    private Disposable iconDelaySubscription;
    private KioskEventListener event;
    private KioskNavLayout navLayout;
    private AudioManager audioManager;
    private GestureDetector gestureDetector;
    /**
     * When true, onTouchEvent sends touches on this view to the tap detector instead of default
     * handling.
     */
    private boolean consumeTouch;
    /**
     * Music volume when the kiosk was shown, or null when volume controls are off; it also gates
     * the volume buttons and is compared in hideKiosk.
     */
    private Integer savedVolume;
    private boolean showVolume;
    private boolean jsEnabled;
    /**
     * Records that blinking was running when the view was detached, so it can resume on the next
     * attach.
     */
    private boolean blinkPaused;

    public interface KioskEventListener {
        void onKioskShown(@Nullable KioskAsset asset);
        void onKioskHidden(@Nullable KioskAsset asset, @Nullable Integer volumePercent);
    }

    /**
     * Exposed to page script as "Android" only when jsEnabled; JavaScript interface methods are
     * called off the UI thread, so print posts its work to the main thread.
     */
    private class PrintBridge {
        @JavascriptInterface
        public void print() {
            DeviceCapabilities.postToMain(this::launchPrint);
        }

        private void launchPrint() {
            Context context = getContext();
            // The print goes through the hosting MainActivity; any other context, or a WebView
            // already destroyed, drops the request.
            if (!(context instanceof MainActivity) || webView == null) return;
            ((MainActivity) context).printWebView(webView);
        }
    }

    private class KioskWebViewClient extends RenderGoneWebViewClient {
        /**
         * Destroying with crashed=true leaves webView null; resetWebView builds a new one at once,
         * and a shown kiosk is then hidden.
         */
        @Override
        public void onWebProcessGone() {
            // Read before destroying, since the destroy clears webView and the check would then
            // always be false.
            boolean shown = isKioskVisible();
            destroyWebView(true);
            resetWebView();
            if (shown) {
                hideKiosk();
                return;
            }
            if (webView == null) return;
            // A rebuilt WebView starts visible, so an unshown kiosk is returned to its hidden
            // state and its preload restarted.
            webView.setVisibility(kioskAsset.kioskPreloadUrl ? INVISIBLE : GONE);
            navLayout.setVisibility(GONE);
            if (kioskAsset.kioskPreloadUrl) webView.loadUrl(kioskAsset.kioskUrl);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Runs on each navigation so the back and forward buttons follow the WebView history.
            updateNavButtons();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (webView == null) return;
            // Only when jsEnabled, because only then is the Android bridge that the script calls
            // registered.
            if (jsEnabled) injectPrintScript();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (webView == null || TextUtils.isEmpty(url)) return;
            // An empty return URL turns the check off; otherwise any URL containing it as a
            // substring matches, e.g. "done" matches "/checkout/done?ok=1".
            if (TextUtils.isEmpty(kioskAsset.returnedUrl)) return;
            if (!url.contains(kioskAsset.returnedUrl)) return;
            // Reaching the return URL closes the kiosk
            resetWebView();
            hideKiosk();
        }

        // Routes window.print() of the page to the "Android" bridge
        private void injectPrintScript() {
            if (webView != null)
                webView.evaluateJavascript("javascript:(function() {window.print = function() { Android.print(); };})()", null);
        }
    }

    private class KioskChromeClient extends PermissionWebChromeClient {
        @Override
        public void onPermissionRequest(android.webkit.PermissionRequest request) {
            // Requests reach handlePermissionRequest only with a live WebView and a MainActivity
            // host; otherwise they go unanswered.
            if (webView == null) return;
            Context context = getContext();
            if (!(context instanceof MainActivity)) return;
            MainActivity activity = (MainActivity) context;
            handlePermissionRequest(activity, request);
        }

        @Override
        public void onShowCustomView(android.view.View view, android.webkit.WebChromeClient.CustomViewCallback callback) {
            // Only one fullscreen view at a time: a second one is refused at once through its
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            fullscreenContainer = new FrameLayout(getContext());
            fullscreenContainer.setBackgroundColor(0xFF000000);
            fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Zero sizes with all four edges tied to this view make the black container fill it,
            // and being added after the current children it draws above the WebView, nav bar and
            // icon.
            LayoutParams lp = new LayoutParams(0, 0);
            lp.topToTop = getId();
            lp.startToStart = getId();
            lp.bottomToBottom = getId();
            lp.endToEnd = getId();
            addView(fullscreenContainer, lp);
        }

        @Override
        public void onHideCustomView() {
            removeCustomView();
        }
    }

    public KioskView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(@NonNull Context ctx) {
        audioManager = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // The feature flag decides whether the print bridge is registered and its script injected.
        jsEnabled = App.getInstance().featureFlags.isWebviewExperimental();
        // Keeps the page above the on-screen keyboard by giving the WebView a bottom margin equal
        // to the keyboard inset, and zero when the keyboard is hidden; insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(android.view.View view, WindowInsetsCompat insets) {
                boolean visible = insets.isVisible(WindowInsetsCompat.Type.ime());
                int sbh = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                setWebBottomMargin(visible, sbh);
                return insets;
            }
        });

        // Confirmed single taps only, so a double tap does not count as a tap.
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTapped();
                return true;
            }
        });

        // The icon is created once and kept across assets; it starts at the top-start corner until
        // setupKioskTabImageView places it.
        touchIconView = new ImageView(ctx);
        touchIconView.setId(android.view.View.generateViewId());
        touchIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams iconLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconLp.topToTop = getId();
        iconLp.startToStart = getId();
        addView(touchIconView, iconLp);
    }

    private void createWebView() {
        // Each call adds a fresh WebView filling this view through zero sizes and constraints on
        // all four edges.
        webView = new BaseWebView(getContext());
        webView.setId(android.view.View.generateViewId());
        if (jsEnabled) webView.addJavascriptInterface(new PrintBridge(), "Android");
        webView.setWebViewClient(new KioskWebViewClient());
        webView.setWebChromeClient(new KioskChromeClient());
        LayoutParams lp = new LayoutParams(0, 0);
        lp.topToTop = getId();
        lp.startToStart = getId();
        lp.bottomToBottom = getId();
        lp.endToEnd = getId();
        addView(webView, lp);
        // Returning false lets the WebView still handle each touch; the listener only restarts the
        // idle timeout.
        webView.setOnTouchListener((v, e) -> onTouch(v, e));
    }

    private void setupNavLayout() {
        // Built after the WebView, so it is added later and drawn above it.
        navLayout = new KioskNavLayout(getContext());
        navLayout.setId(android.view.View.generateViewId());
        addView(navLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        navLayout.setListeners(this, this);
        NavigationConfig navigationConfig = kioskAsset.navigationConfig;
        // Volume controls need a device whose volume is not fixed and a navigation config asking
        // for them.
        showVolume = !audioManager.isVolumeFixed() &&
                navigationConfig != null && navigationConfig.showVolume;
        navLayout.bind(KioskNavLayout.NavConfig.fromAsset(kioskAsset, showVolume), this);
    }

    private void setupWebView() {
        // A failure while creating the WebView is swallowed; callers check webView for null, and
        // the nav bar is still built so hideKiosk can use it.
        try {
            createWebView();
        } catch (Exception ignored) {
        }
        setupNavLayout();
        updateNavButtons();
    }

    private boolean onTouch(@NonNull android.view.View v, @NonNull MotionEvent e) {
        resetTimeout(kioskAsset.kioskTimeout);
        return false;
    }

    private void onIconLoaded(@NonNull DownloadResult result) {
        File file = result.file;
        // A missing result file or one no longer on disk shows the default icon instead.
        if (file != null && file.exists()) {
            loadIcon(file);
            DiskCacheEvictor.touchFile(file);
            return;
        }
        loadIcon(null);
    }

    private void onIconError(@NonNull Throwable result) {
        loadIcon(null);
    }

    /**
     * Each blink tick hides the icon briefly; the tick value is unused.
     */
    private void onIconDelayEnd(Long l) {
        startIconDelay();
    }

    private void setupKioskTabImageView(KioskAsset kioskAsset) {
        // When the asset turns the icon off it is hidden and no icon load or blinking starts.
        touchIconView.setVisibility(kioskAsset.kioskShowTouchIcon ? VISIBLE : GONE);
        if (!kioskAsset.kioskShowTouchIcon) return;
        int iconSize = DeviceCapabilities.dpToPx(kioskAsset.kioskTouchScreenIconSize);
        ConstraintSet constraintSet = new ConstraintSet();
        // Starts from the current constraints, so an unknown location keeps the icon's previous
        // anchoring with zero margins.
        constraintSet.clone(this);
        int marginStart = 0, marginTop = 0;
        String location = kioskAsset.kioskTouchIconLocation;
        if ("topLeft".equals(location)) {
            constraintSet.connect(touchIconView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
            constraintSet.connect(touchIconView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 0);
            constraintSet.clear(touchIconView.getId(), ConstraintSet.END);
            constraintSet.clear(touchIconView.getId(), ConstraintSet.BOTTOM);
        } else if ("topRight".equals(location)) {
            constraintSet.connect(touchIconView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);
            constraintSet.connect(touchIconView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 0);
            constraintSet.clear(touchIconView.getId(), ConstraintSet.START);
            constraintSet.clear(touchIconView.getId(), ConstraintSet.BOTTOM);
        } else if ("bottomLeft".equals(location)) {
            constraintSet.connect(touchIconView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
            constraintSet.connect(touchIconView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 0);
            constraintSet.clear(touchIconView.getId(), ConstraintSet.END);
            constraintSet.clear(touchIconView.getId(), ConstraintSet.TOP);
        } else if ("bottomRight".equals(location)) {
            constraintSet.connect(touchIconView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);
            constraintSet.connect(touchIconView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 0);
            constraintSet.clear(touchIconView.getId(), ConstraintSet.START);
            constraintSet.clear(touchIconView.getId(), ConstraintSet.TOP);
        } else if ("random".equals(location)) {
            constraintSet.connect(touchIconView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
            constraintSet.connect(touchIconView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 0);
            constraintSet.clear(touchIconView.getId(), ConstraintSet.END);
            constraintSet.clear(touchIconView.getId(), ConstraintSet.BOTTOM);

            // Random placement anchors top-start and offsets by a point from KioskTouchLocation,
            // computed from the icon size and the asset's view size.
            Point random = KioskTouchLocation.getRandom(iconSize, kioskAsset.viewWidth, kioskAsset.viewHeight);
            marginStart = random.x;
            marginTop = random.y;
        }
        constraintSet.applyTo(this);
        // Size and margins are set after applyTo so its own values do not overwrite them.
        touchIconView.getLayoutParams().width = iconSize;
        touchIconView.getLayoutParams().height = iconSize;
        ((LayoutParams) touchIconView.getLayoutParams()).setMargins(marginStart, marginTop, 0, 0);
        loadTouchIcon();
        startBlink();
        touchIconView.requestLayout();
    }

    public boolean isHaveKiosk() {
        return hasKiosk;
    }

    public boolean isKioskVisible() {
        // Hidden by GONE or by INVISIBLE while preloading both count as not visible.
        return hasKiosk && webView != null && webView.getVisibility() == VISIBLE;
    }

    public void setAsset(@Nullable KioskAsset asset, boolean consume) {
        // Because kioskAsset is never null, the rebuild runs when asset is null or isKioskChange
        // reports a change; an unchanged asset only updates consumeTouch.
        final boolean set =
                (kioskAsset == null && asset != null) ||
                        (kioskAsset != null && asset == null) ||
                        (kioskAsset != null && kioskAsset.isKioskChange(asset));
        if (set) {
            // The WebView, nav bar, timers and icon load are all torn down before the new settings
            // are copied in.
            disposeIconLoad();
            removeNavLayout();
            kioskAsset.clear();
            if (asset != null) kioskAsset.copy(asset);
            hasKiosk = kioskAsset.isHaveKiosk();
            cancelTimeout();
            cancelBlink();
            cancelIconDelay();
            // With no kiosk the whole view is GONE and nothing is rebuilt.
            setVisibility(hasKiosk ? VISIBLE : GONE);
            if (hasKiosk) {
                setupWebView();
                if (webView != null) {
                    // Preloading loads the page while the WebView is INVISIBLE; otherwise it is
                    // GONE and loads on first show.
                    webView.setVisibility(kioskAsset.kioskPreloadUrl ? INVISIBLE : GONE);
                    navLayout.setVisibility(GONE);
                    if (kioskAsset.kioskPreloadUrl) webView.loadUrl(kioskAsset.kioskUrl);
                    setupKioskTabImageView(kioskAsset);
                }
            }
        }
        // Touches are captured for the tap gesture only when requested and a kiosk exists.
        consumeTouch = consume && hasKiosk;
    }

    public void setEvent(KioskEventListener event) {
        this.event = event;
    }

    public KioskEventListener getEvent() {
        return event;
    }

    // Restarts the idle timeout, at most once every two seconds
    private void resetTimeout(int sec) {
        // lastTouchTime is set by scheduleTimeout, so after a restart at t=0 a touch at 1500 ms is
        // ignored and one at 2500 ms restarts the full timeout.
        long now = System.currentTimeMillis();
        if (now - lastTouchTime < 2000) return;
        cancelTimeout();
        scheduleTimeout(sec);
    }

    /**
     * Requires navLayout to exist; callers check that the WebView is shown, or have just rebuilt
     * it. A WebView left null by a failed rebuild is skipped.
     */
    public void hideKiosk() {
        removeCustomView();
        if (webView != null) webView.setVisibility(GONE);
        navLayout.setVisibility(GONE);
        if (webView != null) DeviceUtils.clearWebView(webView);
        cancelTimeout();
        // With preloading, the cleared WebView reloads the URL at once so the next show is ready.
        if (kioskAsset.kioskPreloadUrl && webView != null) webView.loadUrl(kioskAsset.kioskUrl);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Integer volumePercentage = null;
        // Reported only when volume was saved and changed, e.g. volume 9 of max 15 gives
        // (9/15)*100 = 60; otherwise null.
        if (savedVolume != null && (volume != savedVolume))
            volumePercentage = (int) ((volume * 1f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * 100);
        savedVolume = null;
        if (event != null) event.onKioskHidden(kioskAsset, volumePercentage);
        // Private mode clears web data both before showing and after hiding.
        if (kioskAsset.isPrivateMode) DeviceCapabilities.clearWebData();
    }

    public void onTapped() {
        // Shows only when hidden; a tap with the kiosk open or the WebView missing does nothing.
        if (webView != null && webView.getVisibility() != VISIBLE) showKiosk();
    }

    private void showKiosk() {
        if (kioskAsset.isPrivateMode) DeviceCapabilities.clearWebData();
        // The saved volume also enables the volume nav buttons until hideKiosk clears it.
        savedVolume = showVolume ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : null;
        // Needs a non-null webView, which onTapped checks; a preloaded page is already loaded and
        // only revealed.
        if (!kioskAsset.kioskPreloadUrl) webView.loadUrl(kioskAsset.kioskUrl);
        webView.setVisibility(VISIBLE);
        // The nav bar stays hidden only when a config sets iconPos to "none".
        if (kioskAsset.navigationConfig == null || !"none".equals(kioskAsset.navigationConfig.iconPos))
            navLayout.setVisibility(VISIBLE);
        scheduleTimeout(kioskAsset.kioskTimeout);
        if (event != null) event.onKioskShown(kioskAsset);
    }

    private void scheduleTimeout(int sec) {
        lastTouchTime = System.currentTimeMillis();
        // Runs onTimeout on the main thread after sec seconds; the disposable is kept so
        // cancelTimeout can stop it.
        timeoutSubscription = Single.timer(sec, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTimeout);
    }

    private void startBlink() {
        // Ticks every getBlinkingRate milliseconds; with 3000 the icon hides at 3 s, returns at
        // 3.5 s, hides at 6 s, and so on.
        blinkSubscription = Observable.interval(kioskAsset.getBlinkingRate(), TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onIconDelayEnd);
    }

    // Hides the touch icon and shows it again after 500 ms
    private void startIconDelay() {
        // Cancelling first stops a pending show from an earlier cycle before the new hide starts.
        cancelIconDelay();
        touchIconView.setVisibility(INVISIBLE);
        iconDelaySubscription = Single.timer(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showTouchIcon);
    }

    private void loadTouchIcon() {
        String id = kioskAsset.getKioskTouchScreenIconId();
        // Without an icon id no download starts.
        if (id != null) {
            SchedulerProvider schedulers = App.getInstance().clock;
            // The download runs on the io scheduler and its result or error is handled on the main
            // scheduler.
            iconLoadSubscription = new RemoteSlideLoader(id, kioskAsset.kioskBucket).load()
                    .subscribeOn(schedulers.io())
                    .observeOn(schedulers.main())
                    .subscribe(this::onIconLoaded, this::onIconError);
        }
    }

    private void showTouchIcon(Long l) {
        touchIconView.setVisibility(VISIBLE);
    }

    private void loadIcon(@Nullable Object image) {
        // Glide shows the default icon while loading and on error, including when the image is
        // null.
        GlideWith.withView(this).loadAny(image).placeholder(ResourceIdsL.touchIconDefault).error(ResourceIdsL.touchIconDefault).into(touchIconView);
    }

    private void setWebBottomMargin(boolean visible, int sbh) {
        // Before the first WebView is built, or after a failed rebuild, inset changes are ignored.
        if (webView == null) return;
        LayoutParams lp = (LayoutParams) webView.getLayoutParams();
        lp.bottomMargin = visible ? sbh : 0;
        webView.setLayoutParams(lp);
    }

    private void cancelTimeout() {
        disposeQuietly(timeoutSubscription);
    }

    private void cancelBlink() {
        disposeQuietly(blinkSubscription);
        // A null field marks blinking as stopped, which the attach and detach handlers test.
        blinkSubscription = null;
        blinkPaused = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Blinking that was running at detach resumes when the view is attached again.
        if (blinkPaused && blinkSubscription == null) {
            blinkPaused = false;
            startBlink();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Captured before cancelBlink, which resets blinkPaused.
        boolean blinking = blinkSubscription != null;
        cancelBlink();
        blinkPaused = blinking;
        super.onDetachedFromWindow();
    }

    private void cancelIconDelay() {
        disposeQuietly(iconDelaySubscription);
        iconDelaySubscription = null;
    }

    private void disposeIconLoad() {
        if (iconLoadSubscription != null) {
            iconLoadSubscription.dispose();
            iconLoadSubscription = null;
        }
    }

    private void disposeQuietly(@Nullable Disposable subscription) {
        // A null subscription, or one that is already disposed, is left alone.
        if (subscription == null || subscription.isDisposed()) return;
        subscription.dispose();
    }

    private void removeCustomView() {
        if (customView == null) return;
        if (fullscreenContainer != null) {
            fullscreenContainer.removeView(customView);
            removeView(fullscreenContainer);
            fullscreenContainer = null;
        }
        customView = null;
        // The WebView is told the fullscreen view is gone after it is removed; an exception from
        // that callback is ignored.
        if (customViewCallback != null) {
            try {
                customViewCallback.onCustomViewHidden();
            } catch (Exception ignored) {
            }
            customViewCallback = null;
        }
    }

    private void onTimeout(Long aLong) {
        // A timeout while the kiosk is already hidden does nothing.
        if (webView != null && webView.getVisibility() == VISIBLE) {
            resetWebView();
            hideKiosk();
        }
    }

    private void destroyWebView(boolean crashed) {
        removeCustomView();
        if (webView == null) return;
        WebView view = webView;
        // The field is cleared before release so code running meanwhile sees no WebView; crashed
        // is passed through to the release.
        webView = null;
        AnalyticsSink.releaseWebView(view, crashed);
    }

    private void resetWebView() {
        // Destroys the WebView and nav bar and builds fresh ones; the new WebView starts visible,
        // so callers follow with hideKiosk or set its visibility.
        removeNavLayout();
        setupWebView();
    }

    private void removeNavLayout() {
        // Tears down the WebView as well as the nav bar.
        destroyWebView(false);
        if (navLayout != null) {
            removeView(navLayout);
            navLayout = null;
        }
    }

    @Override
    public void onCenterClick() {
        if (webView != null && webView.getVisibility() == VISIBLE) {
            resetWebView();
            hideKiosk();
        }
    }

    @Override
    public void onLeftClick() {
        // Back and forward act only while the page is shown and has history in that direction.
        if (webView != null && webView.getVisibility() == VISIBLE && webView.canGoBack()) webView.goBack();
    }

    @Override
    public void onRightClick() {
        if (webView != null && webView.getVisibility() == VISIBLE && webView.canGoForward()) webView.goForward();
    }

    @Override
    public void onBackClick() {
        // Back and home act as volume down and up, only while volume controls are active for the
        // shown kiosk, and show the system volume UI.
        if (savedVolume == null) return;
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void onHomeClick() {
        if (savedVolume == null) return;
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    private void updateNavButtons() {
        if (navLayout == null) return;
        boolean canBack = webView != null && webView.canGoBack();
        boolean canForward = webView != null && webView.canGoForward();
        navLayout.setNavEnabled(canBack, canForward);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While capturing, each event reaching this view feeds the gesture detector and is
        // consumed so the rest of the gesture keeps arriving.
        if (consumeTouch) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
