package com.melrizo.player.util;

import com.melrizo.player.App;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.CommandExecution;

import json.JsonMap;
import repository.AutoUpdateRepository;
import scheduler.SchedulerProvider;
import app.socket.CommandCallback;
import socket.CommandHandler;
import socket.CommandHelper;
import app.socket.Logger;

import io.reactivex.subjects.PublishSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class AssetPresenter implements CommandHandler {
    protected final RequestProxy requestProxy;
    protected final AutoUpdateRepository configStore;
    protected final SchedulerProvider schedulers;
    protected final Logger reporter;
    private final int defaultMode = 4;


    /**
     * A PublishSubject only delivers to current subscribers, so ids emitted before
     * subscribeToChanges are lost.
     */
    private final PublishSubject assetSubject = PublishSubject.E0();

    private boolean active;
    private AssetInfo currentAsset;
    private int lastRequested;
    private int lastDelay;
    private b6.b_2 retryTimer;
    private b6.b_2 loadSubscription;

    public AssetPresenter() {
        requestProxy = App.getInstance().requestProxy;
        configStore = App.getInstance().sessionStore;
        schedulers = App.getInstance().clock;
        reporter = App.getInstance().updateScheduler;
    }

    private static Y5.v_2 emptyOnError(Throwable ignored) {
        return Y5.r_2.z();
    }

    /**
     * The delay and period are remembered so the refresh methods can tell whether the schedule
     * must change.
     */
    private void scheduleTimer(int delaySec, int periodSec) {
        lastDelay = delaySec;
        lastRequested = periodSec;

        if (retryTimer != null) retryTimer.g();
        retryTimer = Y5.g_2.r(delaySec, periodSec, TimeUnit.SECONDS).z().u(schedulers.ui())
                .F(tick -> onTimerTick((Long) tick));
    }

    private void onTimerTick(Long ignored) {
        AssetInfo asset = currentAsset;
        if (asset != null) {
            assetSubject.e(asset.assetId);
        }
    }

    private void subscribeToChanges() {
        if (loadSubscription != null) loadSubscription.g();
        loadSubscription = assetSubject.g0(schedulers.io()).R(assetId -> fetchData((String) assetId))
                .g0(schedulers.ui()).q0(this::onAssetReady);
    }

    /**
     * Errors from fetchAsset go to emptyOnError, which ignores the throwable.
     */
    private Y5.v_2 fetchData(String assetId) {
        return fetchAsset(assetId).B(error -> emptyOnError((Throwable) error));
    }

    protected abstract Y5.r_2 fetchAsset(String assetId);

    protected abstract void onAssetReady(Object result);

    @Override
    public boolean canHandleCommand(CommandCallback callback) {
        return false;
    }

    @Override
    public void onMessage(JsonMap message) {
        CommandHelper.onMessage(this, message);
    }

    @Override
    public boolean onExecution(CommandExecution execution, CommandCallback callback) {
        return CommandHelper.onExecution(this, execution, callback);
    }

    @Override
    public boolean onConnectivity(boolean connected, CommandCallback callback) {
        return false;
    }

    @Override
    public boolean onConnectionList(ComConnection connections, List activeIds, CommandCallback callback) {
        return false;
    }

    /**
     * Matched by suffix, so removing "42" reloads "asset-42" but also "asset-142".
     */
    @Override
    public void onAssetRemoved(String id) {
        AssetInfo asset = currentAsset;
        if (asset == null) return;
        if (!asset.assetId.endsWith(id)) return;
        assetSubject.e(asset.assetId);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Reschedules with a 4 s delay when the interval changed, retryTimer is null, or its d() check
     * holds. An interval of 0 or less means 60 s.
     */
    @Override
    public void refreshDuration() {
        AssetInfo asset = currentAsset;
        if (asset != null) {
            int interval = AssetInfo.intervalOf(asset);
            if (lastRequested != interval || retryTimer == null || retryTimer.d()) {
                scheduleTimer(defaultMode, interval);
            }
        }

    }

    /**
     * The period is the timeout (0 or less means 300 s). The first tick comes at once unless
     * timerDead is false and the last delay was 0 or less, in which case it waits 4 s. For
     * example, a timeout changed from 300 to 120 on a live timer started at 0 gives
     * scheduleTimer(4, 120).
     */
    @Override
    public void refreshState() {
        AssetInfo asset = currentAsset;
        if (asset == null) return;
        int expiry = AssetInfo.timeoutOf(asset);
        reporter.subscribe("asset", asset.assetId);
        boolean timerDead = retryTimer == null || retryTimer.d();
        if ((lastRequested != expiry) || timerDead) {
            scheduleTimer(!timerDead && lastDelay <= 0 ? defaultMode : 0, expiry);
        }
    }

    @Override
    public void onResume() {
    }

    protected void start(AssetInfo asset) {
        currentAsset = asset;
        active = true;

        reporter.addHandler(this);
        String assetId = asset.assetId;

        // Subscribes before scheduling so a zero-delay first tick is not emitted while the subject
        // has no subscriber.
        subscribeToChanges();
        int delaySec, intervalSec;

        // Connected: first tick at once, with the timeout as period (default 300 s). Offline:
        // first tick after 4 s, with the interval as period (default 60 s).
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
        // currentAsset is cleared first so a tick arriving during teardown emits nothing. The
        // captured asset is still used to unsubscribe.
        AssetInfo asset = currentAsset;
        currentAsset = null;

        if (retryTimer != null) {
            retryTimer.g();
            retryTimer = null;
        }
        if (loadSubscription != null) {
            loadSubscription.g();
            loadSubscription = null;
        }
        if (asset != null) reporter.unsubscribe(asset.assetId);
        reporter.removeHandler(this);
        active = false;
    }

    /**
     * Non-positive interval or timeout values fall back to 60 s and 300 s.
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
