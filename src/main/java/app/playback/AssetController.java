/*
 * Drives content for one device: onDeviceChanged asks the subclass to resolve an AssetRef, then
 * activates, switches the asset id, or deactivates. While active, the asset id is polled on an Rx
 * interval whose period depends on whether the registry socket is connected. Socket asset-change
 * events add a one-off fetch. Fetched Assets go to the subclass showAssets, then to the
 * TriggerHandler on the main scheduler, and TriggerHandler reports the data it picks back through
 * onDataUpdated to the Callback. assetId, pollTimer and active are the shared state, and
 * releaseResources clears them before the subclass clearAsset runs.
 */
package app.playback;

import io.reactivex.Flowable;
import io.reactivex.SingleSource;

import org.json.JSONObject;
import org.reactivestreams.Publisher;

import scheduler.SchedulerProvider;
import repository.AutoUpdateRepository;
import app.socket.CommandCallback;
import app.socket.DeviceEventListener;
import app.socket.Logger;
import app.socket.SocketDispatcher;
import playback.PlaybackTracker;

import android.content.Context;

import io.reactivex.disposables.Disposable;

import com.melrizo.player.App;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.CommandExecution;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.PlayerData;
import com.melrizo.player.vo.TriggerRule;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Base engine for content controllers. Handles device registration,
 * asset subscription, remote commands, scheduling, and trigger evaluation.
 * Subclasses implement playback-specific display and asset resolution.
 */
public abstract class AssetController implements DeviceEventListener, TriggerHandler.TriggerListener {
    protected final Context context;
    protected final AutoUpdateRepository settings;

    private final RequestProxy requestProxy;
    private final SchedulerProvider scheduler;
    private final Logger registry;
    private final Callback callback;

    protected final PlaybackTracker monitor;
    protected final TriggerHandler triggerHandler;

    /**
     * Subscription of the running poll loop; null when stopped, and replaced by every startPolling
     * call.
     */
    private Disposable pollTimer;
    /**
     * Period in seconds of the last started poll loop, which onConnected and onDisconnected
     * compare against.
     */
    private int pollInterval;

    /**
     * One-off fetch started by onAssetChanged(String); disposed in releaseResources.
     */
    private Disposable assetSubscription;
    protected String assetId;

    /**
     * True between activate and deactivate; deliverAssets and onDataUpdated drop their results
     * while false.
     */
    private boolean active;

    /**
     * Latest AssetRef from resolveAsset, updated even when only the id switches; null after
     * deactivation.
     */
    protected AssetRef currentAsset;

    /**
     * Registers itself as the handler's listener before any trigger can fire. All other
     * collaborators come from the App singleton, so App must be initialised first.
     */
    public AssetController(TriggerHandler handler, Callback callback) {
        triggerHandler = handler;
        triggerHandler.setListener(this);

        App app = App.getInstance();
        context = app.getApplicationContext();
        requestProxy = app.requestProxy;
        scheduler = app.clock;
        settings = app.sessionStore;
        registry = app.updateScheduler;
        monitor = app.eventBus;
        this.callback = callback;
    }

    /**
     * Interval used while the registry is connected; a missing config, an exception or a
     * non-positive value falls back to 300 seconds, e.g. a configured 0 gives 300.
     */
    private int getEnsureAiPollingInterval() {
        int interval = 0;
        try {
            interval = settings.getConfig().ensureAIPollingInterval;
        } catch (Exception ignored) {
        }
        return interval > 0 ? interval : 300;
    }

    /**
     * Interval used while disconnected, with the same fallback rule but a 30 second default.
     */
    private int getAiPollingInterval() {
        int interval = 0;
        try {
            interval = settings.getConfig().aiPollingInterval;
        } catch (Exception ignored) {
        }
        return interval > 0 ? interval : 30;
    }

    /**
     * Stores the interval so onDisconnected and onConnected can skip a restart when it is unchanged.
     * Disposing the previous timer keeps a single poll loop running.
     */
    private void startPolling(int sec) {
        pollInterval = sec;

        if (pollTimer != null) {
            pollTimer.dispose();
        }

        // Emits at once and then every sec seconds; dropped ticks plus concatMapSingle keep one
        // fetch in flight at a time. Fetch failures already become default assets in fetchAssets;
        // any other error resubscribes after sec seconds through retryWhen, restarting the
        // interval.
        pollTimer = Flowable.interval(0L, sec, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .concatMapSingle(this::fetchAssets)
                .retryWhen(observable -> retryOnError(sec, observable))
                .doOnNext(assets -> showAssets((Assets) assets))
                .subscribeOn(scheduler.io())
                .observeOn(scheduler.main())
                .subscribe(assets -> deliverAssets((Assets) assets));
    }

    /**
     * Maps each error to a timer of sec seconds; when it fires, retryWhen resubscribes the
     * upstream.
     */
    private static Publisher retryOnError(int sec, Flowable observable) {
        return observable.flatMap(error -> retryDelay(sec, (Throwable) error));
    }

    private Assets fallbackAssets(Throwable ignored) {
        return getDefaultAssets();
    }

    /**
     * The tick value is unused; a failed request yields getDefaultAssets instead of an error, so
     * the interval keeps running.
     */
    private SingleSource<Assets> fetchAssets(Long ignored) {
        return requestProxy.fetchAsset(assetId).onErrorReturn(error -> fallbackAssets((Throwable) error));
    }

    private static Publisher retryDelay(int sec, Throwable ignored) {
        return Flowable.timer(sec, TimeUnit.SECONDS);
    }

    /**
     * assignAsset sets assetId and starts polling before the subclass applies the asset; active
     * turns true only afterward, and that flag is what deliverAssets and onDataUpdated check.
     */
    private void activate(AssetRef asset) {
        assignAsset(asset.assetId);
        applyAsset(asset);

        active = true;
        callback.onActivated();
    }

    /**
     * When connected, subscribes the registry to pushes for this asset and uses the connected
     * interval (default 300 s); otherwise the disconnected interval (default 30 s).
     */
    private void schedulePoll() {
        int sec;
        if (registry.isConnected()) {
            sec = getEnsureAiPollingInterval();
            registry.subscribe("asset", assetId);
        } else {
            sec = getAiPollingInterval();
        }

        startPolling(sec);
    }

    private void assignAsset(String id) {
        assetId = id;
        registry.addListener(this);
        schedulePoll();
    }

    /**
     * Releases polling, subscriptions and trigger state first, then lets the subclass clear its
     * display, then notifies the callback.
     */
    private void deactivate() {
        releaseResources();
        clearAsset();

        active = false;
        currentAsset = null;

        callback.onDeactivated();
    }

    /**
     * The id is captured before assetId is cleared so the registry unsubscribes the old id. A null
     * assetId also turns onDisconnected, onConnected and onAssetChanged(String) into no-ops.
     */
    private void releaseResources() {
        final String id = assetId;
        assetId = null;
        triggerHandler.reset();

        if (pollTimer != null) {
            pollTimer.dispose();
            pollTimer = null;
        }

        if (assetSubscription != null) {
            assetSubscription.dispose();
            assetSubscription = null;
        }

        if (id != null) {
            registry.unsubscribe(id);
        }
        registry.removeListener(this);
    }

    /**
     * Same id does nothing; otherwise the old id is unsubscribed and schedulePoll restarts
     * polling, and startPolling disposes the old loop.
     */
    private void changeAsset(String newId) {
        if (!newId.equals(this.assetId)) {
            registry.unsubscribe(this.assetId);
            this.assetId = newId;
            schedulePoll();
        }
    }

    protected void onAssetChanged(AssetRef newAsset) {
        changeAsset(newAsset.assetId);
    }

    public void stop() {
        if (active) {
            deactivate();
        }
    }

    public PlayerData getPlayerData() {
        return triggerHandler.getLastPlayerData();
    }

    /**
     * Results arriving after deactivation are dropped rather than handed to the TriggerHandler
     * that releaseResources reset.
     */
    protected void deliverAssets(Assets assets) {
        if (!active) {
            return;
        }
        triggerHandler.setAssets(assets);
    }

    public boolean isActive() {
        return active;
    }

    protected void forward(DeviceConnector connector) {
        triggerHandler.trigger(connector);
    }

    /**
     * Returning false declines the command.
     */
    @Override
    public boolean onRelaunch(CommandCallback callback) {
        return false;
    }

    @Override
    public boolean onHdmiCec(boolean isActive, CommandCallback callback) {
        return false;
    }

    @Override
    public boolean onRs232(ComConnection connection, List devices, CommandCallback commandCallback) {
        return false;
    }

    /**
     * Forwards data chosen by TriggerHandler only while active; a null playerData is what
     * TriggerHandler sends when a rest period begins.
     */
    @Override
    public void onDataUpdated(TriggerRule rule, PlayerData playerData) {
        if (active) {
            callback.onDataChanged(playerData);
        }
    }

    @Override
    public void onDeviceChanged() {
    }

    @Override
    public void onFlashAsset(JSONObject message) {
        SocketDispatcher.dispatchEvent(this, message);
    }

    /**
     * Reacts only when the current assetId ends with the given url, e.g. assetId "abc/123" with
     * url "123". Errors are ignored; the poll loop continues on its own.
     */
    @Override
    public void onAssetChanged(String url) {
        if (assetId != null && assetId.endsWith(url)) {
            assetSubscription = requestProxy.fetchAsset(assetId)
                    .doOnSuccess(assets -> showAssets((Assets) assets))
                    .subscribeOn(scheduler.io())
                    .observeOn(scheduler.main())
                    .subscribe(assets -> deliverAssets((Assets) assets), error -> {
                    });
        }
    }

    /**
     * Switches polling to the disconnected interval, restarting only if the period differs or no
     * live timer exists. A null assetId means the controller is inactive, so nothing restarts.
     */
    @Override
    public void onDisconnected() {
        int sec = getAiPollingInterval();
        if (assetId != null) {
            if (pollInterval != sec || pollTimer == null || pollTimer.isDisposed()) {
                startPolling(sec);
            }
        }
    }

    /**
     * Mirror of onDisconnected with the connected interval; the registry subscription is sent on
     * every reconnect, whether or not polling restarts.
     */
    @Override
    public void onConnected() {
        if (assetId != null) {
            // subscribe to asset updates
            registry.subscribe("asset", assetId);
            // schedule polling if schedule change.
            int sec = getEnsureAiPollingInterval();

            if (pollInterval != sec || pollTimer == null || pollTimer.isDisposed()) {
                startPolling(sec);
            }
        }
    }

    @Override
    public boolean onCommand(CommandExecution exe, CommandCallback callback) {
        return SocketDispatcher.dispatchCommand(this, exe, callback);
    }

    /**
     * The device goes to the TriggerHandler first so rule evaluation uses it. A resolved asset
     * switches the id while active or activates otherwise; a null result deactivates only when
     * active, e.g. a device without content while idle changes nothing.
     */
    public void onDeviceChanged(Device device) {
        triggerHandler.setDevice(device);

        final AssetRef newAsset = resolveAsset(device);

        if (newAsset != null) {
            currentAsset = newAsset;

            if (active) {
                onAssetChanged(newAsset);
            } else {
                activate(newAsset);
            }
        } else if (active) {
            deactivate();
        }
    }

    /**
     * A null return means the device has no content here, which deactivates an active controller.
     */
    protected abstract AssetRef resolveAsset(Device device);

    protected abstract void applyAsset(AssetRef newAsset);

    protected abstract void clearAsset();

    /**
     * Returned as the poll result whenever a fetch fails.
     */
    protected abstract Assets getDefaultAssets();

    /**
     * Called with every fetched result before it is delivered on the main scheduler.
     */
    protected abstract void showAssets(Assets assets);

    /**
     * onDataChanged is called only while the controller is active.
     */
    public interface Callback {
        void onActivated();

        void onDataChanged(PlayerData playerData);

        void onDeactivated();
    }
}
