/*
 * Keeps a binding to the EMA device management service and exposes its remote calls as RxJava
 * Singles. connect() starts the binding. The ServiceConnection callbacks then set or clear the
 * shared volatile binder reference and publish connection states through the poster. Refused or
 * dead bindings are retried with exponential backoff, and a 15-minute health check takes over once
 * binding is ruled out. Each successful connection starts a probe on the io scheduler, which
 * records the API version and the supported feature names, retrying on failure. Every public call
 * goes through invokeDevice, which reads the shared reference, runs the call under a deadline and
 * turns each failure into an EmaException.
 */
package com.melrizo.player.util.mdm.amazon;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import androidx.core.content.ContextCompat;

import com.amazon.ads.ema.api.IDeviceManagement;
import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotChunk;
import com.amazon.ads.ema.api.model.ScreenshotResult;
import com.amazon.ads.ema.api.model.SystemResources;
import com.amazon.ads.ema.api.model.UpdateStatus;
import com.amazon.ads.ema.api.model.WifiConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;

import app.mdm.MdmCommandHandler;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import scheduler.SchedulerProvider;

/**
 * Client for the Amazon EMA device management service.
 *
 * <p>Binds to {@code DeviceManagementService} in the {@code com.amazon.ads.ema.sys}
 * package, tracks the connection state, retries binding with a backoff, probes
 * the supported features, and wraps every binder call in a {@link Single} with a
 * deadline that fails with a typed {@link EmaException}.
 */
public class EmaServiceClient implements ServiceConnection {

    /**
     * States are only published through postState, so observers and getValue() see a state once
     * the poster has run it; CONNECTED is set only from onServiceConnected.
     */
    public enum ConnectionState {
        DISCONNECTED, BINDING, CONNECTED, REMOTE_DOWN, BINDING_DIED, PERMANENTLY_UNAVAILABLE
    }

    /**
     * refreshFeatures queries exactly these names, so supportsFeature is false for any name not
     * listed here, whatever the service offers.
     */
    private static final String[] FEATURE_NAMES = {
        "HDMI_CEC", "SCREENSHOT", "WIFI_CONFIG", "CACHE_CLEAR", "OTA_UPDATE",
        "SCREEN_ROTATION", "SCREEN_RECORD", "TIMEZONE_CONFIG", "WIFI_SCAN"
    };

    /**
     * Probe retry delays indexed by attempt: failures at attempts 0, 1 and 2 wait 5, 30 and 120
     * seconds; retryDelay returns 600 for any later attempt.
     */
    static final long[] RETRY_DELAYS_SECONDS = { 5L, 30L, 120L };

    /**
     * Schedules work for the client; production posts to a main-looper
     * {@link android.os.Handler}.
     */
    interface Poster {
        /**
         * Runs the task later on the poster's thread; all state publication goes through here.
         */
        void post(Runnable task);

        /**
         * Used by scheduleRebind for the backoff delay.
         */
        void postDelayed(Runnable task, long delayMillis);
    }

    private final Context appContext;
    private final Poster poster;
    private final SchedulerProvider schedulers;
    /**
     * Starts as DISCONNECTED; connect, isConnected and handleRemoteDown read getValue(), which
     * reflects only states the poster has already applied, not ones still queued.
     */
    private final BehaviorSubject<ConnectionState> connectionState =
        BehaviorSubject.createDefault(ConnectionState.DISCONNECTED);
    /**
     * A concurrent set because the probe writes it on the io scheduler while callers read it from
     * any thread.
     */
    private final Set<String> supportedFeatures = ConcurrentHashMap.newKeySet();

    /**
     * Null means no usable binder; executeCall and refreshFeatures copy it to a local once so a
     * concurrent clear cannot change it mid-call.
     */
    private volatile IDeviceManagement deviceManagement;
    /**
     * True after bindService accepted the bind; onBindingDied uses it to unbind at most once.
     */
    private volatile boolean bound;
    /**
     * Set by connect; delayed rebinds and health-check ticks only call connect again while this is
     * true.
     */
    volatile boolean connectRequested;
    /**
     * Null until a probe succeeds, and the isApiAtLeast checks return false while it is null.
     */
    private volatile String apiVersion;

    /**
     * Drives the rebind backoff; reset to zero only by onServiceConnected.
     */
    private int rebindAttempts;
    private Disposable probeSubscription;
    private Disposable healthSubscription;

    public EmaServiceClient(Context context, SchedulerProvider schedulers) {
        // Production path: state updates and delayed rebinds run on the main looper.
        this(context, schedulers, createPoster(new Handler(Looper.getMainLooper())));
    }

    /** Allows injecting the poster used for state updates and delayed rebinds. */
    EmaServiceClient(Context context, SchedulerProvider schedulers, Poster poster) {
        // Holding the application context keeps the binding independent of the lifetime of
        // whatever context the caller passed in.
        this.appContext = context.getApplicationContext();
        this.schedulers = schedulers;
        this.poster = poster;
    }

    // ---- connection lifecycle --------------------------------------------

    public synchronized void connect() {
        // Set before any early return, so later rebinds and health checks still act on this
        // request.
        connectRequested = true;
        ConnectionState current = connectionState.getValue();
        // Prevents a second bind while one is pending or live; checked against the applied state
        // only.
        if (current == ConnectionState.CONNECTED || current == ConnectionState.BINDING) return;

        // Without the permission no state is posted and no retry is scheduled, so only a later
        // explicit connect() tries again.
        if (!hasPermission()) {
            AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.DEBUG, "feat", "ema", "state", "blocked", "reason", "no_permission");
            return;
        }
        // A missing service is final here: unlike the security case, no health check is started.
        if (!isServiceInstalled(appContext)) {
            AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.DEBUG, "feat", "ema", "state", "absent");
            postState(ConnectionState.PERMANENTLY_UNAVAILABLE);
            return;
        }

        // BINDING is posted before bindService; CONNECTED arrives later through
        // onServiceConnected.
        postState(ConnectionState.BINDING);
        try {
            Intent intent = new Intent();
            intent.setClassName("com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService");
            // A true result only means the bind was accepted; the binder is delivered
            // asynchronously to this ServiceConnection.
            boolean ok = appContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (ok) {
                bound = true;
            } else {
                AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.WARN, "feat", "ema", "state", "unbound", "reason", "bind_refused");
                // A refused bind falls back to DISCONNECTED and enters the backoff loop.
                postState(ConnectionState.DISCONNECTED);
                scheduleRebind();
            }
        } catch (SecurityException e) {
            // Binding is not allowed: treat as permanently unavailable and leave
            // recovery to the periodic health check.
            AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.WARN, "feat", "ema", "state", "unavailable", "reason", "security");
            postState(ConnectionState.PERMANENTLY_UNAVAILABLE);
            startHealthCheck();
        }
    }

    private void scheduleRebind() {
        // After ten scheduled rebinds without a connection, the client gives up on backoff and
        // waits for the 15-minute health check.
        if (rebindAttempts >= 10) {
            AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.WARN, "feat", "ema",
                "state", "unavailable", "reason", "rebind_exhausted",
                "n", 10L);
            postState(ConnectionState.PERMANENTLY_UNAVAILABLE);
            startHealthCheck();
            return;
        }
        // Doubling from 2 s: attempts 0 to 4 wait 2, 4, 8, 16 and 32 s; attempt 5 would be 64 s
        // and is capped to 60 s, as are attempts 6 to 9.
        long delayMs = 2000L * (1L << rebindAttempts);
        delayMs = Math.min(delayMs, 60000L);
        rebindAttempts++;
        // The retry runs on the poster's thread and re-enters the synchronized connect.
        poster.postDelayed(this::connectIfRequested, delayMs);
    }

    private void connectIfRequested() {
        // connect itself returns early if the applied state is already CONNECTED or BINDING.
        if (connectRequested) connect();
    }

    /**
     * Low-frequency retry every 15 minutes while the service is unavailable, so
     * it can still be picked up later without a process restart.
     */
    private synchronized void startHealthCheck() {
        // Only one interval runs at a time, so repeated failures do not stack health checks.
        if (healthSubscription != null && !healthSubscription.isDisposed()) return;
        // The first tick comes 15 minutes after start, then every 15 minutes, on the computation
        // scheduler until cancelled.
        healthSubscription =
            Observable.interval(15L, 15L, TimeUnit.MINUTES, schedulers.computation())
                .subscribe(tick -> runHealthCheck(tick),
                    e -> AppLog.log(Tag.MDM, LogEvent.SUB_DEAD, "sub", "ema_rebind", "cause", MdmCommandHandler.errorCode(e)));
    }

    private void runHealthCheck(Long tick) {
        // Hops from the computation thread to the poster before reconnecting, matching the thread
        // that delayed rebinds use.
        poster.post(this::reconnectIfRequested);
    }

    private void reconnectIfRequested() {
        connectIfRequested();
    }

    /**
     * Called on a successful connection so the periodic retries stop.
     */
    private synchronized void cancelHealthCheck() {
        if (healthSubscription != null) {
            healthSubscription.dispose();
            healthSubscription = null;
        }
    }

    /**
     * Used when a call is refused with SecurityException; unlike the bind path it starts no health
     * check, so recovery needs an explicit connect().
     */
    private void markPermanentlyUnavailable() {
        deviceManagement = null;
        postState(ConnectionState.PERMANENTLY_UNAVAILABLE);
    }

    private void handleRemoteDown() {
        deviceManagement = null;
        // Only a live connection moves to REMOTE_DOWN, so a pending BINDING or another failure
        // state is not overwritten.
        if (connectionState.getValue() == ConnectionState.CONNECTED) {
            postState(ConnectionState.REMOTE_DOWN);
        }
    }

    // ---- ServiceConnection -----------------------------------------------

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.NOTICE, "feat", "ema", "state", "connected");
        // Wraps the raw binder in the generated proxy that executeCall uses.
        deviceManagement = IDeviceManagement.Stub.asInterface(service);
        bound = true;
        // Resetting the counter makes the next failure start the backoff again at 2 s.
        rebindAttempts = 0;
        cancelHealthCheck();
        postState(ConnectionState.CONNECTED);
        // The probe reads deviceManagement directly, so it does not wait for CONNECTED to be
        // applied.
        startProbe();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The binding is kept and no rebind is scheduled; the framework reports the service again
        // through onServiceConnected if it comes back.
        AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.WARN, "feat", "ema", "state", "remote_down");
        deviceManagement = null;
        cancelProbe();
        postState(ConnectionState.REMOTE_DOWN);
    }

    /**
     * Unlike a disconnect, the framework does not revive a dead binding, which is why this path
     * unbinds and schedules its own rebind.
     */
    @Override
    public void onBindingDied(ComponentName name) {
        // The binding itself is gone: unbind and schedule a rebind.
        AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.WARN, "feat", "ema", "state", "binding_died");
        deviceManagement = null;
        cancelProbe();
        // Unbinding errors are ignored and bound is cleared, so a second death does not unbind
        // again.
        if (bound) {
            try {
                appContext.unbindService(this);
            } catch (Throwable ignored) {
            }
            bound = false;
        }
        postState(ConnectionState.BINDING_DIED);
        // Shares the rebind counter with refused binds, so mixed failures still stop after ten
        // attempts.
        scheduleRebind();
    }

    @Override
    public void onNullBinding(ComponentName name) {
        // Service exists but returns no binder.
        AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.WARN, "feat", "ema", "state", "unavailable", "reason", "null_binding");
        deviceManagement = null;
        // Health-check ticks later call connect, which proceeds because this state is neither
        // CONNECTED nor BINDING.
        postState(ConnectionState.PERMANENTLY_UNAVAILABLE);
        startHealthCheck();
    }

    // ---- feature probe ----------------------------------------------------

    private void startProbe() {
        // First probe attempt runs without delay.
        scheduleProbe(0, 0L);
    }

    /**
     * Cancelling first keeps a single probe pipeline; the timer ticks on computation and the
     * blocking binder calls move to io.
     */
    private synchronized void scheduleProbe(int attempt, long delaySeconds) {
        cancelProbe();
        probeSubscription = Single.timer(delaySeconds,
                TimeUnit.SECONDS, schedulers.computation())
            .observeOn(schedulers.io())
            .map(tick -> probe(tick))
            .subscribe(ok -> onProbeResult(ok), e -> onProbeError(attempt, e));
    }

    private synchronized void cancelProbe() {
        if (probeSubscription != null) {
            probeSubscription.dispose();
            probeSubscription = null;
        }
    }

    /**
     * The timer tick value is ignored.
     */
    private Boolean probe(Long tick) throws RemoteException {
        return refreshFeatures();
    }

    private void onProbeResult(boolean ok) {
        // False means no binder was present; nothing is logged and no retry is scheduled.
        if (ok) {
            AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.NOTICE, "feat", "ema",
                "state", "ready", "api", apiVersion, "nfeat", supportedFeatures.size());
        }
    }

    private void onProbeError(int attempt, Throwable error) {
        scheduleProbeRetry(attempt, error);
    }

    private void scheduleProbeRetry(int attempt, Throwable error) {
        // Retries stop once the binder is gone; the next onServiceConnected starts a fresh probe
        // at attempt 0.
        if (deviceManagement == null) {
            AppLog.log(Tag.MDM, LogEvent.API_CALL, Level.WARN, "op", "probe", "via", "ema", "reason", "disconnected",
                "cause", MdmCommandHandler.errorCode(error));
            return;
        }
        // Retries are unbounded: after failures at attempts 0, 1, 2 and 3 the next probes wait 5,
        // 30, 120 and then 600 s, and 600 s from there on.
        long delaySeconds = retryDelay(attempt);
        AppLog.log(Tag.MDM, LogEvent.API_CALL, Level.WARN,
            "op", "probe", "cause", MdmCommandHandler.errorCode(error), "n", attempt + 1, "retry_s", delaySeconds);
        scheduleProbe(attempt + 1, delaySeconds);
    }

    private boolean refreshFeatures() throws RemoteException {
        IDeviceManagement dm = deviceManagement;
        if (dm == null) return false;
        String version = dm.getApiVersion();
        // A blank version is treated as a failed probe so it gets retried rather than stored.
        if (version == null || version.trim().isEmpty()) {
            throw new IllegalStateException("EMA returned a blank API version");
        }
        apiVersion = version;
        // Query each known feature individually.
        supportedFeatures.clear();
        for (String feature : FEATURE_NAMES) {
            try {
                // A throwing query leaves that feature counted as unsupported while the others are
                // still checked.
                if (dm.isFeatureSupported(feature)) supportedFeatures.add(feature);
            } catch (Throwable t) {
                // One failing feature query must not fail the whole probe.
            }
        }
        return true;
    }

    // ---- public API -------------------------------------------------------

    public boolean isConnected() {
        // Both must hold: a DeadObjectException clears the reference at once, so this turns false
        // before the posted state change is applied.
        return deviceManagement != null && connectionState.getValue() == ConnectionState.CONNECTED;
    }

    public boolean supportsFeature(String feature) {
        return supportedFeatures.contains(feature);
    }

    public List<String> getSupportedFeatures() {
        // A snapshot copy; its order follows the concurrent set and is not defined.
        return new ArrayList<>(supportedFeatures);
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public boolean isApiAtLeast1_1() {
        return isVersionAtLeast(apiVersion, 1, 1);
    }

    public boolean isApiAtLeast1_2() {
        return isVersionAtLeast(apiVersion, 1, 2);
    }

    public Observable<ConnectionState> observeConnectionState() {
        // hide() stops callers from pushing states; each new subscriber first receives the current
        // applied state.
        return connectionState.hide();
    }

    // screenshot
    public Single<ScreenshotResult> captureScreen(String format, int quality) {
        // Screenshot and Wi-Fi calls get 15 s, update, reboot, rotation and time zone calls 10 s,
        // and plain queries 5 s.
        return invokeDevice("captureScreen", dm -> dm.captureScreen(format, quality),
            15L);
    }

    public Single<ScreenshotResult> captureScreenScaled(String format, int quality, int maxWidth) {
        // The remote method takes maxWidth before quality, the reverse of this method's parameter
        // order.
        return invokeDevice("captureScreenScaled",
            dm -> dm.captureScreenScaled(format, maxWidth, quality),
            15L);
    }

    public Single<ScreenshotChunk> getScreenshotChunk(long offset) {
        return invokeDevice("getScreenshotChunk", dm -> dm.getScreenshotChunk(offset), 5L);
    }

    public Single<ApiResponse> clearScreenshot() {
        return invokeDevice("clearScreenshot", IDeviceManagement::clearScreenshot, 5L);
    }

    // hdmi
    public Single<HdmiStatus> getHdmiStatus() {
        return invokeDevice("getHdmiStatus", IDeviceManagement::getHdmiStatus, 5L);
    }

    public Single<ApiResponse> refreshHdmiStatus() {
        return invokeDevice("refreshHdmiStatus", IDeviceManagement::refreshHdmiStatus, 5L);
    }

    // volume / system
    public Single<ApiResponse> adjustVolume(boolean up) {
        return invokeDevice("adjustVolume", dm -> dm.adjustVolume(up), 5L);
    }

    public Single<ApiResponse> toggleMute() {
        return invokeDevice("toggleMute", IDeviceManagement::toggleMute, 5L);
    }

    // ota
    public Single<ApiResponse> checkOsUpdate(boolean force) {
        return invokeDevice("checkOsUpdate", dm -> dm.checkOsUpdate(force), 10L);
    }

    public Single<ApiResponse> checkCmsUpdate(boolean force) {
        return invokeDevice("checkCmsUpdate", dm -> dm.checkCmsUpdate(force), 10L);
    }

    public Single<ApiResponse> rebootDevice(int delaySeconds) {
        // The 10 s deadline covers only the binder call, not the reboot delay passed to the
        // service.
        return invokeDevice("rebootDevice", dm -> dm.rebootDevice(delaySeconds), 10L);
    }

    public Single<ApiResponse> restartCms() {
        return invokeDevice("restartCms", IDeviceManagement::restartCms, 10L);
    }

    public Single<UpdateStatus> getUpdateStatus() {
        return invokeDevice("getUpdateStatus", IDeviceManagement::getUpdateStatus, 5L);
    }

    // display / network queries
    public Single<DeviceInfo> getDeviceInfo() {
        return invokeDevice("getDeviceInfo", IDeviceManagement::getDeviceInfo, 5L);
    }

    public Single<SystemResources> getSystemResources() {
        return invokeDevice("getSystemResources", IDeviceManagement::getSystemResources, 5L);
    }

    public Single<NetworkStatus> getNetworkStatus() {
        return invokeDevice("getNetworkStatus", IDeviceManagement::getNetworkStatus, 5L);
    }

    public Single<ApiResponse> setDisplayPower(boolean on) {
        return invokeDevice("setDisplayPower", dm -> dm.setDisplayPower(on), 5L);
    }

    public Single<ApiResponse> setScreenRotation(String rotation) {
        return invokeDevice("setScreenRotation", dm -> dm.setScreenRotation(rotation), 10L);
    }

    public Single<ApiResponse> getScreenRotation() {
        return invokeDevice("getScreenRotation", IDeviceManagement::getScreenRotation, 5L);
    }

    // wifi
    public Single<ApiResponse> configureWifi(WifiConfig config) {
        return invokeDevice("configureWifi", dm -> dm.configureWifi(config), 15L);
    }

    public Single<ApiResponse> wakeScreen() {
        return invokeDevice("wakeScreen", IDeviceManagement::wakeScreen, 5L);
    }

    // time zone
    public Single<ApiResponse> setTimezone(String timezone) {
        return invokeDevice("setTimezone", dm -> dm.setTimezone(timezone), 10L);
    }

    // ---- the single AIDL execution wrapper --------------------------------

    /**
     * Runs one binder call on the io scheduler under a deadline, mapping every
     * failure to a typed {@link EmaException}.
     */
    private Single invokeDevice(String operation, DeviceCall call, long timeoutSeconds) {
        // fromCallable defers the call until subscription, so each subscriber makes its own binder
        // call; if the deadline passes first, the supplier creates a TIMEOUT EmaException.
        return Single.fromCallable(() -> executeCall(operation, call))
            .subscribeOn(schedulers.io())
            .timeout(timeoutSeconds, TimeUnit.SECONDS,
                Single.error(() -> timeoutError(operation)));
    }

    private Object executeCall(String operation, DeviceCall call) {
        IDeviceManagement dm = this.deviceManagement;
        if (dm == null) {
            // Fails immediately while a bind is still pending; there is no waiting for the
            // connection.
            throw new EmaException(EmaException.Reason.NOT_CONNECTED, operation, null);
        }
        // DeadObjectException and TransactionTooLargeException extend RemoteException, so they
        // must be caught before the general RemoteException.
        try {
            return call.invoke(dm);
        } catch (DeadObjectException e) {
            // Clearing the reference makes later calls fail fast with NOT_CONNECTED until
            // onServiceConnected sets it again.
            handleRemoteDown();
            throw new EmaException(EmaException.Reason.DEAD_OBJECT, operation, e);
        } catch (TransactionTooLargeException e) {
            throw new EmaException(EmaException.Reason.TRANSACTION_TOO_LARGE, operation, e);
        } catch (RemoteException e) {
            throw new EmaException(EmaException.Reason.REMOTE_FAILURE, operation, e);
        } catch (SecurityException e) {
            // A refused call marks the whole client unavailable, not just this operation.
            markPermanentlyUnavailable();
            throw new EmaException(EmaException.Reason.PERMISSION_OR_ALLOWLIST, operation, e);
        } catch (EmaException e) {
            // EmaException is a RuntimeException, so it is rethrown here to keep it from being
            // rewrapped as REMOTE_FAILURE below.
            throw e;
        } catch (RuntimeException e) {
            throw new EmaException(EmaException.Reason.REMOTE_FAILURE, operation, e);
        }
    }

    private static Throwable timeoutError(String operation) {
        // No cause is attached, and isTransient is true for this reason.
        return new EmaException(EmaException.Reason.TIMEOUT, operation, null);
    }

    /**
     * A dedicated interface lets the lambdas throw the checked RemoteException.
     */
    private interface DeviceCall {
        Object invoke(IDeviceManagement dm) throws RemoteException;
    }

    // ---- helpers ----------------------------------------------------------

    private void postState(ConnectionState state) {
        // Binder callbacks can arrive on any thread; state changes are published
        // through the poster (the main looper in production).
        poster.post(() -> applyState(state));
    }

    private void applyState(ConnectionState state) {
        try {
            // Crashlytics failures are swallowed so that publishing the state never depends on
            // Firebase being available.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("ema_state", state.name());
        } catch (Throwable ignored) {
        }
        // Runs on the poster's thread, so subscribers receive states on that thread.
        connectionState.onNext(state);
    }

    private boolean hasPermission() {
        // Without this permission connect posts no state and schedules no retry.
        return ContextCompat.checkSelfPermission(appContext, "com.amazon.ads.ema.permission.DEVICE_MANAGEMENT")
            == PackageManager.PERMISSION_GRANTED;
    }

    private static Poster createPoster(Handler handler) {
        // Plain forwarding to the Handler; tests can inject another Poster through the
        // package-private constructor.
        return new Poster() {
            @Override
            public void post(Runnable task) {
                handler.post(task);
            }

            @Override
            public void postDelayed(Runnable task, long delayMillis) {
                handler.postDelayed(task, delayMillis);
            }
        };
    }

    static long retryDelay(int attempt) {
        // For example, attempt 1 gives 30 and attempt 7 gives 600.
        return attempt < RETRY_DELAYS_SECONDS.length
            ? RETRY_DELAYS_SECONDS[attempt] : 600L;
    }

    /**
     * Resolves the same explicit component that connect binds to; any exception during the query
     * counts as not installed.
     */
    public static boolean isServiceInstalled(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService");
            List<ResolveInfo> list =
                context.getPackageManager().queryIntentServices(intent, 0);
            return list != null && !list.isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * For example, "1.2.3" gives major 1, minor 2; "v2" gives 2.0 because non-digits are stripped;
     * "1.beta" strips to an empty string, parseInt throws, and the result is false.
     */
    private static boolean isVersionAtLeast(String apiVersion, int major, int minor) {
        if (apiVersion == null) return false;
        try {
            String[] parts = apiVersion.trim().split("\\.");
            int detectedMajor = parts.length > 0 ? Integer.parseInt(parts[0].replaceAll("\\D", "")) : 0;
            int detectedMinor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D", "")) : 0;
            return detectedMajor > major || (detectedMajor == major && detectedMinor >= minor);
        } catch (Throwable t) {
            return false;
        }
    }
}
