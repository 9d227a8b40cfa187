/*
 * Keeps one asset's data fresh by re-fetching it on a timer and on change notifications, and hands
 * each result to a subclass. start stores the asset, registers with reporter, subscribes the fetch
 * pipeline and starts the timer; stop undoes all of that. Timer ticks and onAssetChanged both push
 * the asset id into assetSubject, whose subscriber calls fetchAsset on the io scheduler and passes
 * each result to onAssetReady on the main scheduler. Connection events switch the timer period:
 * the timeout value while reporter is connected, the interval value while it is not.
 */
package com.melrizo.player.util;

import com.melrizo.player.App;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.CommandExecution;

import org.json.JSONObject;
import repository.AutoUpdateRepository;
import scheduler.SchedulerProvider;
import app.socket.CommandCallback;
import app.socket.DeviceEventListener;
import app.socket.SocketDispatcher;
import app.socket.Logger;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class AssetPresenter implements DeviceEventListener {
    protected final RequestProxy requestProxy;
    protected final RestDataDomain featureApi;
    protected final AutoUpdateRepository configStore;
    protected final SchedulerProvider schedulers;
    protected final Logger reporter;
    /**
     * Used only as the delay in seconds passed to scheduleTimer, never as a mode.
     */
    private final int defaultMode = 4;


    /**
     * Carries asset ids to fetch; a PublishSubject drops ids emitted while nothing is subscribed,
     * so subscribeToChanges has to run before the first tick.
     */
    private final PublishSubject assetSubject = PublishSubject.create();

    private boolean active;
    private AssetInfo currentAsset;
    /**
     * Delay and period of the current timer, kept so connection events can tell whether the timer
     * needs rebuilding.
     */
    private int lastRequested;
    private int lastDelay;
    private Disposable retryTimer;
    private Disposable loadSubscription;

    public AssetPresenter() {
        requestProxy = App.getInstance().requestProxy;
        featureApi = App.getInstance().restDataDomain;
        configStore = App.getInstance().sessionStore;
        schedulers = App.getInstance().clock;
        reporter = App.getInstance().updateScheduler;
    }

    private static MaybeSource emptyOnError(Throwable ignored) {
        return Maybe.empty();
    }

    /**
     * Replaces any running timer. interval(d, p) ticks first after d seconds and then every p
     * seconds, e.g. (4, 60) ticks at 4 s, 64 s, 124 s; ticks that arrive while main is busy are
     * dropped rather than queued.
     */
    private void scheduleTimer(int delaySec, int periodSec) {
        lastDelay = delaySec;
        lastRequested = periodSec;

        if (retryTimer != null) retryTimer.dispose();
        retryTimer = Flowable.interval(delaySec, periodSec, TimeUnit.SECONDS).onBackpressureDrop().observeOn(schedulers.main())
                .subscribe(tick -> onTimerTick((Long) tick));
    }

    /**
     * Reads currentAsset at tick time, so a tick that lands after stop has nulled it triggers no
     * fetch.
     */
    private void onTimerTick(Long ignored) {
        AssetInfo asset = currentAsset;
        if (asset != null) {
            assetSubject.onNext(asset.assetId);
        }
    }

    private void subscribeToChanges() {
        if (loadSubscription != null) loadSubscription.dispose();
        // flatMapMaybe lets a new fetch start while a slow one is still running; because a failed
        // fetch becomes empty, the subscription survives and later ids still load.
        loadSubscription = assetSubject.observeOn(schedulers.io()).flatMapMaybe(assetId -> fetchData((String) assetId))
                .observeOn(schedulers.main()).subscribe(this::onAssetReady);
    }

    /**
     * Errors from fetchAsset go to emptyOnError, which ends that fetch with no result.
     */
    private MaybeSource fetchData(String assetId) {
        return fetchAsset(assetId).toMaybe().onErrorResumeNext((Function<Throwable, MaybeSource>) AssetPresenter::emptyOnError);
    }

    protected abstract Single fetchAsset(String assetId);

    protected abstract void onAssetReady(Object result);

    @Override
    public boolean onRelaunch(CommandCallback callback) {
        return false;
    }

    @Override
    public void onFlashAsset(JSONObject message) {
        // Socket events and commands are routed through SocketDispatcher with this presenter as
        // the target.
        SocketDispatcher.dispatchEvent(this, message);
    }

    @Override
    public boolean onCommand(CommandExecution execution, CommandCallback callback) {
        return SocketDispatcher.dispatchCommand(this, execution, callback);
    }

    @Override
    public boolean onHdmiCec(boolean connected, CommandCallback callback) {
        return false;
    }

    @Override
    public boolean onRs232(ComConnection connections, List activeIds, CommandCallback callback) {
        return false;
    }

    @Override
    public void onAssetChanged(String id) {
        AssetInfo asset = currentAsset;
        if (asset == null) return;
        // Matches when the stored id ends with the given one, e.g. a stored "site/abc" matches
        // "abc"; an empty id matches any asset.
        if (!asset.assetId.endsWith(id)) return;
        assetSubject.onNext(asset.assetId);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Reschedules with a 4 s delay when the interval changed, retryTimer is null, or it is
     * disposed. An interval of 0 or less means 60 s.
     */
    @Override
    public void onDisconnected() {
        AssetInfo asset = currentAsset;
        if (asset != null) {
            int interval = AssetInfo.intervalOf(asset);
            // Rebuilds only when needed, so repeated disconnect events leave a running timer that
            // has the same period alone.
            if (lastRequested != interval || retryTimer == null || retryTimer.isDisposed()) {
                scheduleTimer(defaultMode, interval);
            }
        }

    }

    @Override
    public void onConnected() {
        AssetInfo asset = currentAsset;
        if (asset == null) return;
        // Connected mode polls on the timeout value, 300 s by default, instead of the interval.
        int expiry = AssetInfo.timeoutOf(asset);
        // The asset is subscribed with reporter on every connect, even when the timer is left as
        // it is.
        reporter.subscribe("asset", asset.assetId);
        boolean timerDead = retryTimer == null || retryTimer.isDisposed();
        if ((lastRequested != expiry) || timerDead) {
            // The delay is 4 s only when the old timer still runs and had a delay of 0 or less;
            // otherwise it is 0. E.g. after a start while disconnected, lastDelay is 4, so
            // connecting fetches at once.
            scheduleTimer(!timerDead && lastDelay <= 0 ? defaultMode : 0, expiry);
        }
    }

    @Override
    public void onDeviceChanged() {
    }

    protected void start(AssetInfo asset) {
        currentAsset = asset;
        active = true;

        reporter.addListener(this);
        String assetId = asset.assetId;

        // Must come before scheduleTimer, because with a 0 s delay the first tick could otherwise
        // be lost by assetSubject.
        subscribeToChanges();
        int delaySec, intervalSec;

        // Connected: fetch at once and poll every timeout seconds. Disconnected: wait 4 s and poll
        // every interval seconds.
        if (reporter.isConnected()) {
            delaySec = 0;
            intervalSec = AssetInfo.timeoutOf(asset);
            reporter.subscribe("asset", assetId);
        } else {
            delaySec = defaultMode;
            intervalSec = AssetInfo.intervalOf(asset);
        }

        scheduleTimer(delaySec, intervalSec);
    }

    protected void stop() {
        AssetInfo asset = currentAsset;
        // Cleared first, so any tick or change notification that still runs finds no asset and
        // fetches nothing.
        currentAsset = null;

        if (retryTimer != null) {
            retryTimer.dispose();
            retryTimer = null;
        }
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        if (asset != null) reporter.unsubscribe(asset.assetId);
        reporter.removeListener(this);
        active = false;
    }

    /**
     * Immutable description of the watched asset; a period of 0 or less falls back to 60 s for the
     * interval and 300 s for the timeout.
     */
    public static class AssetInfo {
        final String assetId;
        private final int intervalSeconds;
        private final int timeoutSeconds;

        public AssetInfo(int intervalSeconds, int timeoutSeconds, String assetId) {
            this.intervalSeconds = intervalSeconds;
            this.timeoutSeconds = timeoutSeconds;
            this.assetId = assetId;
        }

        static int timeoutOf(AssetInfo asset) {
            return asset.timeoutOrDefault();
        }

        static int intervalOf(AssetInfo asset) {
            return asset.intervalOrDefault();
        }

        private int timeoutOrDefault() {
            return timeoutSeconds <= 0 ? 300 : timeoutSeconds;
        }

        private int intervalOrDefault() {
            return intervalSeconds <= 0 ? 60 : intervalSeconds;
        }
    }
}
