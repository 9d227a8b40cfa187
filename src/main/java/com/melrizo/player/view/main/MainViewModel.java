/*
 * Registers or auto-pairs the device with the server, keeps polling and config in step with it,
 * and turns each stored Device into the observable flags and view calls that the main screen
 * shows. create loads the stored request, device and config. start registers receivers and
 * listeners, subscribes to the local device store and then either shows an offline error or
 * resolves pairing. A successful registration or auto-pair saves a DeviceRequest, fetches config
 * and starts DeviceConfigSync polling, and every Device the store emits passes through bindDevice,
 * which hands it to the playback, display, sync and kiosk helpers before choosing the standalone,
 * player or pairing view. The fields device, deviceRequest, appConfig, started and
 * networkConnected are shared by all of these paths, and most listener callbacks return early
 * while started is false, so little reacts between stop and the next start.
 */
package com.melrizo.player.view.main;

import app.playback.AssetController;

import app.main.di.MainView;

import app.health.BoolResources;
import app.health.DimenResources;
import app.health.HealthReporter;
import app.health.StringResources;

import app.settings.AppPreferences;
import app.settings.AppSettings;

import app.playback2.PlaylistSlideLoader;
import app.playback2.SlideCacheManager;

import state.UpdateState;

import app.socket.CommandCallback;
import app.socket.Logger;

import repository.AutoUpdateRepository;

import player.PlayerRepository;

import controller.PlayerController;

import receiver.BatteryController;
import receiver.BroadcastReceiverController;

import scheduler.SchedulerProvider;

import repository.Repository;
import screenshare.ScreenShareConfig;

import sensor.SensorPort;

import device.DeviceMetrics;

import status.ConnectivityInfo;

import databinding.BedPlayer;

import playback.PlaybackTracker;

import app.backgroundmusic.BackgroundMusicController;
import app.bluetooth.AdapterControl;
import app.bluetooth.BluetoothScanner;
import app.bluetooth.DeviceConnector;


import app.bluetooth2.BluetoothBatchSender;
import app.bluetooth2.BluetoothFileCache;
import app.bluetooth2.BluetoothPayloadBuilder;
import app.bluetooth2.BluetoothUploader;

import app.display.CecSyncController;
import app.display.HdmiDisplayController;
import app.display.ScheduleController;

import app.mdm.CommandResult;
import app.mdm.DeviceControl;
import app.mdm.MdmCommandHandler;

import syncplay.SyncPlayListener;
import syncplay.SyncPlayManager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableFloat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.data.DeviceConfigSync;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.UuidCollisionExhaustedException;
import com.melrizo.player.data.remote.RetrofitException;
import com.melrizo.player.data.updater.AppVersionLatestEx;
import com.melrizo.player.data.updater.UpdateAppWorker;
import com.melrizo.player.util.AddressUtils;
import app.backgroundmusic.AudioOutputManager;
import com.melrizo.player.util.KioskEventBridge;
import com.melrizo.player.util.AutoPairHelper;
import com.melrizo.player.util.CecHub;
import com.melrizo.player.util.CipherUtil;
import com.melrizo.player.util.ConfigFiles;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.FileStorage;
import com.melrizo.player.util.RestartUtils;
import com.melrizo.player.util.RotationUtils;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.util.StatusProvider;
import com.melrizo.player.util.StorageUtil;
import com.melrizo.player.util.ToastUtils;
import com.melrizo.player.util.provisioning.ProvisioningController;
import com.melrizo.player.util.synctime.client.Host;
import com.melrizo.player.view.base.BaseView;
import com.melrizo.player.view.base.BaseViewModel;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.AutoPairData;
import com.melrizo.player.vo.AutoUpdate;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.CommandExecution;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceRequest;
import com.melrizo.player.vo.DeviceRest;
import com.melrizo.player.vo.DisplayStandaloneData;
import com.melrizo.player.vo.ErrorObject;
import com.melrizo.player.vo.EsperDeviceRes;
import com.melrizo.player.vo.EsperInfo;
import com.melrizo.player.vo.LaunchReason;
import com.melrizo.player.vo.PlayerData;
import com.melrizo.player.vo.PowerByMelriZo;
import com.melrizo.player.vo.UpdateDeviceFeature;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.security.cert.CertificateNotYetValidException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The helpers built in the constructor are given this as their listener, so receiver,
 * provisioning, cache, schedule, polling, battery and audio-output events all arrive in the
 * callback methods further down.
 */
public class MainViewModel extends BaseViewModel<MainView> implements
        BedPlayer.Listener,
        BroadcastReceiverController.Listener, ProvisioningController.Listener,
        AssetController.Callback, SyncPlayListener,
        SlideCacheManager.CacheListener,
        FileStorage.Listener, ScheduleController.Listener,
        DeviceConfigSync.PollingListener, BatteryController.Listener, AudioOutputManager.OutputListener {
    /**
     * Count of the retries that fetchDeviceRetry allows for incoming errors while registering the
     * device.
     */
    private final int maxRetries = 15;

    /**
     * Loaded from settings in create and changed by setStandaloneMode; while true,
     * updateViewState, bindDevice and refreshSlideshow show the standalone content instead of the
     * pairing or player views.
     */
    private boolean standaloneMode;
    /**
     * Set at the very start of start and cleared at the very start of stop; bindDevice,
     * pushAppliedConfig and most listener callbacks return at once while it is false.
     */
    private boolean started;
    /**
     * showPlayerView raises it while content is pending, and the same instance goes to
     * DeviceConfigSync inside every PollingData, so the polling side can change it as well.
     */
    public final ObservableBoolean loading = new ObservableBoolean();
    public final ObservableBoolean showError = new ObservableBoolean();
    /**
     * Set true whenever showPlayerData has content or an assignment to show and false on the
     * pairing and default screens; updateScreenShare reads it to choose between starting playback
     * and showing the share link.
     */
    public final ObservableBoolean playerVisible = new ObservableBoolean();
    /**
     * Only checkOfflineIndicator sets it, after the one-minute timer; scheduleOfflineCheck clears
     * it when the indicator is off or the network is up.
     */
    public final ObservableBoolean showOffline = new ObservableBoolean(false);

    public final ObservableField<String> pairingCode = new ObservableField<>();
    public final ObservableField<String> autoPairingUrl = new ObservableField<>();
    public final ObservableField<String> updateMessage = new ObservableField<>();
    public final ObservableField<ErrorObject> errorObject = new ObservableField<>();
    /**
     * The same instance is passed to CecSyncController and ScheduleController in the constructor,
     * so both see one shared volume value.
     */
    public final ObservableFloat volume = new ObservableFloat(0f);
    /**
     * Turns true after the first successful rotation query; from then on
     * applyRotationFromServerAsync returns early for the life of this view model.
     */
    private boolean rotationApplied = false;


    /**
     * Read from AddressUtils in start and afterwards changed only by onNetworkChanged, which
     * ignores a report equal to the current value.
     */
    private boolean networkConnected;
    /**
     * Kept in fields, apart from track, so each can be cancelled on its own; a new subscription or
     * stop disposes the previous one before anything replaces it.
     */
    private Disposable deviceDisposable, autoPairDisposable, offlineCheckDisposable, preloadDisposable;
    private AppConfig appConfig;
    private DeviceRequest deviceRequest;
    private Device device;
    /**
     * Reset by restartSession and onCleared, so a restarted or cleared session begins with a fresh
     * gate.
     */
    public final UpdateState heartbeatGate = new UpdateState();
    /**
     * Stays at this default unless setLaunchReason passes a non-null value; saveSessionState hands
     * it to analytics on each start.
     */
    private String launchReason = LaunchReason.USER_OR_SYSTEM.getValue();
    /**
     * Field initializers run before the constructor body, so this random id already exists when
     * the constructor passes it to DeviceConfigSync; it also keys sync play, PlaybackTracker and
     * the BatteryController-independent cache tracking for this instance.
     */
    public final String sessionId = UUID.randomUUID().toString();
    private final AutoUpdateRepository localStore;
    private final AppSettings uuidProvider;
    private final RequestProxy api;
    private final PlayerRepository updater;
    private final AppPreferences settings2;
    private final FileStorage registrar;
    private final StatusProvider esperService;
    private final HealthReporter analytics;
    private final DeviceControl rotationController;
    private final HdmiDisplayController mdmController;
    private final PlayerController playerController;
    private final BroadcastReceiverController broadcastReceiver;
    private final BatteryController batteryReceiver;
    private final DeviceConfigSync playerService;
    public final Repository screenShareProvider;
    private final ProvisioningController provisioning;
    public final SensorPort externalSync;
    public final CecHub cecHub;
    public final DeviceMetrics syncPlayClient;
    private final SyncPlayManager syncPlayManager;
    public final AudioOutputManager powerMonitor;
    private final BluetoothScanner kioskController;
    /**
     * Read once from boolean resources in the constructor; they choose build-specific paths such
     * as provisioning and Bluetooth config on standalone tablets, the screen-share link on kiosks
     * and the error type in showDefaultError.
     */
    private final boolean standaloneTablet;
    private final boolean hasHdmi;
    private final boolean isSignage;
    private final boolean isKiosk;
    private final CecSyncController mediaController;
    private final ScheduleController slideController;
    private final SlideCacheManager downloadTracker;
    public final PlaybackTracker cacheManager;
    public final BackgroundMusicController reportingService;
    public final ObservableBoolean ready;

    /**
     * Stores the injected collaborators and builds the rest; one HdmiDisplayController is shared
     * by PlayerController, DeviceConfigSync, CecSyncController and ScheduleController, so display
     * state set through one is the state the others use.
     */
    public MainViewModel(Context context,
                         SchedulerProvider schedulerProvider,
                         AutoUpdateRepository localStore,
                         AppSettings uuidProvider,
                         RequestProxy api,
                         PlayerRepository updater,
                         AppPreferences settings,
                         FileStorage registrar,
                         StatusProvider esperService,
                         Logger logger,
                         Repository screenShareProvider,
                         KioskEventBridge outputMonitor,
                         HealthReporter analytics,
                         DeviceControl rotationController) {
        super(context, schedulerProvider);
        AppLog.debug(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "init");
        this.localStore = localStore;
        this.uuidProvider = uuidProvider;
        this.api = api;
        this.updater = updater;
        this.settings2 = settings;
        this.registrar = registrar;
        this.esperService = esperService;
        this.analytics = analytics;
        this.rotationController = rotationController;
        this.mdmController = new HdmiDisplayController(context);
        this.playerController = new PlayerController(context, analytics, schedulerProvider, mdmController);
        this.broadcastReceiver = new BroadcastReceiverController(schedulerProvider, this);
        this.batteryReceiver = new BatteryController(schedulerProvider, this);
        this.playerService = new DeviceConfigSync(sessionId, logger, api, localStore, schedulerProvider, mdmController, screenShareProvider, settings, this);
        this.screenShareProvider = screenShareProvider;
        this.provisioning = new ProvisioningController(context, schedulerProvider, settings, localStore, api, this);
        this.externalSync = new SensorPort(outputMonitor, this);
        this.cecHub = new CecHub(context);
        this.syncPlayClient = new DeviceMetrics(this);
        this.syncPlayManager = new SyncPlayManager();
        this.powerMonitor = new AudioOutputManager(context);
        // The batch sender gets this::currentDevice rather than a Device, so it reads whatever
        // device is bound at the moment it sends, not the null device present at construction.
        this.kioskController = new BluetoothScanner(schedulerProvider, new DeviceConnector(schedulerProvider), new BluetoothBatchSender(schedulerProvider, this::currentDevice, new BluetoothUploader(), new BluetoothPayloadBuilder(), new BluetoothFileCache()), new AdapterControl(App.getInstance()), powerMonitor);

        this.standaloneTablet = context.getResources().getBoolean(BoolResources.standaloneTablet);
        this.hasHdmi = context.getResources().getBoolean(BoolResources.hasHdmi);
        this.isSignage = context.getResources().getBoolean(BoolResources.isSignage);
        this.isKiosk = context.getResources().getBoolean(BoolResources.isKiosk);
        // CecSyncController and ScheduleController need standaloneTablet, so the resource flags
        // must be read just above before they are built.
        this.mediaController = new CecSyncController(mdmController, cecHub, volume, standaloneTablet, rotationController);
        this.slideController = new ScheduleController(schedulerProvider, mdmController, cecHub, volume, standaloneTablet, this, rotationController);
        // Both come from the App singleton rather than being created here, so stop only removes
        // this listener and untracks this sessionId instead of shutting them down.
        this.downloadTracker = App.getInstance().settingsRepository;
        this.cacheManager = App.getInstance().eventBus;
        this.reportingService = new BackgroundMusicController(context, localStore);
        // Starts from the device readiness at construction time.
        this.ready = new ObservableBoolean(DeviceUtils.isDeviceReady());
    }

    /** Whether the stored request carries an id, a pairing code and an auto-pairing url. */
    private boolean hasValidPairing() {
        return deviceRequest != null
                && !TextUtils.isEmpty(deviceRequest._id)
                && !TextUtils.isEmpty(deviceRequest.pairingCode)
                && !TextUtils.isEmpty(deviceRequest.autoPairingUrl);
    }

    /**
     * With a complete stored request that may be shown, refreshes the remote config and restarts
     * polling; otherwise tries auto-pairing or registers the device.
     */
    private void resolvePairing() {
        // Example: on a standalone tablet whose stored request is complete but not marked paired,
        // and with no paired device bound, canShowPlayer is false, so control goes to tryAutoPair
        // even though a request exists.
        if (hasValidPairing() && canShowPlayer()) {
            fetchRemoteConfig();
            fetchConfig();
            pushAppliedConfig();
        } else {
            tryAutoPair();
        }
    }

    /** An HTTP 403 with data, or a not-yet-valid certificate anywhere in the cause chain. */
    private boolean isAuthFailure(Throwable throwable) {
        // The 403 check needs all three conditions; a 403-with-data whose error body carries
        // another code is not an auth failure by this branch and falls through to the cause walk
        // below.
        if (throwable instanceof RetrofitException) {
            RetrofitException re = (RetrofitException) throwable;
            if (re.getKind() == RetrofitException.Kind.HTTP_403_WITH_DATA
                    && re.getErrorBody() != null
                    && re.getErrorBody().error == 403) {
                return true;
            }
        }
        Throwable cause = throwable;
        // The walk starts with the throwable itself, so a CertificateNotYetValidException passed
        // in directly counts, and it stops at the first null cause.
        do {
            if (cause instanceof CertificateNotYetValidException) return true;
            cause = cause.getCause();
        } while (cause != null);
        return false;
    }

    private void subscribeDevice() {
        // Disposing the old subscription first keeps a second start from leaving two subscriptions
        // that would bind each stored device twice.
        if (deviceDisposable != null) {
            deviceDisposable.dispose();
        }
        // bindDevice updates the view and observable fields, so emissions are moved to the main
        // scheduler before binding.
        deviceDisposable = localStore.observeDevice()
                .observeOn(schedulers.main())
                .subscribe(device -> {
                    bindDeviceSafely((Device) device);
                }, err -> {
                    // An error ends this subscription and is only logged, so no further devices
                    // are bound until subscribeDevice runs again on the next start.
                    logDeadSubscription((Throwable) err);
                });
    }


    private void applyRotationResult(String rotation, CommandResult result) {
        // A null result counts as a failed command; the force-landscape flag follows the outcome
        // and the toast shows in both cases.
        boolean ok = result != null && result.ok;
        AppLog.log(Tag.DISP, LogEvent.DISP_STATE, ok ? Level.NOTICE : Level.WARN,
                "ev", "rotation", "via", "ema", "to", normalizeRotation(rotation), "ok", ok ? "1" : "0");
        RotationUtils.setForceLandscape(ok);
        notifyRotationChanged(rotation);
    }

    private void restartSession() {
        // Polling and any auto-pair retry stop before startOrResume, so the resolve path starts
        // them afresh instead of running beside the old ones; the slideshow, heartbeat gate and
        // background playlist are refreshed afterwards.
        stopPolling();
        startOrResume();
        refreshSlideshow();
        heartbeatGate.reset();
        reportingService.refreshPlaylist();
    }

    private void onRotationError(String rotation, Throwable err) {
        AppLog.log(Tag.DISP, LogEvent.DISP_STATE, Level.WARN,
                "ev", "rotation", "via", "ema", "ok", "0", "cause", MdmCommandHandler.errorCode(err));
        RotationUtils.setForceLandscape(false);
        notifyRotationChanged(rotation);
    }

    private void applyPairedDevice(DeviceRest deviceRest) {
        // The field is assigned before the config calls because fetchRemoteConfig and
        // pushAppliedConfig both read deviceRequest.UUID.
        DeviceRequest request = this.deviceRequest = deviceRest.convertToDeviceRequest();
        localStore.saveRequest(request);
        fetchRemoteConfig();
        fetchConfig();
        pushAppliedConfig();

        // Paired and assigned ends with the loading view and the player visible; paired but
        // unassigned keeps the player hidden behind loading; unpaired shows the pairing code.
        if (deviceRest.isPaired()) {
            showPlayerView();
            if (deviceRest.isAssigned()) playerVisible.set(true);
        } else {
            showPairingScreen();
        }
    }

    private void showErrorMessage(Throwable throwable) {
        // doOnError sits before retryWhen in autoPair, so this runs on every failed attempt;
        // no-device errors are skipped because they end auto-pair and hand over to registration
        // instead.
        if (!isNoDeviceError(throwable)) {
            showError(ErrorObject.createTextType(context.getString(StringResources.autoPairFailed)));
        }
    }

    private Publisher retryOrDelay(Throwable err) {
        // Example: a timeout yields a 4-second timer, after which retryWhen resubscribes and the
        // auto-pair request is sent again, with no cap on attempts; a no-device error ends the
        // stream with that error.
        if (isNoDeviceError(err)) {
            return Flowable.error(err);
        }
        return Flowable.timer(4L, TimeUnit.SECONDS);
    }

    private void refreshPairingView() {
        loading.set(false);
        playerVisible.set(false);
        // With a complete request the pairing code is shown again; otherwise pairing is resolved
        // from scratch, which may auto-pair or register.
        if (hasValidPairing()) {
            showPairingScreen();
        } else {
            resolvePairing();
        }
        MainView view = getOwner();
        if (view != null) view.showDefault();
    }

    private Publisher wrapWithErrorHandling(Flowable errors) {
        // Each error the auto-pair stream emits is mapped through retryOrDelay, so the request
        // either fails for good or waits 4 seconds and is sent again.
        return errors.flatMap(err -> retryOrDelay((Throwable) err));
    }

    private void showPlayerView() {
        // Shows loading with the player hidden; showPlayerData later decides what, if anything,
        // becomes visible.
        loading.set(true);
        playerVisible.set(false);
    }

    private void onDeviceFetched(String wantedCpuid, DeviceRest deviceRest) {
        clearError();
        // A missing response or one without an id sends the device to registration rather than
        // adopting an empty record.
        if (deviceRest == null || TextUtils.isEmpty(deviceRest._id)) {
            fetchDevice();
            return;
        }

        // The reply is only used when its cpuid matches, ignoring case, the identity that autoPair
        // sent; a mismatch also falls back to registration.
        if (wantedCpuid.equalsIgnoreCase(deviceRest.cpuid)) {
            applyPairedDevice(deviceRest);
        } else {
            fetchDevice();
        }
    }

    private void showPairingScreen() {
        // deviceRequest must be non-null here; callers reach this after hasValidPairing or after
        // applyPairedDevice has stored a request. The auto-pairing url is set only when the
        // resource flag allows it, so otherwise the field keeps its earlier value.
        showError.set(true);
        pairingCode.set(deviceRequest.pairingCode);
        if (context.getResources().getBoolean(BoolResources.showAutoPairingUrl)) {
            autoPairingUrl.set(deviceRequest.autoPairingUrl);
        }
        playerVisible.set(false);
        loading.set(false);
        updateScreenShare();
    }

    private void onDeviceFetchError(Throwable throwable) {
        clearError();
        // retryOrDelay only lets no-device errors end the auto-pair stream, so this normally leads
        // to registration; any other error that arrives here only clears the shown message.
        if (isNoDeviceError(throwable)) {
            fetchDevice();
        }
    }

    private void applyDeviceConfig(DeviceConfig deviceConfig) {
        // A null config leaves appConfig and all stored settings unchanged.
        if (deviceConfig == null) return;

        // appConfig is replaced before checkMinVersion and the view call below, both of which read
        // it.
        this.appConfig = deviceConfig.convertToAppConfig();

        // Only positive values overwrite the stored settings; zero or negative durations and
        // timeouts keep whatever was saved before.
        if (deviceConfig.getSlideDuration() > 0)
            settings2.setSlideDuration(deviceConfig.getSlideDuration());
        if (deviceConfig.getApiTimeout() > 0)
            settings2.setApiTimeout(deviceConfig.getApiTimeout());

        playerService.saveConfig(deviceConfig);

        checkMinVersion();
        MainView view = getOwner();
        if (view != null) {
            view.applyConfig(appConfig);
        }
    }

    /**
     * Sink for success values whose content is not needed by the caller.
     */
    private static void ignoreBoolean(Boolean b) {

    }

    /**
     * The toast shows the rotation text as given, not the normalized form used in the logs.
     */
    private void notifyRotationChanged(String rotation) {
        MainView view = getOwner();
        if (view != null) {
            view.showToast(rotation);
        }
    }

    private void onStartRefresh(Disposable disposable) {
        notifyUiRefresh();
    }

    private void updateSlideshow() {
        // Binds the schedule only when a device exists, no evaluation is active and the controller
        // reports itself armed for that device; otherwise the schedule state is left alone.
        if (device != null && !slideController.isEvalActive() && slideController.isArmed(device)) {
            slideController.bind(device, appConfig);
            reportingService.bindData(device, true);
        }
    }

    private void copyText(String text) {
        ToastUtils.showCenteredToast(context, text);
    }

    private void fetchDevice() {
        // defer builds a new request on every resubscription, so each retry calls fetchDeviceInfo
        // again, including a fresh deviceIdentity call.
        track(Single.defer(this::fetchDeviceInfo)
                .retryWhen(errors -> fetchDeviceRetry((Flowable) errors))
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(deviceRest -> {
                    onDeviceRegistered((DeviceRest) deviceRest);
                }, throwable -> {
                    handleErrors((Throwable) throwable);
                }));
    }

    private void setRotation(String rotation) {
        // The controller is read into a local before the null and capability check.
        DeviceControl rotator = this.rotationController;
        if (rotator != null && rotator.isHdmiCecSupported()) {
            // The rotation command runs on io and its result returns on main, where
            // applyRotationResult or onRotationError sets the force-landscape flag and shows the
            // toast.
            track(rotationController.setScreenRotation(rotation)
                    .subscribeOn(schedulers.io())
                    .observeOn(schedulers.main())
                    .subscribe(result -> {
                        applyRotationResult(rotation, (CommandResult) result);
                    }, throwable -> {
                        onRotationError(rotation, (Throwable) throwable);
                    }));
            return;
        }
        // Without a controller that reports CEC support, force-landscape is cleared and the toast
        // still shows the requested rotation.
        RotationUtils.setForceLandscape(false);
        notifyRotationChanged(rotation);
    }

    private void showUpdateMessage(Throwable throwable) {
        // Only an AppVersionLatestEx changes the message; any other update failure leaves
        // updateMessage as it was.
        if (throwable instanceof AppVersionLatestEx) {
            updateMessage.set(context.getResources().getString(StringResources.appVersionLatest,
                    ((AppVersionLatestEx) throwable).latestVersion));
        }
    }

    private void checkOfflineIndicator(Long ignore) {
        // Both the setting and live connectivity are read again when the timer fires, since either
        // may have changed during the minute.
        if (settings2.isOfflineIndicator() && !AddressUtils.isOnline()) {
            showOffline.set(true);
        }
    }

    /**
     * Used only for log values. Example: " Portrait " trims and lowercases to "portrait"; null and
     * any text outside the listed cases become "unknown".
     */
    static String normalizeRotation(String rotation) {
        if (rotation == null) return "unknown";
        switch (rotation.trim().toLowerCase()) {
            case "landscape":
            case "portrait":
            case "reverse_landscape":
            case "reverse_portrait":
            case "rotate_90":
            case "rotate_180":
            case "rotate_270":
                return rotation.trim().toLowerCase();
            default:
                return "unknown";
        }
    }

    private void updateViewState() {
        // Standalone wins over paired, and paired over a pending pairing; when none holds, the
        // current view state is left untouched.
        if (standaloneMode) {
            showStandalone();
        } else if (isPaired()) {
            showPlayerView();
            refreshDisplay(false);
            updateScreenShare();
        } else if (hasValidPairing()) {
            showPairingScreen();
        }
    }

    private void onOutputRefresh(Disposable disposable) {
        notifyUiRefresh();
    }

    private void pushAppliedConfig() {
        // Polling never starts before start. The call reads deviceRequest.UUID, so a stored
        // request must exist by this point.
        if (!started) return;
        final int pollMs = getPollIntervalMs();
        final int timeoutMs = getApiTimeoutMs();
        final boolean ws = isWorkingSet();
        final int hbMs = getHeartbeatMs();
        AppLog.log(Tag.CFG, LogEvent.CFG_APPLY, "src", "app_working",
                "ws", ws ? "1" : "0", "pollMs", pollMs, "hbMs", hbMs);
        // The loading flag is passed in so the polling side can change what the screen shows.
        playerService.startWorking(new DeviceConfigSync.PollingData(
                deviceRequest.UUID, ws, pollMs, timeoutMs, hbMs, loading));
    }

    private void bindDevice(Device newDevice) {
        // Emissions that arrive before start or carry no device are dropped without changing the
        // bound device.
        if (!started || newDevice == null) return;

        // The previous device is kept for the orientation and change comparisons further down.
        final Device old = this.device;
        // The field is replaced first because most helpers below read this.device rather than the
        // parameter.
        this.device = newDevice;
        downloadTracker.updateStorage(newDevice);
        playerController.applyDevice(this.device);

        updateSyncPlay();
        // The async query runs at most until a rotation reply succeeds; the synchronous step then
        // sends a command only when the server orientation differs from the stored one.
        applyRotationFromServerAsync();
        applyRotationFromServer();
        applyOrientation(old);
        syncOfflineIndicator();
        syncDownloadingStatus();
        // Any earlier preload is cancelled inside, so each bind leaves at most one preload
        // running.
        loadPreloadPlaylist();
        cacheManager.track(sessionId, this.device);
        syncPlayClient.onDeviceChanged(this.device);
        cecHub.setConnections(this.device.externalComData);
        externalSync.applyDevice(this.device);
        mediaController.onDeviceChanged(this.device);

        slideController.bind(this.device, appConfig);
        reportingService.bindData(this.device, true);
        // On standalone non-kiosk builds, provisioning uses the stored UUID, or deviceIdentity
        // when that is empty; the Bluetooth config is applied only from API level 26 up.
        if (standaloneTablet && !isKiosk) {
            logDeviceAnalytics();
            String uuid = deviceRequest.UUID;
            String provisionId = TextUtils.isEmpty(uuid) ? deviceIdentity() : uuid;
            provisioning.provision(provisionId, isPaired());
            if (Build.VERSION.SDK_INT >= 26) {
                kioskController.applyDeviceConfig(this.device);
            }
        }
        this.settings2.setShowOosToast(true);
        // Runs after the device is set because applyAutoUpdate reads this.device.
        applyAutoUpdate();

        notifyDeviceBound();

        // The final view choice comes last, after every helper has seen the new device; the old
        // device is passed so onDeviceChanged can diff it against the new one.
        if (standaloneMode) {
            showStandalone();
        } else {
            onDeviceChanged(old);
        }
    }

    private String getSettingValue() {
        // Reads the encrypted value from settings and returns it decrypted; loadMasterPassword
        // calls this on io.
        return CipherUtil.decrypt(settings2.getMasterPassword());
    }

    private void logDeviceAnalytics() {
        // Without both a request and a device there is nothing to write, so the analytics files
        // are left as they were.
        if (deviceRequest == null || device == null) return;

        int configType = settings2.getServerConfigType();
        StorageUtil.writeAnalytics(context, deviceRequest, device, configType);
        StorageUtil.writePlatform(context, deviceRequest, device);
        StorageUtil.writeSync(context, device.isPaired());
    }


    private void bindDeviceSafely(Device device) {
        // An exception thrown from the onNext consumer would be routed to onError and end the
        // device subscription, so it is caught and logged to keep later devices binding.
        try {
            bindDevice(device);
        } catch (Exception ex) {
            AppLog.info(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "bind_threw", "cause", ex.getClass().getSimpleName());
        }
    }

    private void onRefreshSlideshow(Disposable disposable) {
        notifyUiRefresh();
    }

    private static void replyOk(CommandCallback callback, Throwable e) {
        // The throwable is ignored; the callback always receives the OK response.
        callback.onData(CommandExecution.RESPONSE_OK);
    }

    private void loadPreloadPlaylist() {
        // Cancelled before the null checks, so binding a device without a preload playlist still
        // stops a preload started for the previous device.
        cancelPreload();
        if (device == null || device.preloadPlaylist == null) return;

        // The loader's Boolean result is discarded, and a failure is only printed.
        preloadDisposable = new PlaylistSlideLoader(device.preloadPlaylist).load()
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(ok -> ignoreBoolean((Boolean) ok), err -> ((Throwable) err).printStackTrace());
    }

    private void showDeviceName(String deviceName) {
        MainView view = getOwner();
        if (view != null) view.showError(deviceName);
    }

    private void tryAutoPair() {
        // An empty code goes straight to registration through fetchDevice.
        String autoPairCode = AutoPairHelper.getPairingCode();
        if (!TextUtils.isEmpty(autoPairCode)) {
            // This exact code, compared ignoring case, also goes to registration instead of an
            // auto-pair request.
            if (autoPairCode.equalsIgnoreCase("111111")) {
                fetchDevice();
            } else {
                autoPair(autoPairCode);
            }
        } else {
            fetchDevice();
        }
    }

    private void onSchedulerReady(Disposable disposable) {
        notifyUiRefresh();
    }

    private void refreshDisplay(boolean reset) {
        showPlayerData(reset, null);
    }

    /** On kiosk builds, shows the signed screen-share link while no content is playing. */
    private void updateScreenShare() {
        // Non-kiosk builds never change the view here.
        if (isKiosk) {
            MainView view = getOwner();
            if (view != null) {
                if (playerVisible.get()) {
                    view.startPlayback();
                } else {
                    ScreenShareConfig config = screenShareProvider.getConfig();
                    // The link is the configured base url, or the default base when no config
                    // exists, followed by the UUID; if signing returns empty text, the unsigned
                    // link is shown.
                    String url = (config != null ? config.baseUrl : "https://screenshare.example/?room_id=")
                            + deviceRequest.UUID;
                    String signed = SignatureUtil.signUrl(url, deviceRequest.UUID);
                    view.showOverlayText(!TextUtils.isEmpty(signed) ? signed : url);
                }
            }
        }
    }

    private void applyServerChange() {
        // When a process restart is possible the app relaunches with the server-change reason;
        // otherwise the session is restarted in place.
        if (RestartUtils.canRestart(context)) {
            DeviceUtils.restartWithReason(context, LaunchReason.SERVER_CHANGE.getValue());
        } else {
            restartSession();
        }
    }

    private void onPauseRefresh(Disposable disposable) {
        notifyUiRefresh();
    }

    private void showPlayerData(boolean reset, PlayerData playerData) {
        // Nothing is shown without a bound device.
        if (device == null) return;

        MainView view = getOwner();
        // An expired account marks the player visible and finishes the activity without looking
        // for content.
        if (device.isAccountExpired()) {
            playerVisible.set(true);
            if (view != null) view.finishActivity();
            return;
        }

        // Content source order: the data passed in, then SensorPort, then DeviceMetrics; the first
        // non-null one is shown.
        PlayerData data = playerData;
        if (data == null) {
            data = externalSync.getPlayerData();
        }
        if (data == null) {
            data = syncPlayClient.getPlayerData();
        }
        if (data != null) {
            playerVisible.set(true);
            if (view != null) view.showPlayerData(reset, data, buildPowerBy());
        } else {
            // Without external data, an assignment decides: its player data plays, or with none
            // the default view shows; an unassigned device hides the player.
            if (device.isAssignment()) {
                playerVisible.set(true);
                PlayerData pl = device.getPlayerData();
                if (pl != null) {
                    // Power code 0 plays the content; any other code shows the save-power screen,
                    // with the flag true only when the code is 1.
                    int mode = slideController.currentPowerCode();
                    if (mode == 0) {
                        if (view != null) view.showPlayerData(reset, pl, buildPowerBy());
                    } else {
                        if (view != null) view.showSavePower(device.deviceName, mode == 1, slideController.getWindowText());
                    }
                } else {
                    if (view != null) view.showDefault();
                }
            } else {
                playerVisible.set(false);
                if (view != null) view.showDefault();
            }
        }
    }

    private void updateSyncPlay() {
        // Registered again on every bind, and sync is started or stopped under this sessionId
        // according to the device's syncPlay flag.
        syncPlayManager.register(this);
        if (device != null && device.syncPlay) {
            syncPlayManager.startSync(sessionId, settings2.getSyncPlayTime());
        } else {
            syncPlayManager.stopSync(sessionId);
        }
    }

    private Boolean setDeviceNameValue(String name) {
        // Encrypts the given text with CipherUtil, stores it as the master password and returns
        // TRUE so the Single has a value.
        String enc = CipherUtil.encrypt(name);
        settings2.setMasterPassword(enc);
        return Boolean.TRUE;
    }

    private void showError(ErrorObject errorObject1) {
        // The flag is raised and the object set together, so the error area has content when it
        // appears.
        showError.set(true);
        errorObject.set(errorObject1);
    }

    private void onResumeRefresh(Disposable disposable) {
        notifyUiRefresh();
    }

    private boolean isNoDeviceError(Throwable err) {
        // True only for a RetrofitException whose direct cause is a NoSuchElementException; a
        // deeper NoSuchElementException in the chain does not count.
        return err instanceof RetrofitException && err.getCause() != null && err.getCause() instanceof NoSuchElementException;
    }

    private void showDefaultError() {
        // A paired device or standalone mode keeps its current screen, so no error is shown then.
        if (standaloneMode || isPaired()) return;

        // HDMI builds that are not signage get the image error, kiosks the network type, and all
        // others the no-network text.
        if (hasHdmi && !isSignage) {
            showError(ErrorObject.createImageType(DimenResources.imageRes, DimenResources.imageMessage));
        } else if (isKiosk) {
            showError(ErrorObject.createNetworkType());
        } else {
            showError(ErrorObject.createTextType(context.getString(StringResources.noNetwork)));
        }
    }

    private static void ignoreRestLoaded(DeviceRest d) {

    }

    private void onRestoreVolume(Boolean ok) {
        MainView view = getOwner();
        if (view != null) view.showLoading();
    }

    private void notifyUiRefresh() {
        BaseView view = getOwner();
        if (view != null) view.showProgress();
    }

    private void startOrResume() {
        // Offline shows the error and leaves pairing for onNetworkChanged to resume once the
        // network returns.
        if (!networkConnected) {
            showDefaultError();
        } else {
            resolvePairing();
        }
    }

    private DeviceConfig readStoredConfig(Throwable ignore) {
        DeviceConfig config = localStore.getConfig();
        // A stored config with a non-empty id wins; otherwise the bundled conf.json is read
        // through ConfigFiles.
        if (!TextUtils.isEmpty(config.getId())) {
            return config;
        }
        return ConfigFiles.readDeviceConfig(context, "conf.json");
    }

    private void showStandalone() {
        errorObject.set(null);
        // Loading follows the paired state, while the standalone content is always shown.
        loading.set(isPaired());
        playerVisible.set(true);
        MainView view = getOwner();
        if (view != null) view.showPlayerData(false, new DisplayStandaloneData(), null);
    }

    private static void logRotationError(Throwable e) {
        AppLog.log(Tag.DISP, LogEvent.DISP_STATE, Level.WARN,
                "ev", "rotation", "via", "ema", "ok", "0", "cause", MdmCommandHandler.errorCode(e));
    }

    private boolean canShowPlayer() {
        // Non-standalone-tablet builds return true before deviceRequest is read; on tablets either
        // the stored request or the bound device must be paired.
        return !standaloneTablet || deviceRequest.isPaired() || isPaired();
    }

    private DeviceConfig extractConfig(List list) {
        // Only the first element is used and saved locally; an empty list or a null first element
        // throws, which fetchConfig's onErrorReturn turns into the stored-config fallback.
        if (!list.isEmpty() && list.get(0) != null) {
            DeviceConfig deviceConfig = (DeviceConfig) list.get(0);
            localStore.saveConfig(deviceConfig);
            return deviceConfig;
        }
        throw new NullPointerException("device config is null");
    }

    /** While the indicator is on and the network is down, shows it after a minute. */
    private void scheduleOfflineCheck(boolean enabled) {
        boolean needOffline = enabled && !networkConnected;
        // Any timer from an earlier call is disposed first, so only the newest request can raise
        // the indicator.
        if (offlineCheckDisposable != null) offlineCheckDisposable.dispose();
        if (needOffline) {
            offlineCheckDisposable = Single.timer(1L, TimeUnit.MINUTES)
                    .observeOn(schedulers.main())
                    .subscribe(elapsed -> checkOfflineIndicator((Long) elapsed));
        } else {
            showOffline.set(false);
        }
    }

    /**
     * Supplier for BluetoothBatchSender, read at send time.
     */
    private Device currentDevice() {
        return device;
    }

    private void saveSessionState() {
        // The UUID comes from currentUuid, so before registration it may fall back to
        // deviceIdentity.
        analytics.setUserContext(currentUuid());
        analytics.setLaunchReason(launchReason);
        playerController.saveSession();
    }

    private void applyOrientation(Device old) {
        // Polling restarts only when an old device exists, the interval changed between the two,
        // and a complete request holds the UUID pushAppliedConfig reads.
        if (old != null && old.isIntervalChange(device) && hasValidPairing()) {
            pushAppliedConfig();
        }
    }

    private static void logDeadSubscription(Throwable err) {
        AppLog.info(Tag.ASSIGN, LogEvent.SUB_DEAD, "sub", "device", "cause", err.getClass().getSimpleName());
    }

    private void stopPolling() {
        // Stops any auto-pair request or retry as well as DeviceConfigSync polling.
        disposeIfActive(autoPairDisposable);
        playerService.stopWorking();
    }

    private void applyAutoUpdate() {
        boolean off = device.isDisableAutoUpdate();
        // The stored auto-update setting and the worker change only when the device's flag
        // disagrees with what is stored.
        if (localStore.getAutoUpdate().isOff() != off) {
            AutoUpdate autoUpdate = off ? AutoUpdate.autoUpdateOff() : AutoUpdate.autoUpdateDefault();
            localStore.saveAutoUpdate(autoUpdate);
            UpdateAppWorker.applyUpdate(context, autoUpdate);
        }
    }

    private static void replyError(CommandCallback callback, Throwable e) {
        callback.onData(CommandExecution.RESPONSE_ERROR);
    }

    private void cancelPreload() {
        // Nulled after dispose so a later cancel is a no-op.
        if (preloadDisposable != null) {
            preloadDisposable.dispose();
            preloadDisposable = null;
        }
    }

    private void unregisterSync() {
        syncPlayManager.unregister(this);
        syncPlayManager.stopSync(sessionId);
    }

    private void syncDownloadingStatus() {
        Boolean disabled = device.downloadingStatusDisabled();
        // A null flag leaves things as they are. The setting flips only when disabled equals the
        // stored show value, meaning they disagree: disabled true with showDownloading true
        // becomes false and the view goes to setOnline(false).
        if (disabled != null && disabled == settings2.isShowDownloading()) {
            settings2.setShowDownloading(!disabled);
            MainView view = getOwner();
            if (view != null) view.setOnline(!disabled);
        }
    }

    private void onBedReady(Disposable d) {
        notifyUiRefresh();
    }

    private void syncOfflineIndicator() {
        Boolean status = device.offlineIndicator();
        // A null flag leaves the setting alone; otherwise the setting, timer and full-screen mode
        // change only when the server value differs from the stored one.
        if (status != null && status != settings2.isOfflineIndicator()) {
            settings2.setOfflineIndicator(status);
            scheduleOfflineCheck(status);
            MainView view = getOwner();
            if (view != null) view.setFullScreenMode(status);
        }
    }

    private void refreshApp() {
        // When a process restart is possible the app relaunches with the refresh reason; otherwise
        // the session restarts in place.
        if (RestartUtils.canRestart(context)) {
            DeviceUtils.restartWithReason(context, LaunchReason.REFRESH_APP.getValue());
        } else {
            restartSession();
        }
    }

    private void reportPlatform() {
        // The exit type name is lowercased before it is sent as the device state.
        String state = App.getInstance().sessionManager.currentUserExitType().name().toLowerCase();
        analytics.reportDeviceUpdated(state);
        playerController.notifyPlatform();
    }

    private void applyRotationFromServer() {
        // An empty server orientation, or one matching the stored value ignoring case, sends no
        // command.
        if (TextUtils.isEmpty(device.orientation)) return;
        if (localStore.getOrientation().equalsIgnoreCase(device.orientation)) return;

        // The new orientation is stored before the command, so later binds compare against it
        // whatever the command's outcome.
        localStore.setOrientation(device.orientation);
        setRotation(device.orientation);
    }

    private void applyRotationFromServerAsync() {
        // Once a query reply has succeeded this does nothing; a declined reply leaves the flag
        // false so the next bind queries again.
        if (rotationApplied) return;
        DeviceControl rotator = this.rotationController;
        if (rotator == null || !rotator.isHdmiCecSupported()
                || device == null || TextUtils.isEmpty(device.orientation)) {
            return;
        }

        // The wanted rotation is captured now so a later device change does not alter what the
        // reply is compared with.
        final String wanted = device.orientation;
        track(rotationController.getScreenRotation()
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(result -> onRotationReply(wanted, (CommandResult) result),
                        err -> logRotationError((Throwable) err)));
    }

    private SingleSource fetchDeviceInfo() {
        // Each call passes deviceIdentity, so the id sent depends on the persistUuid resource at
        // that moment.
        return api.registerDevice(deviceIdentity(), standaloneTablet);
    }

    private void checkMinVersion() {
        String message = null;
        // This literal is compared as the running version against the server's minimum and
        // recommended versions.
        String currentVersion = "5.19.61";
        // A compare result of -1 against the minimum selects the minimum message; the recommended
        // version is checked only when that text is not empty and the minimum check did not match.
        if (DeviceUtils.compareVersion(currentVersion, appConfig.minVersion) == -1) {
            message = appConfig.minVersionMsg;
        } else if (!appConfig.recommendedVersionMsg.isEmpty()) {
            if (DeviceUtils.compareVersion(currentVersion, appConfig.recommendedVersion) == -1) {
                message = appConfig.recommendedVersionMsg;
            }
        }
        MainView view = getOwner();
        if (message != null && view != null) {
            view.showTitle(message);
        }
    }

    private static Throwable passError(Throwable err, Integer attempt) {
        // Passes the error through unchanged; the attempt number is not used.
        return err;
    }

    private static Publisher retryDelay(Throwable err) {
        // Every error leads to the same 4-second wait before the next attempt.
        return Flowable.timer(4L, TimeUnit.SECONDS);
    }

    private static void ignoreDevice(Device d) {

    }

    /** Fails at once on a UUID collision; otherwise resubscribes after 4 seconds. */
    private Publisher handleRetry(Throwable throwable) {
        // A UUID collision ends the retries at once with that error; fetchDevice then shows the
        // collision message.
        if (throwable instanceof UuidCollisionExhaustedException) {
            return Flowable.error(throwable);
        }
        // An auth failure shows the retrying message but still retries.
        if (isAuthFailure(throwable)) {
            showError(ErrorObject.createTextType(context.getString(StringResources.authFailedRetrying)));
        }
        // Flowable.just emits one item, so the zip yields one pass-through and the stream emits a
        // single 4-second timer, after which retryWhen resubscribes.
        return Flowable.just(throwable)
                .zipWith(Flowable.range(1, maxRetries), (throwable1, retry) -> passError((Throwable) throwable1, (Integer) retry))
                .flatMap(throwable1 -> retryDelay((Throwable) throwable1));
    }


    private void fetchRemoteConfig() {
        // Fire-and-forget: the fetched record and any error are discarded here.
        track(api.fetchDeviceRest(deviceRequest.UUID, mdmController.isVolumeFixed())
                .subscribeOn(schedulers.io())
                .subscribe(d -> ignoreRestLoaded((DeviceRest) d), e -> ignoreError((Throwable) e)));
        // Esper info is fetched only when the resource flag enables it.
        if (context.getResources().getBoolean(BoolResources.esperEnabled)) {
            fetchEsperInfo();
        }
    }

    private void disposeIfActive(Disposable disposable) {
        // Disposing an already disposed subscription is skipped.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private Publisher fetchDeviceRetry(Flowable errors) {
        // Worked cap: errors 1 to 15 go through handleRetry and each waits 4 seconds before
        // another attempt; the 16th error exceeds maxRetries and becomes Flowable.error, so the
        // Single fails with it and handleErrors runs.
        return errors.zipWith(Flowable.range(1, maxRetries + 1),
                (err, attempt) -> (Integer) attempt > maxRetries ? Flowable.error((Throwable) err) : handleRetry((Throwable) err))
                .flatMap(retry -> (Publisher) retry);
    }

    private void notifyDeviceBound() {
        // The field is read into a local before the null check.
        MainView view = getOwner();
        Device device = this.device;
        if (device != null && view != null) {
            view.showDevice(device);
        }
    }

    private void onDeviceRegistered(DeviceRest deviceRest) {
        clearError();
        applyPairedDevice(deviceRest);
    }

    private void handleErrors(Throwable throwable) {
        // A UUID collision and an auth failure each get their own message; any other final error
        // is only sent to Crashlytics, with nothing shown.
        if (throwable instanceof UuidCollisionExhaustedException) {
            showError(ErrorObject.createTextType(context.getString(StringResources.uuidCollision)));
        } else if (isAuthFailure(throwable)) {
            showError(ErrorObject.createTextType(context.getString(StringResources.authFailed)));
        } else {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    private void fetchEsperInfo() {
        // Each EsperInfo emitted triggers one device lookup; the results and errors are discarded.
        track(esperService.getEsperInfo()
                .flatMapSingle(esperInfo -> fetchEsperDevice((EsperInfo) esperInfo))
                .subscribeOn(schedulers.io())
                .subscribe(deviceRes -> ignoreEsperDevice((EsperDeviceRes) deviceRes), err -> ignoreEsperError((Throwable) err)));
    }

    private void onRotationReply(String rotation, CommandResult result) {
        // A null or declined reply is logged and leaves rotationApplied false.
        if (result == null || !result.ok) {
            AppLog.log(Tag.DISP, LogEvent.DISP_STATE, Level.WARN,
                    "ev", "rotation", "via", "ema", "ok", "0", "reason", "query_declined");
            return;
        }
        rotationApplied = true;
        final String current = result.message;
        // The query's message is the current rotation; a match, ignoring case, only sets
        // force-landscape, while a mismatch sends the wanted rotation through setRotation again.
        if (rotation.equalsIgnoreCase(current)) {
            AppLog.log(Tag.DISP, LogEvent.DISP_STATE, Level.NOTICE,
                    "ev", "rotation", "via", "ema", "to", normalizeRotation(current), "reason", "already");
            RotationUtils.setForceLandscape(true);
            notifyRotationChanged(rotation);
        } else {
            AppLog.log(Tag.DISP, LogEvent.DISP_STATE, Level.NOTICE,
                    "ev", "rotation", "from", normalizeRotation(current), "to", normalizeRotation(rotation), "reason", "reassert");
            setRotation(rotation);
        }
    }

    private SingleSource saveDevice(DeviceRest deviceRest) {
        // Saves the converted device locally; refreshDevice discards the returned Device.
        return localStore.saveDevice(deviceRest.convertToDevice());
    }

    private void onDeviceChanged(Device current) {
        // && binds tighter than ||. Example: old device null and new device paired makes the whole
        // test false, so the else branch shows the player; an unpaired new device, or a paired old
        // device, enters the first branch.
        if (current != null && current.isPaired() || !device.isPaired()) {
            // An unpaired device while loading returns to the pairing view; unpaired while not
            // loading changes nothing.
            if (!device.isPaired() && loading.get()) {
                refreshPairingView();
            } else if (current != null && device.isPaired()) {
                boolean backgroundMusicOnly = current.isOnlyBackgroundMusicMirrorChange(device);
                // Player or assignment changes refresh without a reset; content, background or tag
                // differences refresh with a reset, unless the only change is the background-music
                // mirror.
                if (current.isPlayerChange(device) || current.isAssignmentChange(device)) {
                    refreshDisplay(false);
                } else if (current.isDiffAssignment(device)
                        || current.isDiffLastUpdateDate(device)
                        || current.isDiffBackground(device)
                        || current.isContentTagChange(device)) {
                    if (!backgroundMusicOnly) {
                        refreshDisplay(true);
                    }
                }
            }
        } else {
            // A device that has just become paired shows loading and then its content.
            showPlayerView();
            refreshDisplay(false);
        }
    }

    private PowerByMelriZo buildPowerBy() {
        // Returns null when the device hides the branding; otherwise the configured object, or a
        // new default one when the config has none.
        if (device == null || !device.isShowMelrizo()) return null;
        PowerByMelriZo powerBy = appConfig != null ? appConfig.powerbyMelriZo : null;
        if (powerBy == null) powerBy = new PowerByMelriZo();
        return powerBy;
    }

    private void onAutoUpdateDone(Disposable d) {
        notifyUiRefresh();
    }


    private void fetchConfig() {
        // Any failure, including the throw from extractConfig, is replaced by the stored or
        // bundled config, so applyDeviceConfig receives a config either way.
        track(api.requestDeviceStatus()
                .map(deviceConfig -> extractConfig((List) deviceConfig))
                .onErrorReturn(err -> readStoredConfig((Throwable) err))
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(deviceConfig -> applyDeviceConfig((DeviceConfig) deviceConfig)));
    }

    private void onAutoUpdateSet(AutoUpdate auto, DeviceRest d) {
        // Runs only after the server accepted the feature change; the DeviceRest is not used.
        UpdateAppWorker.applyUpdate(context, auto);
    }

    private static void ignoreRestUpdated(DeviceRest d) {

    }

    private static void ignoreError(Throwable t) {

    }

    /**
     * With persistUuid, the stored id is reused and written back, so later calls return the same
     * value. Without it, nothing is stored and each call returns whatever generateId gives at that
     * moment. An empty stored id counts as missing. Start calls it from the main and io threads at
     * once, so the calls take turns and a first start does not store one id and register another.
     */
    private synchronized String deviceIdentity() {
        boolean autoPair = context.getResources().getBoolean(BoolResources.persistUuid);
        String uuid = null;
        if (autoPair) {
            uuid = AutoPairHelper.getStoredUuid(context);
        }
        if (TextUtils.isEmpty(uuid)) {
            uuid = uuidProvider.generateId().toString();
        }
        if (autoPair) {
            AutoPairHelper.saveUuid(context, uuid);
        }
        return uuid;
    }

    private SingleSource fetchEsperDevice(EsperInfo info) {
        // Reads deviceRequest.UUID, so the Esper lookup needs a stored request.
        return api.fetchEsperDeviceByKey(deviceRequest.UUID, info);
    }

    private static void ignoreEsperDevice(EsperDeviceRes res) {

    }

    private void clearError() {
        errorObject.set(null);
    }

    private static void ignoreEsperError(Throwable err) {

    }

    private static void ignoreResolutionReported(DeviceRest r) {

    }

    private void hideLoading() {
        BaseView view = getOwner();
        if (view != null) view.dismissProgress();
    }

    private static void ignoreResolutionError(Throwable err) {

    }

    private boolean isStandaloneReady() {
        // True only while started, not standalone, offline and unpaired; admin and power callbacks
        // use it to decide whether to change the screen.
        return started && !standaloneMode && !networkConnected && !isPaired();
    }

    private boolean isPaired() {
        return device != null && device.isPaired();
    }

    @Override
    protected void onCleared() {
        // After the base class clears, the heartbeat gate is reset and the two controllers holding
        // the shared volume are disposed.
        super.onCleared();
        AppLog.debug(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "cleared");
        heartbeatGate.reset();
        mediaController.dispose();
        slideController.dispose();
    }

    public void sendExternalCommand(String fromSubnet, String toDeviceId, String fromDeviceId) {
        // Only standalone tablets with a bound device forward the command; otherwise it is
        // dropped.
        if (standaloneTablet && device != null) {
            cecHub.sendCommand(fromSubnet, toDeviceId, fromDeviceId);
        }
    }

    public void refreshSlideshow() {
        // In standalone mode the standalone content is shown again; a paired device refreshes
        // without a reset; otherwise nothing changes.
        if (standaloneMode) {
            showStandalone();
        } else if (isPaired()) {
            refreshDisplay(false);
        }
    }

    public void autoPair(String autoPairCode) {
        // The identity is computed once and captured, so onDeviceFetched checks the reply against
        // the same id that was sent.
        String uuid = deviceIdentity();
        AutoPairData data = AutoPairData.generate(uuid, autoPairCode);

        // Any earlier auto-pair stream is disposed first, so only one auto-pair loop runs.
        disposeIfActive(autoPairDisposable);
        // These scheduler calls use Schedulers and AndroidSchedulers directly rather than the
        // injected schedulers.
        track(autoPairDisposable = api.requestAutoPair(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(err -> showErrorMessage((Throwable) err))
                .retryWhen(errors -> wrapWithErrorHandling((Flowable) errors))
                .subscribe(deviceRest -> onDeviceFetched(uuid, (DeviceRest) deviceRest),
                        err -> onDeviceFetchError((Throwable) err)));
    }

    public void setLaunchReason(String reason) {
        // A null reason keeps the current value.
        if (reason != null) this.launchReason = reason;
    }

    public void probeRecovery(boolean isForeground) {
        AppLog.log(Tag.ASSIGN, LogEvent.UI_BIND, Level.DEBUG, "ev", "recover_probe",
                "fg", isForeground ? "1" : "0", "net", networkConnected ? "1" : "0",
                "paired", isPaired() ? "1" : "0");
        // The probe is logged even when not started, but nothing else runs then.
        if (!started) return;
        if (networkConnected) {
            if (hasValidPairing()) {
                final int pollMs = getPollIntervalMs();
                final int timeoutMs = getApiTimeoutMs();
                final boolean ws = isWorkingSet();
                final int hbMs = getHeartbeatMs();
                // Polling is restarted only when the intervals or mode differ from what is
                // running, as decided inside DeviceConfigSync.
                playerService.restartIfChanged(new DeviceConfigSync.PollingData(
                        deviceRequest.UUID, ws, pollMs, timeoutMs, hbMs, loading));
            }
        }
        // A foreground probe also refreshes what is shown, but only in standalone mode or with a
        // paired device.
        if (isForeground && (standaloneMode || isPaired())) {
            refreshSlideshow();
        }
    }

    public void checkForUpdate() {
        // The same literal version as checkMinVersion is passed to the updater.
        track(updater.updateApp(context, "5.19.61")
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(disposable -> onStartRefresh((Disposable) disposable))
                .doFinally(this::hideLoading)
                .subscribe(text -> copyText((String) text), e -> showUpdateMessage((Throwable) e)));
    }

    public void setStandaloneMode(boolean standalone) {
        // The view is switched before polling is touched, so the standalone screen appears at
        // once.
        this.standaloneMode = standalone;
        updateViewState();
        // Leaving standalone mode stops polling and resolves pairing again, or shows the offline
        // error.
        if (!standalone) {
            stopPolling();
            startOrResume();
        }
    }


    @Override
    public void onActivated() {
        // Shows the splash only while started.
        if (!started) return;
        MainView view = getOwner();
        if (view != null) {
            view.showSplash();
        }
    }


    @Override
    public boolean shouldHandle(CommandCallback callback) {
        if (started && device != null) {
            // Only a started view model with a bound device accepts the command; the local data is
            // cleared on io.
            track(localStore.clearData()
                    .subscribeOn(schedulers.io())
                    .observeOn(schedulers.main())
                    .doOnComplete(() -> replyOk(callback, null))
                    .delay(2L, TimeUnit.SECONDS)
                    .observeOn(schedulers.main())
                    .doOnSubscribe(disposable -> onBedReady((Disposable) disposable))
                    .doFinally(this::hideLoading)
                    .subscribe(this::refreshApp, throwable -> replyError(callback, (Throwable) throwable)));
            return true;
        }
        // Without a start or a device the command is refused with an error reply.
        callback.onData(CommandExecution.RESPONSE_ERROR);
        return false;
    }



    @Override
    public void onStateChanged(boolean enabled, CommandCallback callback) {
        // Waking hands the callback to the display controller; turning off replies here, with
        // NOT_SUPPORTED when CEC is missing; null callbacks are tolerated on the off paths.
        if (enabled) {
            mdmController.wakeDisplay("mdm", callback);
        } else if (!mdmController.isCecSupported()) {
            if (callback != null) {
                callback.onData(CommandExecution.RESPONSE_NOT_SUPPORTED);
            }
        } else {
            mdmController.turnOffDisplay("mdm");
            if (callback != null) {
                callback.onData(CommandExecution.RESPONSE_OK);
            }
        }
    }

    @Override
    public void create() {
        AppLog.debug(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "create");
        loading.set(false);
        playerVisible.set(false);
        // Loads the stored request, device and config before start, so updateViewState can show
        // the last known screen without a network call.
        deviceRequest = localStore.getRequest();
        device = localStore.getDevice();
        appConfig = localStore.getConfig().convertToAppConfig();
        standaloneMode = settings2.isStandaloneMode();
        // The storage helper sees the stored device before any server data arrives.
        downloadTracker.updateStorage(device);
        updateViewState();
    }

    @Override
    public void onComCommand(ComConnection connection, List list, CommandCallback callback) {
        cecHub.send(connection, list, callback);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public void updateOrientation(String orientation) {
        // Stored locally first so applyRotationFromServer treats this orientation as current; the
        // server update is fire-and-forget.
        localStore.setOrientation(orientation);
        track(api.updateOrientation(deviceRequest.UUID, orientation).subscribeOn(schedulers.io()).subscribe());
    }

    public void showPlayerDataIfPaired(PlayerData data) {
        if (isPaired()) {
            showPlayerData(false, data);
        }
    }

    @Override
    public void onDeactivated() {
        // Returns early while not started.
        if (!started) return;
        refreshSlideshow();
    }

    public void refreshDevice() {
        // Fetches the latest status and saves it locally; the saved Device is discarded here, and
        // the progress indicator shows until it ends.
        track(api.fetchDeviceStatus(deviceRequest.UUID)
                .flatMap(deviceRest -> saveDevice((DeviceRest) deviceRest))
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(disposable -> {
                    onPauseRefresh((Disposable) disposable);
                })
                .doFinally(this::hideLoading)
                .subscribe(d -> ignoreDevice((Device) d)));
    }

    @Override
    public void onDataChanged(PlayerData data) {
        // Ignored before start; otherwise shown only for a paired device.
        if (!started) return;
        showPlayerDataIfPaired(data);
    }

    public void resetData() {
        // After the local data is cleared, the session restarts in place rather than relaunching
        // the process.
        track(localStore.clearData()
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(disposable -> onOutputRefresh((Disposable) disposable))
                .doFinally(this::hideLoading)
                .subscribe(this::restartSession));
    }

    public void setAutoUpdate(AutoUpdate autoUpdate) {
        boolean disabled = autoUpdate.isOff();
        // A server change is sent only with a bound device whose flag differs; the worker is then
        // set after the server replies, and otherwise at once.
        if (device != null && disabled != device.isDisableAutoUpdate()) {
            UpdateDeviceFeature feature = new UpdateDeviceFeature();
            feature.isDisableAutoUpdate = disabled;
            track(api.updateDeviceFeature(deviceRequest.UUID, feature)
                    .subscribeOn(schedulers.io())
                    .observeOn(schedulers.main())
                    .doOnSubscribe(disposable -> onAutoUpdateDone((Disposable) disposable))
                    .doFinally(this::hideLoading)
                    .subscribe(d -> onAutoUpdateSet(autoUpdate, (DeviceRest) d)));
        } else {
            UpdateAppWorker.applyUpdate(context, autoUpdate);
        }
    }

    @Override
    public void onAdminPlaceholder() {
        MainView view = getOwner();
        if (view != null) view.showLoading();
    }

    public void loadMasterPassword() {
        // Decryption runs on io and the result is shown on main, with progress shown until it
        // finishes.
        track(Single.fromCallable(this::getSettingValue)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(disposable -> onRefreshSlideshow((Disposable) disposable))
                .doFinally(this::hideLoading)
                .subscribe(value -> showDeviceName((String) value)));
    }

    public void changeServer() {
        // The 500 ms delay follows the clear, before applyServerChange relaunches or restarts the
        // session.
        track(localStore.clearData()
                .delay(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(disposable -> onSchedulerReady((Disposable) disposable))
                .doFinally(this::hideLoading)
                .subscribe(this::applyServerChange));
    }

    public void setDownloadingStatusVisible(boolean visible) {
        // The server field holds the inverse: visible true sends isDownloadingStatusDisabled
        // false.
        settings2.setShowDownloading(visible);
        UpdateDeviceFeature feature = new UpdateDeviceFeature();
        feature.isDownloadingStatusDisabled = !visible;
        track(api.updateDeviceFeature(deviceRequest.UUID, feature).subscribeOn(schedulers.io()).subscribe());
    }

    @Override
    public void onChange() {
        // Ignored before start; otherwise refreshes the content and rebinds background music to
        // the current device.
        if (!started) return;
        refreshSlideshow();
        reportingService.bindData(device, true);
    }

    public void saveMasterPassword(String password) {
        // The value is stored on io right away, and the Boolean reaches onRestoreVolume one second
        // later.
        track(Single.fromCallable(() -> setDeviceNameValue(password))
                .delay(1L, TimeUnit.SECONDS)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(disposable -> onResumeRefresh((Disposable) disposable))
                .doFinally(this::hideLoading)
                .subscribe(ok -> onRestoreVolume((Boolean) ok)));
    }

    @Override
    public String getUpdateMessage() {
        return updateMessage.get();
    }

    public Device getDevice() {
        return device;
    }

    public void setSyncHost(Host host) {
        Device device = this.device;
        // Only devices with syncPlay on accept a sync host.
        if (device != null && device.syncPlay) {
            syncPlayManager.setHost(host);
        }
    }

    @Override
    public void onMessage(String msg, boolean newVersion) {
        MainView view = getOwner();
        if (view != null) view.showMessage(msg, newVersion);
    }

    public String currentUuid() {
        // A stored non-empty UUID wins; otherwise deviceIdentity supplies one, which with
        // persistUuid also stores it.
        return deviceRequest != null && !TextUtils.isEmpty(deviceRequest.UUID) ? deviceRequest.UUID : deviceIdentity();
    }

    public void reportResolution(int width, int height) {
        // Fire-and-forget: the reply and any error are discarded.
        track(api.reportResolution(deviceRequest.UUID, width, height)
                .subscribeOn(schedulers.io())
                .subscribe(rest -> ignoreResolutionReported((DeviceRest) rest), err -> ignoreResolutionError((Throwable) err)));
    }

    @Override
    public void onCacheChanged() {
        // A cache change redraws only while started with a bound device.
        if (started && device != null) {
            refreshSlideshow();
        }
    }

    public int getApiTimeoutMs() {
        // Delegates to DeviceUtils, which reads the current appConfig.
        return DeviceUtils.getApiTimeout(appConfig);
    }

    public void setOfflineIndicator(boolean enabled) {
        // Stored locally and the check rescheduled before the server is told, so the indicator
        // follows the new setting at once.
        settings2.setOfflineIndicator(enabled);
        scheduleOfflineCheck(enabled);
        UpdateDeviceFeature feature = new UpdateDeviceFeature();
        feature.isDisplayOfflineIndicator = enabled;
        track(api.updateDeviceFeature(deviceRequest.UUID, feature).subscribeOn(schedulers.io()).subscribe());
    }

    @Override
    public void onPlaybackIdle() {}

    public int getHeartbeatMs() {
        // Depends on both the bound device and appConfig, so the value can change after each bind
        // or config fetch.
        return DeviceUtils.getHeartbeatInterval(device, appConfig);
    }

    /** Sends the heartbeat and polling intervals chosen in the interval dialog to the server. */
    public void setDisplaySize(int pollMs, int heartbeatMs) {
        if (deviceRequest == null) return;
        track(api.reportPollingIntervals(deviceRequest.UUID, pollMs, heartbeatMs).subscribeOn(schedulers.io()).subscribe(
                rest -> ignoreRestUpdated((DeviceRest) rest), err -> ignoreError((Throwable) err)));
    }

    /** Applies the bound device's time zone through the device controller. */
    public void loadDisplayTimezone() {
        if (device == null || TextUtils.isEmpty(device.timezone) || rotationController == null) return;
        track(rotationController.setTimezone(device.timezone).subscribeOn(schedulers.io()).subscribe(
                result -> ignoreBoolean(((CommandResult) result).ok), err -> ignoreError((Throwable) err)));
    }

    public void setSyncOffset(int offset) {
        Device device = this.device;
        if (device != null && device.syncPlay) {
            // The offset applies only when the bound device has syncPlay on, and it is keyed by
            // this sessionId.
            syncPlayManager.setSyncOffset(sessionId, offset);
        }
    }

    @Override
    public void pause() {
        super.pause();
        AppLog.debug(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "pause");
    }

    @Override
    public void onReadyChanged(boolean isReady) {
        if (!started) return;
        // Ignored before start; otherwise storage and, on standalone non-kiosk builds,
        // provisioning are refreshed before the content.
        downloadTracker.refreshIfExternal();
        if (standaloneTablet && !isKiosk) {
            provisioning.refresh();
        }
        refreshSlideshow();
    }

    public int getPollIntervalMs() {
        return DeviceUtils.getPollInterval(device, appConfig);
    }

    public void setVolumeLevel(int volume) {
        // Uses currentUuid, so without a stored UUID the volume is sent under deviceIdentity.
        track(api.updateVolume(currentUuid(), volume).subscribeOn(schedulers.io()).subscribe());
    }

    @Override
    public void resume() {
        AppLog.debug(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "resume");
    }

    @Override
    public void onOutputChanged() {
        if (!started) return;
        notifyDeviceBound();
        // Ignored before start; otherwise the device is shown again and both controllers reapply
        // the volume.
        mediaController.reapply();
        slideController.reapplyVolume();
    }

    @Override
    public void start() {
        analytics.reportAppLaunch("app_foreground");
        // started is set before any registration so callbacks fired during this method pass their
        // guards.
        started = true;
        clearError();
        // Connectivity is read before startOrResume, which decides between the offline error and
        // pairing from it.
        networkConnected = AddressUtils.isOnline();
        AppLog.info(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "start", "net", networkConnected ? "1" : "0");

        broadcastReceiver.register(context);
        batteryReceiver.register(context);
        mdmController.startMonitoring();
        downloadTracker.addListener(this);
        playerService.start();
        powerMonitor.addListener(this);
        powerMonitor.start();
        // The device subscription starts before pairing resolves, so a stored device binds even
        // while registration is still pending.
        subscribeDevice();
        startOrResume();
        // The offline timer is scheduled from the stored setting and the connectivity read above.
        scheduleOfflineCheck(settings2.isOfflineIndicator());
        if (standaloneTablet) {
            // Only standalone tablets register with the file storage helper, and stop unregisters
            // under the same check.
            registrar.register(this);
        }
        // Session analytics are saved last, after the UUID may have been created during pairing.
        saveSessionState();
    }


    @Override
    public void stop() {
        AppLog.debug(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "stop");
        analytics.reportAppLaunch("app_background");
        // Cleared first so callbacks arriving during teardown return early instead of acting on
        // half-stopped helpers.
        started = false;
        // Nulled after dispose so the next subscribeDevice does not dispose it again.
        if (deviceDisposable != null) {
            deviceDisposable.dispose();
            deviceDisposable = null;
        }
        mdmController.stopMonitoring();
        playerService.stop();
        stopPolling();
        broadcastReceiver.unregister(context);
        batteryReceiver.unregister(context);
        if (offlineCheckDisposable != null) offlineCheckDisposable.dispose();
        provisioning.stopProvisioning();
        cecHub.stop();
        externalSync.stop();
        syncPlayClient.stop();
        cancelPreload();
        unregisterSync();
        downloadTracker.removeListener(this);
        cacheManager.untrack(sessionId);
        if (standaloneTablet) registrar.unregister(this);
        slideController.clearState();
        powerMonitor.removeListener(this);
        powerMonitor.stop();
        reportingService.stopAll();
        kioskController.stopScan();
        // The platform report runs last, after every listener and helper has stopped.
        reportPlatform();
    }

    public ConnectivityInfo getStatusSnapshot() {
        // Returns null without a bound device; otherwise a fresh snapshot of the device, polling
        // and heartbeat intervals and power state.
        if (device == null) return null;
        ConnectivityInfo snapshot = new ConnectivityInfo();
        snapshot.device = device;
        snapshot.heartbeatInterval = playerService.getHeartbeatInterval();
        snapshot.pollingInterval = playerService.getPollingInterval();
        snapshot.syncState = slideController.readPowerOn();

        return snapshot;
    }

    public boolean isWorkingSet() {
        // Decided by DeviceUtils from the device and config.
        return DeviceUtils.isWebSocketEnabled(device, appConfig);
    }

    @Override
    public void onAdminConnected(int count) {
        // Only offline, unpaired, non-standalone sessions switch to the admin-connected error,
        // which carries the count.
        if (isStandaloneReady()) {
            playerVisible.set(false);
            showError(ErrorObject.createAdminConnected(count));
        }
    }

    @Override
    public void onNetworkChanged(boolean online) {
        // Reports before start and repeats of the current state are ignored, so each real change
        // is handled once.
        if (!started || networkConnected == online) return;

        AppLog.info(Tag.NET, LogEvent.NET_STATE, "to", online ? "up" : "down", "src", "vm");
        networkConnected = online;
        if (online) {
            // Going online clears the error, redraws the view, resumes pairing and polling,
            // restarts the preload and refreshes the player and schedule.
            Toast.makeText(context, context.getResources().getString(StringResources.networkConnected), Toast.LENGTH_LONG).show();
            clearError();
            updateViewState();
            resolvePairing();
            loadPreloadPlaylist();
            playerController.refresh("network_change");
            updateSlideshow();
        } else {
            // Going offline shows the error, stops polling and preloading and counts the
            // disconnect.
            showDefaultError();
            stopPolling();
            cancelPreload();
            analytics.incNetDisconnected();
        }
        // Both directions reschedule the offline timer and tell background music about the change.
        scheduleOfflineCheck(settings2.isOfflineIndicator());
        reportingService.onNetworkChanged(online);
        analytics.reportAppLaunch("network_changed");
    }

    public void onDisplaySizeChanged(int version, int debugType) {
        if (!started) return;
        // The notice shows only for this exact pair of values and only in debug mode.
        if (version == 1 && debugType == 3 && settings2.isDebugMode()) {
            Toast.makeText(context, context.getResources().getString(StringResources.stateNotice), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPowerChanged(int newState) {
        // Only offline, unpaired, non-standalone sessions redraw the view and the offline error.
        if (isStandaloneReady()) {
            updateViewState();
            showDefaultError();
        }
    }
}
