/*
 * Controls an HDMI-attached display. It tracks whether HDMI is plugged in (hpdState) and whether
 * CEC last reported the TV on (standbyState), sends CEC power on and off through CecAdapter, and
 * sets the music stream volume with retries. Power-on commands run inside a wake window opened by
 * beginWakeWindow, which snapshots the CEC report counter and resets the once-per-window log
 * flags; wakeDisplay then waits 3 seconds and reports success only if a CEC report arrived and the
 * display reads on. claimWake and scheduleCheck share wakeSeq under lock, so a wake drops the
 * delayed setCecMute(false) queued by a turn-off. startMonitoring and stopMonitoring pair up for
 * hot-plug updates.
 */
package app.display;

import app.health.BoolResources;

import app.settings.AppPreferences;

import app.socket.CommandCallback;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.ToastUtils;
import com.melrizo.player.vo.CommandExecution;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

public class HdmiDisplayController {
    private final Context context;
    private final AppPreferences config;
    /**
     * When false, hot-plug monitoring is skipped and hpdState stays at its initial true, so
     * isDisplayOn then depends on CEC reports alone.
     */
    private final boolean isTv;
    private final AudioManager audioManager;

    // HDMI hot-plug state
    private final BehaviorSubject<Boolean> hpdState;
    // TV power state as last reported over CEC (true = on)
    private final BehaviorSubject<Boolean> standbyState = BehaviorSubject.createDefault(true);
    // hpdState && standbyState
    private final Observable<Boolean> combinedState;

    /**
     * Null when the cecEnabled resource is false. Every CEC path then reports "none" or returns
     * early.
     */
    private CecAdapter cecAdapter;
    private AudioDeviceCallback deviceCallback;

    // bumped on every wake; a pending mute check only runs while it is unchanged
    private int wakeSeq;
    /**
     * Pending retried volume set. wakeTask is the 3-second wake verification and checkTask the 400
     * ms delayed mute check; each is disposed before being replaced.
     */
    private Disposable volumeTask;
    private Disposable wakeTask;
    private Disposable checkTask;
    /**
     * Open from beginWakeWindow until a turn-off or a wake result. While open, sentOnWake and
     * sentOnLock keep notifyOnce and turnOnWithSource logging only their first call.
     */
    private boolean wakeWindowOpen = false;
    private boolean sentOnWake = false;
    private boolean sentOnLock = false;
    /**
     * Set by the first CEC report. Until then, logs show tv=unknown and beginWakeWindow does not
     * arm the no-wake alarm.
     */
    private volatile boolean cecReported = false;
    /**
     * Counts every CEC power report. cecChangesSeen holds its value at beginWakeWindow, so any
     * later report makes hasCecChange true.
     */
    private volatile int cecChanges = 0;
    private volatile int cecChangesSeen = 0;
    /**
     * Guards wakeSeq, checkTask and the CEC mute calls, which run both on caller threads and on
     * the timer thread.
     */
    private final Object lock = new Object();

    public HdmiDisplayController(Context context) {
        this.context = context;
        this.config = App.getInstance().featureFlags;
        isTv = DeviceCapabilities.isTvWithoutHdmi(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A TV starts unplugged until a device scan or broadcast says otherwise; any other device
        // starts plugged in.
        hpdState = BehaviorSubject.createDefault(!isTv);
        // Emits true only while both latest values are true, and re-emits whenever either subject
        // changes.
        combinedState = Observable.combineLatest(hpdState, standbyState, HdmiDisplayController::and);
        // cec setup
        if (context.getResources().getBoolean(BoolResources.cecEnabled)) {
            cecAdapter = new CecAdapter(context);
            cecAdapter.setPowerListener(this::onCecChanged);
        }
    }

    public Observable<Boolean> getCombinedState() {
        return combinedState;
    }

    public boolean isVolumeFixed() {
        return audioManager.isVolumeFixed();
    }

    /**
     * Only logs an rs232 power change; nothing is sent to the display from here.
     */
    public void notifyRs232Power(boolean off, final String src){
        logPowerChange(off ? "off" : "on",
                "rs232", src);
    }

    public void setSafeVolume(){
        try {
            ContentResolver resolver = context.getContentResolver();
            // -1 is returned when the setting is absent, and then nothing is written. Any value
            // other than 2 is overwritten with 2. Exceptions are swallowed, so the volume change
            // that calls this still proceeds.
            int state = Settings.Global.getInt(resolver,"audio_safe_volume_state", -1);
            if (state!=-1 && state != 2) {
                Settings.Global.putInt(resolver, "audio_safe_volume_state", 2);
            }
        } catch (Exception ignored){}
    }

    /**
     * Rescans audio devices on API 23+ TVs and asks the adapter to refresh, so hpdState and CEC
     * state are current. Failures are printed and ignored.
     */
    public void onResume() {
        try {
            if (isTv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                refreshHdmiDevices();
            }
            if (cecAdapter != null) {
                cecAdapter.refresh();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startMonitoring() {
        // On API 23+, each added or removed audio device triggers a full rescan on the main
        // handler; older versions rely on the HDMI_AUDIO_PLUG broadcast.
        if (!isTv) return;
        // refresh hdmi connected status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    super.onAudioDevicesAdded(addedDevices);
                    refreshHdmiDevices();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    super.onAudioDevicesRemoved(removedDevices);
                    refreshHdmiDevices();
                }
            };
            audioManager.registerAudioDeviceCallback(deviceCallback, App.mainHandler);
        } else {
            IntentFilter hdmiFilter = new IntentFilter();
            hdmiFilter.addAction("android.media.action.HDMI_AUDIO_PLUG");
            context.registerReceiver(hdmiReceiver, hdmiFilter);
        }

    }

    // receives hdmi plug broadcasts and sets hdmi connected status
    private final BroadcastReceiver hdmiReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.media.action.HDMI_AUDIO_PLUG".equals(intent.getAction())) {
                    // Plug state 1 means connected. Any other value, including the -1 default for
                    // a missing extra, marks HDMI as unplugged.
                    int ext = intent.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", -1);
                    hpdState.onNext(ext == 1);
                }
            }
        };

    public void sleepDisplay() {
        turnOffDisplay("feature");
    }

    public void turnOffDisplay(final String src) {
        // via is the channel returned by cecAdapter.turnOff. It stays "none" without an adapter or
        // when turnOff throws.
        String via = "none";
        try {
            if (cecAdapter != null) {
                via = cecAdapter.turnOff();
            } else {
                via = "none";
            }
            if (config.isDebugMode()) {
                ToastUtils.showCenteredToast(context, "HDMI CEC Turn Off sent");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Turning off disarms the no-wake alarm and closes the wake window, so the next power-on
        // opens a fresh window and is logged again.
        AppLog.disarm(LogEvent.DISP_NOWAKE);
        endWakeWindow();
        logPowerChange("off", via, src);
        // The delayed mute check is queued only when a command actually went out.
        if (!"none".equals(via)) {
            scheduleCheck(src);
        }
    }

    // Sends the CEC turn-on and returns the channel used ("none" if nothing was sent).
    private String resolveSource() {
        String source = "none";
        try {
            if (cecAdapter != null) {
                // claimWake runs before turnOn, so the previous power status is read before the
                // new command and any pending mute check is cancelled.
                boolean tvWasOff = claimWake();
                source = cecAdapter.turnOn();
                // append otp when the TV was last reported off and otp is available
                if (tvWasOff && !"otp".equals(source) && cecAdapter.supportsOtp()) {
                    // If turnOn returned "none", the result is "otp". Any other channel X becomes
                    // "X+otp", and a result already equal to "otp" is left unchanged.
                    source = "none".equals(source)
                            ? "otp"
                            : source + "+" + "otp";
                }
            }
            if (config.isDebugMode()) {
                ToastUtils.showCenteredToast(context, "HDMI CEC Turn On sent");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return source;
    }

    public void turnOnDisplay() {
        turnOnWithSource("feature");
    }

    // Turns the display on; only the first call of a wake window is logged.
    public void notifyOnce(final String src) {
        // The window is opened only when closed, so repeated calls within one window keep
        // sentOnWake set and log just the first power-on.
        if (!wakeWindowOpen) {
            beginWakeWindow();
        }
        String via = resolveSource();
        if (!sentOnWake) {
            sentOnWake = true;
            logPowerChange("on", via, src);
        }
    }

    // Turns the display on and returns the combined source; only the first call of a wake window is logged.
    public String turnOnWithSource(final String src) {
        if (!wakeWindowOpen) {
            beginWakeWindow();
        }
        String via = resolveSource();
        // Combines the channel used with the adapter's active source. For example, "otp" and
        // "none" give "otp".
        String merged = mergeSources(via, getCecSource());
        if (!sentOnLock) {
            sentOnLock = true;
            logPowerChange("on", merged, src);
        }
        return merged;
    }

    // 有任一非 none 就合併為 A+B，全部 none 才是 none。
    private static String mergeSources(String a, String b) {
        // Examples: ("a","b") gives "a+b", ("a","none") gives "a", and ("none","none") gives
        // "none".
        boolean noA = "none".equals(a);
        boolean noB = "none".equals(b);
        if (noA || noB) {
            if (!noA) return a;
            if (!noB) return b;
            return "none";
        }
        return a + "+" + b;
    }

    /**
     * Returns "none" without an adapter or when the adapter throws.
     */
    private String getCecSource() {
        try {
            if (cecAdapter != null) {
                return cecAdapter.getActiveSource();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "none";
    }

    // attemps to turn on display, then trigger command reported callback
    public void wakeDisplay(final String src, CommandCallback callback) {
        // Without CEC support, the callback receives not-supported and no command is sent.
        if (!isCecSupported()) {
            AppLog.log(Tag.DISP, LogEvent.DISP_WAKE,
                    Level.WARN, "result", "not_supported", "src", src);
            if (callback != null) {
                callback.onData(CommandExecution.RESPONSE_NOT_SUPPORTED);
            }
            return;
        }

        // Called unconditionally, so an already open window is restarted: the counter snapshot is
        // retaken and turnOnWithSource logs again.
        beginWakeWindow();
        String via = turnOnWithSource(src);

        // With no callback, no verification timer runs, and the window stays open until a turn-off
        // or a later wake result closes it.
        if (callback == null) return;

        // State is refreshed so the check 3 seconds later reads fresh values. An earlier pending
        // verification is disposed, and its callback gets no answer.
        onResume();
        cancelWake();
        wakeTask = Single.timer(3000L, TimeUnit.MILLISECONDS, App.getInstance().clock.computation())
                .observeOn(App.getInstance().clock.io())
                .subscribe(
                    ok -> onWakeResult(src, via, callback, ok),
                    throwable -> onWakeError(src, callback, throwable)
                );
    }

    private void onWakeResult(final String src, String via,
                              CommandCallback callback, Long ok) {
        // Success needs a CEC report since the window began and isDisplayOn. For example, a TV
        // that was already on and sends no new report yields no_wake.
        boolean done = hasCecChange() && isDisplayOn();
        AppLog.log(Tag.DISP, LogEvent.DISP_WAKE,
                done ? Level.NOTICE : Level.WARN,
                "result", done ? "ok" : "no_wake", "src", src,
                 "via", via, "wait_ms", 3000L);
        endWakeWindow();
        callback.onData(done ? CommandExecution.RESPONSE_OK : CommandExecution.RESPONSE_NO_WAKE);
    }

    private void onWakeError(final String src,
                             CommandCallback callback, Throwable t) {
        AppLog.log(Tag.DISP, LogEvent.DISP_WAKE,
                Level.ERROR, "result", "error", "src", src);
        endWakeWindow();
        callback.onData(CommandExecution.RESPONSE_ERROR);
    }

    /**
     * Claims the wake (bumps wakeSeq, cancels the mute check, calls setCecMute(true)) but sends no
     * turn-on. via shows "otp" only when the adapter supports it. The change is always logged as
     * "on" from "lock", and no wake window is opened.
     */
    public void wakeForLock() {
        String via = "none";
        try {
            if (cecAdapter != null) {
                claimWake();
                if (cecAdapter.supportsOtp()) {
                    via = "otp";
                }
            }
            if (config.isDebugMode()) {
                ToastUtils.showCenteredToast(context, "HDMI CEC Lock sent");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logPowerChange("on", via, "lock");
    }

    public void stopMonitoring() {
        // Both timers are cancelled on every device; listener removal only applies to TVs, and
        // exceptions from unregistering are ignored.
        cancelVolumeTask();
        cancelWake();
        if (!isTv) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (deviceCallback != null) {
                    audioManager.unregisterAudioDeviceCallback(deviceCallback);
                    deviceCallback = null;
                }
            } else {
                context.unregisterReceiver(hdmiReceiver);
            }
        } catch (Exception ignored) {
        }
    }

    private void refreshHdmiDevices() {
        // Any device of TYPE_HDMI counts as connected. A null array counts as unplugged.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        boolean hdmiConnected = false;
        if (devices != null) {
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_HDMI) {
                    hdmiConnected = true;
                    break;
                }
            }
        }
        hpdState.onNext(hdmiConnected);
    }

    private void cancelVolumeTask() {
        if (volumeTask != null) {
            volumeTask.dispose();
            volumeTask = null;
        }
    }

    private void cancelCheck() {
        if (checkTask != null) {
            checkTask.dispose();
            checkTask = null;
        }
    }

    private void cancelWake() {
        if (wakeTask != null) {
            wakeTask.dispose();
            wakeTask = null;
        }
    }

    public void beginWakeWindow() {
        wakeWindowOpen = true;
        cecChangesSeen = cecChanges;
        sentOnWake = false;
        sentOnLock = false;
        // once CEC has reported, arm the no-wake alarm for 3 minutes
        if (cecReported) {
            AppLog.arm(LogEvent.DISP_NOWAKE, 3 * 60_000L);
        }
    }

    public void endWakeWindow() {
        wakeWindowOpen = false;
    }

    /**
     * No-op without an adapter; otherwise it bumps wakeSeq and cancels any pending mute check,
     * like the start of a turn-on.
     */
    public void acquireWake() {
        if (cecAdapter == null) return;
        claimWake();
    }

    public boolean hasCecChange() {
        return cecChanges != cecChangesSeen;
    }

    public boolean isCecSupported() {
        return cecAdapter != null && cecAdapter.isSupported();
    }

    // true when HDMI is plugged in and the TV reports on
    public boolean isDisplayOn() {
        return Boolean.TRUE.equals(hpdState.getValue())
            && Boolean.TRUE.equals(standbyState.getValue());
    }

    public Single<Integer> setVolumeAsync(int streamType, boolean mute, int volume) {
        // Deferred: the volume change runs only on subscription, and an exception from
        // setVolumePercent becomes an error signal that retryWhen can handle.
        return Single.fromCallable(() -> setVolumePercent(streamType, volume, mute));
    }

    // retries up to 10 times, 3 seconds apart
    private static Publisher<Long> withRetry(Flowable<Throwable> err) {
        // Each error is paired with the next number of 1..10 and delayed 3 seconds before
        // resubscribing. Once ten errors are paired, the range is exhausted and the zipped stream
        // completes, so no further retry happens.
        return err.zipWith(Flowable.range(1,10), HdmiDisplayController::passError)
                .flatMap(e -> retryDelay(e));
    }
    private static Throwable passError(Throwable e,Integer attempt){
        return e;
    }
    private static Publisher<Long> retryDelay(Throwable e) {
        return Flowable.timer(3L, TimeUnit.SECONDS);
    }

    private static void logVolumeChange(String src, boolean mute, long from, int to, Integer applied) {
        AppLog.log(Tag.AUD, LogEvent.AUD_VOL,
                "by", src, "mute", mute ? "1" : "0", "from", from, "to", to);
    }

    private static void logVolumeError(String src, Throwable error) {
        AppLog.log(Tag.AUD, LogEvent.AUD_VOL,
                "by", src, "ok", "0", "ec", error.getClass().getSimpleName());
    }

    private static void logMuteError(String src, Throwable error) {
        AppLog.log(Tag.DISP, LogEvent.DISP_STATE,
                "ev", "cec_mute", "ok", "0", "src", src);
    }

    private static Boolean and(Boolean a, Boolean b){
        return a && b;
    }

    // CEC power report; true means the TV is on
    private void onCecChanged(boolean standby) {
        // The counter rises on every report, even a repeat of the same state, so hasCecChange
        // reacts to any report.
        cecReported = true;
        cecChanges++;
        Boolean prev = this.standbyState.getValue();
        this.standbyState.onNext(standby);
        // An "on" report disarms the no-wake alarm armed by beginWakeWindow.
        if (standby) {
            AppLog.disarm(LogEvent.DISP_NOWAKE);
        }
        // Logs only transitions. Because the subject starts at true, a first "on" report is not
        // logged, while a first standby report is logged at WARN.
        if (prev == null || prev != standby) {
            AppLog.log(Tag.DISP, LogEvent.DISP_STATE,
                    standby ? Level.NOTICE : Level.WARN,
                    "to", standby ? "on" : "standby", "src", "cec");
        }
    }

    private void scheduleCheck(final String src) {
        if (cecAdapter == null) return;
        synchronized (lock) {
            cancelCheck();
            // The current wakeSeq is captured so that checkMuteState can tell whether claimWake
            // ran in between.
            final int seq = wakeSeq;
            checkTask = Single.timer(400L, TimeUnit.MILLISECONDS, App.getInstance().clock.computation())
                    .subscribe(
                            (s) -> checkMuteState(seq, src, s),
                            (t) -> logMuteError(src, t)
                    );
        }
    }

    private void checkMuteState(int seq, final String src, Long signal) {
        boolean muted;
        synchronized (lock) {
            // For example, a turn-off at 0 ms captures seq 5, and a turn-on at 200 ms makes it 6.
            // The check at 400 ms then returns without calling setCecMute(false).
            if (seq != wakeSeq) return;
            muted = cecAdapter.setCecMute(false);
        }
        AppLog.log(Tag.DISP, LogEvent.DISP_STATE,
                "ev", "cec_mute", "ok", muted ? "1" : "0", "src", src);
    }

    // returns true if CEC last reported the TV as off
    private boolean claimWake() {
        // Callers make sure cecAdapter is non-null first.
        synchronized (lock) {
            wakeSeq++;
            cancelCheck();
            // Only an explicit FALSE counts as off; a null or TRUE status gives false.
            boolean tvWasOff = Boolean.FALSE.equals(cecAdapter.getPowerStatus());
            cecAdapter.setCecMute(true);
            return tvWasOff;
        }
    }

    public void applyVolume(boolean mute, int volume, final String src) {
        cancelVolumeTask();
        // On fixed-volume devices this logs volume_fixed and returns without starting a task.
        if (audioManager.isVolumeFixed()) {
            AppLog.log(Tag.AUD, LogEvent.AUD_VOL,
                    "by", src, "ok", "0", "ec", "volume_fixed");
            return;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // from is the current level in percent. For example, level 8 of max 15 gives round(53.3) =
        // 53. A non-positive max gives -1.
        long from = max <= 0 ? -1L
                : Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max);
        // The set runs on the io scheduler with up to ten retries 3 seconds apart. Success logs
        // the previous and requested percent.
        volumeTask = setVolumeAsync(AudioManager.STREAM_MUSIC, mute, volume)
                .retryWhen(HdmiDisplayController::withRetry)
                .subscribeOn(App.getInstance().clock.io())
                .subscribe((ok) -> logVolumeChange(src, mute, from, volume, ok),
                        (throwable) -> logVolumeError(src, throwable));
    }

    private Integer setVolumePercent(int streamType, int volume, boolean mute) throws Exception {
        setSafeVolume();
        int max = audioManager.getStreamMaxVolume(streamType);
        // The multiplication is done in int before the float division. For example, max 15 and
        // volume 50 give 7.5, which rounds to 8, and volume 0 gives 0.
        int target = Math.round(max * volume / 100f);
        // The mute state is always adjusted first. When muting, the level is left unchanged, but
        // target is still returned.
        audioManager.adjustStreamVolume(streamType, mute? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        if (!mute) {
            audioManager.setStreamVolume(streamType, target, 0);
            // A read-back mismatch throws, which drives withRetry to try again.
            if (audioManager.getStreamVolume(streamType) != target) throw new Exception("update not work");
        }
        return target;
    }

    private void logPowerChange(String to, String via, final String src) {
        Boolean hpd = hpdState.getValue();
        Boolean cec = standbyState.getValue();
        Tag tag = Tag.DISP;
        LogEvent event = LogEvent.DISP_CMD;
        // A command that used no channel is logged at WARN.
        Level level = "none".equals(via) ? Level.WARN : Level.NOTICE;
        // hpd is "1" only when hpdState is true. tv reads "unknown" until the first CEC report,
        // then "on" or "standby".
        AppLog.log(tag, event, level,
                "to", to, "via", via, "src", src,
                "hpd", Boolean.TRUE.equals(hpd) ? "1" : "0",
                "tv", !cecReported ? "unknown"
                        : (Boolean.TRUE.equals(cec) ? "on"
                        : "standby"));
    }
}
