/*
 * Keeps a device's configuration in sync with the server by polling for the device record, sending
 * heartbeats, and reacting to socket events forwarded from the player controller. startWorking
 * stores a PollingData and restarts everything: the heartbeat stream, the poll timer (with an
 * immediate first poll) and, when websockets are enabled, the socket connection. Socket connect
 * and disconnect events switch the poll timer between the ensure interval and the base interval.
 * Each poll response is stored, logged, updates the change token, and decides whether the schedule
 * watcher runs and when the next one-off poll fires. All listener callbacks do nothing while
 * pollingData is null, which is the state before startWorking and after stopWorking.
 */
package com.melrizo.player.data;

import app.main.di.ScheduleWatcher;
import app.settings.AppPreferences;
import app.socket.CommandCallback;
import app.socket.DeviceEventListener;
import app.socket.Logger;
import app.socket.SocketDispatcher;

import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;

import io.reactivex.disposables.Disposable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.LoopDetect;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.telemetry.ConfigStaleness;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.CommandExecution;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceRestV5;
import com.melrizo.player.vo.Schedule;

import io.reactivex.BackpressureStrategy;

import app.display.HdmiDisplayController;

import org.json.JSONObject;
import org.reactivestreams.Publisher;
import repository.AutoUpdateRepository;
import io.reactivex.Flowable;
import io.reactivex.SingleSource;
import io.reactivex.Single;
import repository.Repository;
import scheduler.SchedulerProvider;
import stats.ConfigSoakStats;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class DeviceConfigSync implements DeviceEventListener, ScheduleWatcher.Listener {
    /**
     * Tracks config read successes and misses to report staleness transitions.
     */
    private final ConfigStaleness configStaleness = new ConfigStaleness();
    /**
     * Tracks poll results and tells when a poll-result event should be logged.
     */
    private final ConfigSoakStats pollResultTracker = new ConfigSoakStats();
    /**
     * Immutable settings for one working session; intervals are in seconds because they are passed
     * to timers with TimeUnit.SECONDS. paired is read on every heartbeat tick, so flipping it
     * pauses or resumes heartbeats without a restart. ensurePollingInterval is the poll period
     * used while the socket is connected, and pollingInterval is used otherwise.
     */
    public static class PollingData {
        public final String uuid;
        public final boolean wsEnabled;
        public final int pollingInterval;
        public final int ensurePollingInterval;
        public final int heartbeatInterval;
        public final ObservableBoolean paired;

        public PollingData(String uuid, boolean wsEnabled, int pollingInterval, int ensurePollingInterval,
                    int heartbeatInterval, ObservableBoolean paired) {
            this.uuid = uuid;
            this.wsEnabled = wsEnabled;
            this.pollingInterval = pollingInterval;
            this.ensurePollingInterval = ensurePollingInterval;
            this.heartbeatInterval = heartbeatInterval;
            this.paired = paired;
        }

        @Override
        public String toString() {
            return "PollingData{" +
                    "uuid='" + uuid + '\'' +
                    ", wsEnabled=" + wsEnabled +
                    ", pollingInterval=" + pollingInterval +
                    ", ensurePollingInterval=" + ensurePollingInterval +
                    ", heartbeatInterval=" + heartbeatInterval +
                    ", paired=" + paired +
                    '}';
        }
    }

    /**
     * Receives the relaunch, HDMI-CEC and RS-232 events that this class gets as a socket listener,
     * each with the callback used to answer the command.
     */
    public interface PollingListener {
        boolean shouldHandle(CommandCallback callback);
        void onStateChanged(boolean connected, CommandCallback callback);
        void onComCommand(ComConnection connection, List supportedSettings, CommandCallback callback);
    }

    private final Logger playerController;
    private final RequestProxy deviceApi;
    private final AutoUpdateRepository deviceRepository;
    private final Repository configStore;

    private final ScheduleWatcher scheduleRunner;
    private final SchedulerProvider schedulers;
    private final HdmiDisplayController eventBus;

    private final String uuid;
    private final PollingListener listener;
    private final AppPreferences timestampStore;
    /**
     * Heartbeat stream; null or disposed means isHeartbeatActive reports false and
     * restartIfChanged restarts.
     */
    private Disposable heartbeatDisposable;
    /**
     * Pending one-off poll timer set by scheduleNextOps; at most one exists because it is
     * cancelled before a new one is made.
     */
    private Disposable scheduleOpsDisposable;
    private PollingData pollingData;
    /**
     * In-flight device request; replaced on each poll so that only the latest response reaches
     * handleDevice.
     */
    private Disposable deviceDisposable;
    private Disposable pollDisposable;
    /**
     * Period of the running poll timer, which may be either pollingData.pollingInterval or
     * ensurePollingInterval; compared in onConnected and onDisconnected to avoid needless
     * restarts, and in handleDevice to decide whether schedules run.
     */
    private int pollingInterval;
    /**
     * Change token from the last valid response, sent with the next regular poll; null after a
     * restart or stop, so the first poll after either carries no token.
     */
    private String lastUpdatedDate;

    public DeviceConfigSync(String uuid, Logger playerController, RequestProxy deviceApi, AutoUpdateRepository deviceRepository, SchedulerProvider schedulers, HdmiDisplayController eventBus, Repository configStore, AppPreferences timestampStore, PollingListener listener) {
        this.playerController = playerController;
        this.deviceApi = deviceApi;
        this.deviceRepository = deviceRepository;
        this.schedulers = schedulers;
        this.eventBus = eventBus;
        this.configStore = configStore;
        this.timestampStore = timestampStore;
        this.uuid = uuid;
        this.listener = listener;
        // The schedule watcher shares the same API and schedulers; handleDevice starts and stops
        // it.
        scheduleRunner = new ScheduleWatcher(deviceApi, schedulers);
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    /**
     * Only registers for socket events; polling and heartbeats begin with startWorking.
     */
    public void start() {
        playerController.addListener(this);
    }

    public void stop() {
        playerController.removeListener(this);
    }

    /**
     * Restarts only when nothing is configured, a timer is not running, or websockets are enabled
     * but the controller is not connected. If everything is running, the new pollingData is
     * ignored even when its values differ.
     */
    public void restartIfChanged(PollingData pollingData) {
        if (this.pollingData == null ||
                !isHeartbeatActive() ||
                !isPollingActive() ||
                (this.pollingData.wsEnabled &&
                        !playerController.isConnected())) {
            startWorking(pollingData);
            return;
        }
    }

    public int getHeartbeatInterval() {
        // -1 means no session is configured.
        return pollingData != null ? pollingData.heartbeatInterval : -1;
    }

    private boolean isPollingActive() {
        return pollDisposable != null && !pollDisposable.isDisposed();
    }

    private boolean isHeartbeatActive() {
        return heartbeatDisposable != null && !heartbeatDisposable.isDisposed();
    }

    private void startHeartbeat(String uuid, int heartbeatInterval, ObservableBoolean paired) {
        if (heartbeatDisposable != null) {
            heartbeatDisposable.dispose();
        }
        // Ticks start after 1 second and then repeat every heartbeatInterval seconds.
        // withLatestFrom drops ticks until the combined state has emitted at least once, and then
        // sends the latest boolean with the heartbeat. On error, retryWhen resubscribes after
        // heartbeatInterval seconds with no limit, which restarts the interval with its 1-second
        // first delay.
        heartbeatDisposable = Flowable.interval(1, heartbeatInterval, TimeUnit.SECONDS)
                .distinctUntilChanged()
                .filter(tick -> isPaired(paired, tick))
                .withLatestFrom(eventBus.getCombinedState()
                                .toFlowable(BackpressureStrategy.LATEST),
                        (aLong, aBoolean) ->
                                passThroughWsFlag(aLong, aBoolean))
                .flatMapSingle(aBoolean -> {
                    // The call time is recorded before the request and the success time in the
                    // subscriber, so a gap between the two shows heartbeats that are failing.
                    timestampStore.setDayLastHeartbeatCall(System.currentTimeMillis());
                    eventBus.onResume();
                    return deviceApi.requestHeartBeat(uuid, aBoolean);
                })
                .retryWhen(errors -> retryWithDelay(heartbeatInterval, errors))
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(heartBeatRes -> {
                    long now = System.currentTimeMillis();
                    timestampStore.setDayLastHeartbeat(now);
                }, FirebaseCrashlytics.getInstance()::recordException);
    }

    private void startPolling(int delay, int pollingInterval) {
        this.pollingInterval = pollingInterval;
        if (pollDisposable != null) {
            pollDisposable.dispose();
        }
        // The first tick comes after delay seconds and then every pollingInterval seconds. Ticks
        // are delivered on the main thread, where pollDevice and its disposable are handled.
        pollDisposable = Flowable.interval(delay, pollingInterval, TimeUnit.SECONDS)
                .observeOn(schedulers.main())
                .subscribe(this::onRefreshTick, FirebaseCrashlytics.getInstance()::recordException);
    }

    private void restartPolling() {
        // The token is cleared first so that the immediate poll below fetches the full device
        // record. The order is to tear down polling, the socket connection and the heartbeat, then
        // start again; this dereferences pollingData, which startWorking sets just before calling
        // here.
        lastUpdatedDate = null;
        cancelPolling();
        clearCache();
        cancelHeartbeat();
        startHeartbeat(pollingData.uuid, pollingData.heartbeatInterval, pollingData.paired);
        startPolling(0, pollingData.pollingInterval);
        if (pollingData.wsEnabled) {
            playerController.connect(uuid, pollingData.uuid);
        }
    }

    @Override
    public void onDeviceChanged() {
        if (pollingData != null)
            pollDevice(pollingData.uuid, lastUpdatedDate);
    }

    @Override
    public boolean onRelaunch(CommandCallback callback) {
        return listener.shouldHandle(callback);
    }

    @Override
    public boolean onHdmiCec(boolean connected, CommandCallback callback) {
        listener.onStateChanged(connected, callback);
        return true;
    }

    @Override
    public boolean onRs232(ComConnection connection, List supportedSettings, CommandCallback callback) {
        listener.onComCommand(connection, supportedSettings, callback);
        return true;
    }

    @Override
    public void onBoundary() {
        // A boundary poll sends no token, unlike a regular tick.
        if (pollingData != null)
            pollDevice(pollingData.uuid, null);
    }

    private void onRefreshTick(Long $) {
        if (pollingData != null) {
            pollDevice(pollingData.uuid, lastUpdatedDate);
        }
    }

    @Override
    public void onAssetChanged(String message) {
    }

    @Override
    public void onFlashAsset(JSONObject data) {
        SocketDispatcher.dispatchEvent(this, data);
    }

    @Override
    public void onDisconnected() {
        // Falls back to the base interval when the socket drops. The first poll comes one full
        // base interval later, and nothing is restarted if the timer is already running at that
        // period.
        if (pollingData != null && (pollingInterval != pollingData.pollingInterval || pollDisposable == null || pollDisposable.isDisposed())) {
            startPolling(pollingData.pollingInterval, pollingData.pollingInterval);
        }
    }

    @Override
    public void onConnected() {
        // While connected, polls at ensurePollingInterval, with the first tick after the base
        // interval. For example, with base 30 and ensure 300, ticks come at 30 s, 330 s, 630 s and
        // so on.
        if (pollingData != null && (pollingInterval != pollingData.ensurePollingInterval || pollDisposable == null || pollDisposable.isDisposed())) {
            startPolling(pollingData.pollingInterval, pollingData.ensurePollingInterval);
        }
    }

    /**
     * Fired by the scheduleNextOps timer; polls without a token, unlike onRefreshTick.
     */
    private void onPollTick(Long $) {
        if (pollingData != null) {
            pollDevice(pollingData.uuid, null);
        }
    }

    @Override
    public boolean onCommand(CommandExecution execution, CommandCallback callback) {
        return SocketDispatcher.dispatchCommand(this, execution, callback);
    }

    private static boolean isPaired(ObservableBoolean paired, Long l) {
        return paired.get();
    }

    private static Boolean passThroughWsFlag(Long l, Boolean isDisplayOn) {
        return isDisplayOn;
    }

    /**
     * Emits once after heartbeatInterval seconds whatever the error was, which tells retryWhen to
     * resubscribe.
     */
    private static Publisher retryDelay(int heartbeatInterval, Throwable throwable) {
        return Flowable.timer(heartbeatInterval, TimeUnit.SECONDS);
    }

    private static Publisher retryWithDelay(int heartbeatInterval, Flowable errors) {
        return errors.flatMap(error -> retryDelay(heartbeatInterval, (Throwable) error));
    }

    public void saveConfig(DeviceConfig deviceConfig) {
        configStore.save(deviceConfig);
        playerController.applyConfig(deviceConfig);
    }

    private Single<Device> fetchDevice(String uuid, String lastUpdatedDate) {
        // The time is recorded when the request is built, that is when pollDevice runs, not when
        // the response arrives; setDayLastCheck in handleDevice records success.
        timestampStore.setDayLastCheckCall(System.currentTimeMillis());
        return deviceApi.requestUpdateToken(uuid, DateUtils.nowIso(), lastUpdatedDate)
                .flatMap(deviceRestV5 -> mapDeviceResponse(deviceRestV5));
    }

    private void pollDevice(String uuid, String lastUpdatedDate) {
        // Cancels an older request that has not finished, so overlapping ticks never process
        // responses out of order.
        if (deviceDisposable != null) {
            deviceDisposable.dispose();
        }
        deviceDisposable = fetchDevice(uuid, lastUpdatedDate)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(this::handleDevice, this::onDeviceError);
    }

    public void startWorking(PollingData pollingData) {
        AppLog.info(Tag.CFG, LogEvent.CFG_APPLY,
                "src","app_working", "ev","run",
                "ws", pollingData.wsEnabled?"1":"0");
        this.pollingData = pollingData;
        restartPolling();
    }

    public void stopWorking() {
        AppLog.log(Tag.CFG, LogEvent.CFG_APPLY, "src","app_working", "ev","stop");
        lastUpdatedDate = null;
        // Clearing pollingData turns every tick and socket callback into a no-op even if an event
        // is already queued.
        pollingData = null;
        if (deviceDisposable != null) {
            deviceDisposable.dispose();
            deviceDisposable = null;
        }
        scheduleRunner.stop();
        cancelPolling();
        clearCache();
        cancelHeartbeat();
        cancelScheduleOps();
    }

    private void cancelHeartbeat() {
        if (heartbeatDisposable != null) {
            heartbeatDisposable.dispose();
            heartbeatDisposable = null;
        }
    }

    private void cancelPolling() {
        if (pollDisposable != null) {
            pollDisposable.dispose();
            pollDisposable = null;
        }
    }

    private void cancelScheduleOps() {
        if (scheduleOpsDisposable != null) {
            scheduleOpsDisposable.dispose();
            scheduleOpsDisposable = null;
        }
    }

    private void clearCache() {
        playerController.disconnect(uuid);
    }

    private void handleDevice(Device device) {
        try {
            final long nowMs = System.currentTimeMillis();
            // Record the successful read for staleness tracking.
            if (configStaleness.recordConfig(nowMs) == ConfigStaleness.Verdict.RECOVERED) {
                AppLog.log(Tag.CFG, LogEvent.CFG_STALE, "to","ok", "ep","deviceByUUID");
            }
            // Log the poll result only when the tracker asks for it.
            if (pollResultTracker.recordResult(device.flag, device.lastUpdatedDate)) {
                AppLog.log(Tag.CFG, LogEvent.POLL_RESULT, Level.NOTICE,
                        "ok", "1",
                        "flag", device.flag ? "1" : "0",
                        "tok",  AppLog.domainHmac("tok", device.lastUpdatedDate),
                        "n",    pollResultTracker.getPollCount());
            }

            AppLog.reportLoop(LoopDetect.Subject.API, "deviceByUUID");
            timestampStore.setDayLastCheck(nowMs);
            if (pollingData == null) {
                return;
            }
            if (!device.isValid()) {
                return;
            }
            // The device update is reported only when a previous token exists and differs, so the
            // first response after a restart or stop is never reported.
            if (lastUpdatedDate != null && device.lastUpdatedDate != null && !lastUpdatedDate.equals(device.lastUpdatedDate)) {
                App.getInstance().appConfig.reportDeviceUpdated(device.lastUpdatedDate);
            }
            lastUpdatedDate = device.lastUpdatedDate;
            final List<Schedule> listSchedules = device.getSchedules();
            int intervalSchedulerRun = pollingData.pollingInterval;
            // Schedules run only when the live poll period is longer than the base interval, which
            // is the case while the socket is connected. For example, ensure 300 is greater than
            // base 30, so the watcher runs every 30 s; when polling at the base 30 the two are
            // equal and the watcher stops.
            if (pollingInterval > intervalSchedulerRun && listSchedules != null && listSchedules.size() > 0) {
                scheduleRunner.start(listSchedules, intervalSchedulerRun, this);
            } else {
                scheduleRunner.stop();
            }
            scheduleNextOps(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleNextOps(Device device) {
        cancelScheduleOps();
        // scheduleOpsNextTS is preferred and scheduleCECNextTS is used when it is empty. The time
        // is parsed as local ISO and turned into a delay in milliseconds; a time in the past or
        // equal to now schedules nothing, and the earlier timer has already been cancelled.
        String scheduleOpsNextTime = !TextUtils.isEmpty(device.scheduleOpsNextTS) ? device.scheduleOpsNextTS : device.scheduleCECNextTS;
        if (!TextUtils.isEmpty(scheduleOpsNextTime)) {
            final long now = System.currentTimeMillis();
            long nextTime = DateUtils.parseIsoLocal(scheduleOpsNextTime);
            long delay = nextTime - now;
            if (delay > 0) {
                scheduleOpsDisposable = Single.timer(delay, TimeUnit.MILLISECONDS)
                        .observeOn(schedulers.main())
                        .subscribe(this::onPollTick);
            }
        }
    }

    private SingleSource<Device> mapDeviceResponse(DeviceRestV5 deviceRestV5) {
        Device device = deviceRestV5.convertToDevice();
        // Only valid devices are saved through the repository; an invalid one is passed on
        // unsaved, and handleDevice then ignores it.
        return device.isValid() ? deviceRepository.saveDevice(device) : Single.just(device);
    }

    private void onDeviceError(Throwable e) {
        // A failed poll is not retried here; the next tick polls again. The stale warning is
        // logged only on the miss that changes the verdict to stale.
        if (configStaleness.recordMiss() == ConfigStaleness.Verdict.WENT_STALE) {
            AppLog.warn(Tag.CFG, LogEvent.CFG_STALE, "to","stale",
                    "misses", configStaleness.getStaleCount(),
                    "since_s", configStaleness.ageSeconds(System.currentTimeMillis()));
        }
        AppLog.clearLoop(LoopDetect.Subject.API, "deviceByUUID");
        AppLog.log(Tag.CFG, LogEvent.API_CALL, Level.WARN,
                "op","deviceByUUID", "cause", e.getClass().getSimpleName());
    }
}
