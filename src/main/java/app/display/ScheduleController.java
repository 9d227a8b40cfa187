package app.display;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Single;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.databinding.ObservableFloat;

import serial.CecState;
import app.mdm.CommandResult;
import app.mdm.DeviceControl;
import app.mdm.MdmCommandHandler;
import scheduler.SchedulerProvider;
import io.socket.backo.Backoff;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.util.CecHub;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.Range;
import com.melrizo.player.vo.ScheduleFeature;
import com.melrizo.player.vo.ScheduleItem;

import java.util.Objects;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Derives the desired display state (power, volume, mute, brightness, COM commands) from the OPS
 * schedule every 5 seconds and applies it, either directly over CEC/RS-232 or through the MDM
 * display driver.
 */
public class ScheduleController implements CecHub.CecListener {

    private final SchedulerProvider scheduler;
    private final HdmiDisplayController device;
    public final CecHub hub;
    private final ObservableFloat brightness;
    private final boolean directCec;  // power, RS-232 and COM commands are applied directly, not via the MDM driver
    private final DeviceControl displayDriver;  // MDM display driver; may be null
    private final Listener listener;

    private AppConfig config;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable evalTimer;
    private Disposable hdmiTimer;

    /** Desired state derived from the schedule. null = not yet derived. */
    private OperationalSchedule state;

    static final long HORIZON_MS = TimeUnit.DAYS.toMillis(9); // subtracted from the earliest start for the clock-hold floor

    /**
     * True while a power-on is being re-issued until the display confirms it (direct CEC only).
     * Attempts are spaced by the exponential {@link BackoffPolicy}.
     */
    private boolean chasing = false;
    private final Backoff backoff = new Backoff()
            .setMin(30_000).setMax(30 * 60_000L).setFactor(2);
    private long deadlineMs = 0;   // elapsedRealtime at which the next chase attempt is due
    private int reconcileCount = 0;
    private long chaseStartMs = 0;

    /** Wall-clock source, replaceable so the time math can be exercised without the real clock. */
    interface Clock { long now(); }
    Clock clock = System::currentTimeMillis;

    /** Counter for the eval heartbeat (every 720 x 5s ticks = 1h). */
    private int heartbeatCount = 0;
    private volatile boolean cecFailed = false;   // log transitions, not every failed tick
    private volatile boolean exhausted = false;   // log transitions: no window left
    private volatile boolean clockHeld = false;   // log transitions: wall clock hasn't reached the floor
    private Boolean mdmReady;   // last mdm_ready; a false->true edge triggers a re-apply

    public ScheduleController(SchedulerProvider scheduler, HdmiDisplayController device, CecHub hub,
            ObservableFloat brightness, boolean directCec, Listener listener, DeviceControl displayDriver) {
        this.scheduler = scheduler;
        this.device = device;
        this.hub = hub;
        this.brightness = brightness;
        this.directCec = directCec;
        this.displayDriver = displayDriver;
        this.hub.addListener(this);
        this.listener = listener;
        if (!directCec && displayDriver != null) {
            // Re-apply the last derived state when the MDM side becomes ready again.
            disposables.add(displayDriver.getDeviceStatus()
                    .observeOn(scheduler.main())
                    .subscribe(status -> onMdmReady((Boolean) status),
                            e -> logSubscriberDead((Throwable) e)));
        }
    }

    /** Resolves the schedule windows at the current wall-clock time. */
    static Window findActiveWindow(List<ScheduleItem> items) { return findWindowAt(items, System.currentTimeMillis()); }

    /**
     * Resolves the schedule at {@code now}. An item covers [start, end + 1 minute). Returns the first
     * item covering {@code now} with the time left in it, and the first item starting after
     * {@code now} with the delay until its start. Items without a range or with unparseable or
     * empty dates are skipped.
     */
    static Window findWindowAt(List<ScheduleItem> items, long now) {
        // The loop walks items in list order, so "first" means first in the list, not earliest in
        // time. Both results are found in one pass.
        ScheduleItem active = null, next = null;
        long nextDelay = 0, activeRemaining = 0;
        if (items != null) for (ScheduleItem it : items) {
            if (it.range == null) continue;
            long start = DateUtils.parseIsoLocal(it.range.startDate);
            long end = DateUtils.parseIsoLocal(it.range.endDate);
            // Items are skipped when a date doesn't parse to a positive value or when end is not
            // strictly after start, so equal or reversed ranges never count.
            if (start > 0 && end > 0 && end - start > 0) {
                Calendar eom = Calendar.getInstance();
                eom.setTimeInMillis(end);
                // The end minute is inclusive. For example, an end of 10:00 gives endExclusive
                // 10:01, and at 10:00:30 the item is active with 30 000 ms remaining.
                eom.add(Calendar.MINUTE, 1);
                long endExclusive = eom.getTimeInMillis();
                // The `active == null` check keeps the first covering item, so a later overlapping
                // item never replaces it.
                if (active == null && now >= start && now < endExclusive) {
                    activeRemaining = endExclusive - now;
                    active = it;
                }
                if (next == null) {
                    long nd = start - now;
                    // A start equal to now gives nd = 0, so it is not treated as a next window.
                    // That item is already active from this tick.
                    if (nd > 0) {
                        next = it;
                        nextDelay = nd;
                    }
                }
            }
            // Once both results are found, later items cannot change them, so the loop stops.
            if (active != null && next != null) break;
        }
        return new Window(active, activeRemaining, next, nextDelay);
    }

    /** Human-readable window range for the status text. */
    private String formatRange(Range r) {
        try {
            long start = DateUtils.parseIsoLocal(r.startDate);
            long end = DateUtils.parseIsoLocal(r.endDate);
            if (start > 0 && end > 0) {
                Calendar s = Calendar.getInstance(); s.setTimeInMillis(start);
                Calendar e = Calendar.getInstance(); e.setTimeInMillis(end); e.add(Calendar.MINUTE, 1);
                return DateUtils.formatTime12h(s.getTime()) + " - " + DateUtils.formatTime12h(e.getTime());
            }
        } catch (Exception ignored) {}
        return null;
    }

    private void applyPower(AppConfig config, boolean on) {
        try {
            if (directCec) {
                if (state.externalCom && state.isRs232Controllable()) {
                    hub.sendPower(!on);
                    device.notifyRs232Power(!on, "sched");
                }
                if (state.isPowerControllable()) {
                    if (on) { device.beginWakeWindow(); device.notifyOnce("sched"); }
                    else device.turnOffDisplay("sched");
                }
            } else if (displayDriver != null && displayDriver.isHdmiCecSupported()
                    && state.isPowerControllable()) {
                // Fire-and-forget; the outcome is ignored.
                displayDriver.setDisplayPower(on)
                        .subscribe(result -> onDisplayPower((CommandResult) result), t -> ignoreError((Throwable) t));
            }
        } catch (Exception e) {
        }
    }

    /** Result of the MDM display-power command; nothing is done with it. */
    private static void onDisplayPower(CommandResult result) { }

    /** Error of the MDM display-power command; nothing is done with it. */
    private static void ignoreError(Throwable t) { }

    private static void logSubscriberDead(Throwable t) {
        AppLog.info(Tag.MDM, LogEvent.SUB_DEAD, "sub", "mdm_ready_sched", "cause", MdmCommandHandler.errorCode(t));
    }

    private void resetChase() {
        reconcileCount = 0;
        chaseStartMs = SystemClock.elapsedRealtime();
        backoff.reset();
        armTimer();
    }

    private void armTimer() { deadlineMs = SystemClock.elapsedRealtime() + backoff.duration(); }

    private void endChase(String cause) {
        if (chasing) {
            AppLog.log(Tag.DISP, LogEvent.DISP_CHASE, Level.NOTICE,
                    "end", cause, "n", backoff.getAttempts(),
                    "dur_s", (SystemClock.elapsedRealtime() - chaseStartMs) / 1000L);
        }
        chasing = false;
        deadlineMs = 0;
        backoff.reset();
        device.endWakeWindow();
    }

    /**
     * Clock-hold floor: the earliest start minus {@link #HORIZON_MS}, never earlier than
     * 2026-01-01T00:00:00Z; that date itself when no start parses.
     */
    static long earliestStart(List<ScheduleItem> items) {
        long earliest = Long.MAX_VALUE;
        if (items != null) for (ScheduleItem it : items) {
            if (it == null || it.range == null) continue;
            long s = DateUtils.parseIsoLocal(it.range.startDate);
            if (s > 0 && s < earliest) earliest = s;
        }
        // For example, if the earliest start is 10 days past the constant, the floor is that
        // constant plus 1 day. A floor below the constant is raised to it.
        return earliest == Long.MAX_VALUE
                ? 1767225600000L
                : Math.max(1767225600000L, earliest - HORIZON_MS);
    }

    /** Why the schedule is or isn't armed, as a tag for the logs. */
    static String scheduleStatus(Device device) {
        if (device == null || !device.isPaired()) return "dropped:not_paired";
        FeatureRest f = device.feature;
        if (f == null) return "dropped:no_feature";
        if (f.isScheduleOps(device.scheduleOps)) return "armed";
        if (TextUtils.isEmpty(f.scheduleOpsId)) return "dropped:no_schedule";
        if ("none".equals(f.scheduleOpsId)) return "dropped:none";
        return "dropped:no_items";
    }

    public boolean isArmed(Device device) { return "armed".equals(scheduleStatus(device)); }

    private void onError(Throwable t) { clearState(); }

    /** Stops evaluation and drops the derived state, notifying the listener if the power state changes. */
    public void clearState() {
        cancelEval();
        OperationalSchedule prev = state;
        if (prev != null) {
            state = null;
            notifyPowerChanged(prev);
        }
    }

    /**
     * Rebinds to a new device snapshot: cancels the previous evaluation and HDMI lock timer, then
     * either starts a 5-second evaluation loop (schedule armed) or, if a state was derived before,
     * restores power and drops that state.
     */
    public void bind(Device device, AppConfig config) {
        cancelEval();
        this.config = config;
        cecFailed = false;
        exhausted = false;

        String status = scheduleStatus(device);
        logBinding(device, status);

        if ("armed".equals(status)) {
            // Evaluation holds until the wall clock reaches this floor.
            long earliest = earliestStart(device.scheduleOps);
            heartbeatCount = 0;
            // The first tick fires immediately and then every 5 s. Each tick derives a state,
            // which is handed to evaluate on scheduler.g(). An error from the stream ends it
            // through onError, which clears the state.
            evalTimer = Observable.interval(0L, 5L, TimeUnit.SECONDS, scheduler.computation())
                    .concatMapMaybe(tick -> deriveState(earliest, device, (Long) tick))
                    .observeOn(scheduler.main())
                    .subscribe(next -> evaluate(config, (OperationalSchedule) next),
                            t -> onError((Throwable) t));
        } else if (state != null) {
            OperationalSchedule prev = state;
            // Power is restored and the listener notified only when a state was derived earlier.
            // With no prior state there is nothing to undo.
            if (directCec) this.device.acquireWake();
            boolean wasOn = prev.isPowerOn();
            // applyPower reads `state`, so it must run while `state` still holds prev. Nulling
            // first would make it throw inside its own catch and do nothing.
            if (!wasOn) applyPower(config, true);   // restore power before dropping the state
            state = null;
            notifyPowerChanged(prev);
        }
    }

    /**
     * Logs once per bind why the schedule is or isn't armed, with the item count, the first start,
     * the last end, the next edge and the time zone.
     */
    private void logBinding(Device device, String status) {
        try {
            List<ScheduleItem> items = device != null ? device.scheduleOps : null;
            String first = null, last = null, next = null;
            if (items != null) {
                long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE;
                for (ScheduleItem it : items) {
                    if (it == null || it.range == null) continue;
                    long s = DateUtils.parseIsoLocal(it.range.startDate);
                    long e = DateUtils.parseIsoLocal(it.range.endDate);
                    if (s > 0 && s < lo) { lo = s; first = it.range.startDate; }
                    if (e > 0 && e > hi) { hi = e; last = it.range.endDate; }
                }
                // Next edge: the active window's end, else the next window's start.
                Window w = findWindowAt(items, clock.now());
                if (w.item != null) next = w.item.range.endDate;
                else if (w.nextItem != null) next = w.nextItem.range.startDate;
            }
            AppLog.log(Tag.SCHED, LogEvent.SCHED_EVAL, Level.NOTICE, "ev", "bind", "dec", status,
                    "n", items != null ? items.size() : 0, "first", first, "last", last,
                    "next", next, "tz", TimeZone.getDefault().getID());
        } catch (Exception ignored) {
            // diagnostics only — never break the bind
        }
    }

    private void notifyPowerChanged(OperationalSchedule prev) {
        try {
            if (powerCode(prev) != currentPowerCode()) listener.onChange();
        } catch (Exception e) {
        }
    }

    /** Window info resolved at one instant. */
    static class Window {
        final ScheduleItem item, nextItem;
        final long remainingMs, nextDelayMs;
        Window(ScheduleItem i, long rem, ScheduleItem ni, long nd) {
            item = i; remainingMs = rem; nextItem = ni; nextDelayMs = nd;
        }
    }

    /** Power decision for a device snapshot. */
    public static final class Decision {
        /** Whether the schedule currently puts the display on. */
        public final boolean on;
        /** When off: ms until the next start (0 = none); 0 when on. */
        public final long delayMs;
        public Decision(boolean on, long delayMs) {
            this.on = on;
            this.delayMs = delayMs;
        }
    }

    /** Power decision at the current time; on when there is no device or feature. */
    public static Decision decide(Device device) {
        // With no device or feature, the display stays on with no countdown.
        if (device == null || device.feature == null) return new Decision(true, 0L);
        boolean onOnLoss = device.feature.isGlobalOps;
        boolean heavy = device.has4ZoneHeavy();
        Window w = findActiveWindow(device.scheduleOps);
        boolean on = OperationalSchedule.isOnState(powerFor(w, onOnLoss, heavy));
        long delay = !on ? delayFor(w, onOnLoss, heavy) : 0L;
        return new Decision(on, delay);
    }

    static long delayFor(Window w, boolean onOnLoss, boolean heavy) {
        // While a window is active, this returns its remaining time even when that window's power
        // is off. decide relies on this to report when an off window ends.
        if (w.item != null) return w.remainingMs;
        if (isPending(w, onOnLoss, heavy)) return w.nextDelayMs;
        return 0L;
    }

    static String powerFor(Window w, boolean onOnLoss, boolean heavy) {
        if (w.item != null) {
            ScheduleFeature f = w.item.feature;
            // An active item without a feature falls back to "on".
            return f != null ? f.power : "on";
        }
        // With no active window, global ops without the 4-zone heavy layout keeps the display on.
        // Otherwise the display is off only while a later window exists, and on once the schedule
        // is exhausted.
        if (onOnLoss && !heavy) return "on";
        return w.nextItem != null ? "off" : "on";
    }

    /** No window active, a later one exists, and the global-ops fallback doesn't keep the display on. */
    private static boolean isPending(Window w, boolean onOnLoss, boolean heavy) {
        return w.item == null && w.nextItem != null && !(onOnLoss && !heavy);
    }

    /** One eval tick: empty while the wall clock is before the floor, else the derived state. */
    private MaybeSource deriveState(long earliest, Device device, Long tick) {
        // An empty tick never reaches evaluate. The previous state and everything already applied
        // stay as they are until the clock reaches the floor.
        if (!clockReached(earliest)) return Maybe.empty();
        return deriveAsync(device)
                .toMaybe()
                .doOnSuccess(ok -> clearCecFailure((OperationalSchedule) ok))
                .doOnError(t -> logCecFailure((Throwable) t))
                .onErrorComplete();
    }

    private void clearCecFailure(OperationalSchedule ok) {
        cecFailed = false;
    }

    private void logCecFailure(Throwable t) {
        // The cecFailed flag is cleared by the next successful derive, so only the first failure
        // in a run is logged.
        if (!cecFailed) {
            cecFailed = true;
            AppLog.info(Tag.DISP, LogEvent.DISP_STATE, "ev", "cec_derive_failed",
                    "cause", t.getClass().getSimpleName());
        }
    }

    /** Defers {@link #buildState} to subscription time. */
    private Single deriveAsync(Device device) {
        // The build is deferred so that a throw, such as from a device without a feature, lands in
        // the stream's error handling. It does not propagate to deriveState's caller.
        return Single.fromCallable(() -> buildState(device));
    }

    /** True iff the wall clock has reached {@code hold}. Logs when the hold starts and when it ends. */
    boolean clockReached(long hold) {
        long now = clock.now();
        boolean ready = now >= hold;
        // `clockHeld` holds the previous tick's result, so the warning and the recovery line are
        // each logged once per transition.
        if (!ready && !clockHeld) AppLog.log(Tag.SCHED, LogEvent.SCHED_EVAL, Level.WARN, "ev", "clock_hold", "now", now, "floor", hold);
        else if (ready && clockHeld) AppLog.debug(Tag.SCHED, LogEvent.SCHED_EVAL, "ev", "clock_ok");
        clockHeld = !ready;
        return ready;
    }

    /** On a false→true mdm_ready edge, re-applies mute and power from the last derived state. */
    void onMdmReady(boolean ready) {
        Boolean prev = mdmReady;
        mdmReady = ready;
        // Only a false→true change re-applies. null→true (the first value), true→true and any
        // →false do nothing.
        if (!ready || !Boolean.FALSE.equals(prev)) return;   // only a false→true edge
        OperationalSchedule s = state;
        if (s == null) return;   // nothing derived yet
        AppLog.info(Tag.CFG, LogEvent.CFG_APPLY, "src", "sched", "ev", "mdm_ready_reapply");
        try { MuteSync.sync(displayDriver, "sched", null, s.mute); }
        catch (Exception e) {
            AppLog.log(Tag.AUD, LogEvent.AUD_VOL, Level.WARN,
                    "by", "sched", "via", "ema", "ok", "0",
                    "cause", MdmCommandHandler.errorCode(e));
        }
        // The mute is synced before power. If the mute fails, power is still re-applied.
        applyPower(config, s.isPowerOn());
    }

    public int currentPowerCode() { return powerCode(state); }

    /** 0 = on or no state, 1 = off with global ops, 2 = off otherwise. */
    private int powerCode(OperationalSchedule st) {
        // For example, an off state with global ops gives 1, an off state without gives 2, and an
        // on state or null gives 0. notifyPowerChanged compares these codes, not powerType itself.
        if (st != null && !st.isPowerOn()) return st.isGlobalOps() ? 1 : 2;
        return 0;
    }

    /** True when there was no previous state or its power type or external-COM flag differs. */
    static boolean differs(OperationalSchedule prev, OperationalSchedule next) {
        // Only powerType and externalCom count. Volume, brightness, commands and remainingMs
        // changes are handled by their own checks in evaluate. A move between "on" and "cec-on"
        // still counts as a change.
        return prev == null || !Objects.equals(prev.powerType, next.powerType)
                || prev.externalCom != next.externalCom;
    }

    /**
     * Builds the desired state: feature defaults, overridden by the active window's feature, with
     * the power type, countdown, HDMI lock and, when pending, the next window's range text.
     */
    private OperationalSchedule buildState(Device device) {
        FeatureRest f = device.feature;
        OperationalSchedule next = new OperationalSchedule(f.externalCom, f.isGlobalOps,
                f.volume, f.brightness, device.muted);
        Window w = findWindowAt(device.scheduleOps, clock.now());
        updateExhausted(w);
        ScheduleFeature sf = w.item != null ? w.item.feature : null;
        // Without an active item's feature, the feature-level defaults and the device mute are
        // used unchanged.
        if (sf != null) {
            next.volume = sf.volume;
            next.brightness = sf.brightness;
            next.mute = sf.isMute;
            next.comCommands = sf.comCommands;
        }
        boolean onOnLoss = f.isGlobalOps;
        boolean heavy = device.has4ZoneHeavy();
        next.setPower(powerFor(w, onOnLoss, heavy), delayFor(w, onOnLoss, heavy),
                sf != null && sf.hdmiLock);
        // The range text is only set while waiting for a later window, so an on state or an
        // exhausted schedule has a null windowText.
        if (isPending(w, onOnLoss, heavy)) next.windowText = formatRange(w.nextItem.range);
        return next;
    }

    /** Logs once when neither an active nor a later window is left. */
    private void updateExhausted(Window w) {
        boolean none = w.item == null && w.nextItem == null;
        if (none && !exhausted) AppLog.log(Tag.SCHED, LogEvent.SCHED_EVAL, Level.WARN, "ev", "exhausted");
        exhausted = none;
    }

    /** Commits the new state and applies whatever changed; rolls back on failure. */
    private void evaluate(AppConfig config, OperationalSchedule next) {
        OperationalSchedule prev = state;
        // Heartbeat every 720th tick (1h); its own guard so it can never break evaluation.
        if (++heartbeatCount % 720 == 0) {
            try {
                AppLog.debug(Tag.SCHED, LogEvent.SCHED_EVAL, "ev", "hb",
                        "want", next.powerType, "rem_s", next.remainingMs / 1000L);
            } catch (Exception ignored) {
            }
        }
        try {
            // `state` is assigned before the apply steps because each of them reads `state` and
            // diffs it against prev. The steps that catch their own exceptions never reach the
            // rollback; a throw from updateChase or an earlier step does.
            state = next;
            if (prev == null || !Objects.equals(prev.powerType, next.powerType))
                AppLog.debug(Tag.SCHED, LogEvent.SCHED_EVAL,
                        "src", next.externalCom ? "rs232" : "ops",
                        "want", next.powerType, "have", prev == null ? "unknown" : prev.powerType,
                        "win", next.windowText);
            applyBrightness(prev);
            applyVolume(prev);
            updateChase(config, prev);
            syncHdmiLock(config);
            applyCommands(prev);
            notifyPowerChanged(prev);
        } catch (Exception e) {
            // After a rollback, the next tick diffs against prev again, so the changed outputs are
            // attempted again.
            state = prev;   // keep the last good state
            AppLog.info(Tag.DISP, LogEvent.DISP_STATE, "ev", "cec_eval_failed",
                    "cause", e.getClass().getSimpleName());
        }
    }

    private void applyBrightness(OperationalSchedule prev) {
        try {
            // Brightness is pushed on the first state and afterwards only when the value changes.
            if (prev == null || state.brightnessChanged(prev))
                brightness.set(state.dimRatio());
        } catch (Exception e) {
        }
    }

    private void applyCommands(OperationalSchedule prev) {
        try {
            // COM commands are sent only on the direct path with external COM. They are re-sent
            // when the list changes, not on every tick.
            if (directCec && state.externalCom) {
                if (prev == null || state.commandsChanged(prev)) {
                    List cmds = state.comCommands;
                    if (cmds != null && !cmds.isEmpty()) {
                        for (Object cmd : state.comCommands) hub.sendCommand((String) cmd);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void applyVolume(OperationalSchedule prev) {
        try {
            if (prev == null || state.stateChanged(prev)) {
                // With MDM HDMI-CEC the mute goes through the driver; otherwise through the display controller.
                if (displayDriver != null && displayDriver.isHdmiCecSupported()) {
                    MuteSync.sync(displayDriver, "sched",
                            prev == null ? null : prev.mute, state.mute);
                } else {
                    device.applyVolume(state.mute, state.volume, "sched");
                }
            }
        } catch (Exception e) {
        }
    }

    private void syncHdmiLock(AppConfig config) {
        try {
            // A running timer is the marker for an active lock. It is only started or stopped when
            // that disagrees with `wanted`, so an already running timer keeps its schedule.
            boolean wanted = directCec && state.isPowerOn() && state.isPowerControllable() && state.hdmiLock;
            if (wanted != (hdmiTimer != null)) scheduleHdmiLock(config, wanted);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceived(String message) {
    }

    @Override
    public void onStateChanged(CecState status) {
    }

    /** When the display reports power on, re-sends the RS-232 power state and the COM commands. */
    @Override
    public void onConnectionChanged(boolean on) {
        // Only a power-on report re-sends. A display that just came up has not seen the RS-232
        // power state or the COM commands.
        if (!on) return;
        if (state == null) return;
        if (state.externalCom) {
            if (state.isRs232Controllable()) hub.sendPower(!state.isPowerOn());
            List cmds = state.comCommands;
            if (cmds != null && !cmds.isEmpty()) for (Object cmd : state.comCommands) hub.sendCommand((String) cmd);
        }
    }

    /** ON chase (directCec): re-issue display-on with backoff until the display confirms power-on. */
    private void reconcile() {
        try {
            if (!directCec || !chasing || !state.isPowerControllable()) return;
            // reconcile runs once per 5 s tick while the chase lasts, so onResume is called on the
            // first call and then every 6th call, roughly every 30 s.
            if (reconcileCount++ % 6 == 0) device.onResume();
            if (device.hasCecChange() && device.isDisplayOn()) {
                endChase("confirmed");
                return;
            }
            // Retries follow the backoff configured as 30 s initially, doubling, capped at 30 min.
            // The retry happens only once the deadline set by armTimer has passed.
            if (SystemClock.elapsedRealtime() >= deadlineMs) {
                device.turnOnWithSource("reconcile");
                armTimer();
            }
        } catch (Exception e) {
        }
    }

    /** On a power change, enters or leaves the ON chase and applies power; otherwise keeps chasing while on. */
    private void updateChase(AppConfig config, OperationalSchedule prev) {
        boolean on = state.isPowerOn();
        if (differs(prev, state)) {
            // The chase applies only when turning on over direct CEC with a CEC-controllable power
            // type. Any other change ends a running chase.
            boolean suppress = on && directCec && state.isPowerControllable();
            if (!suppress && chasing) endChase("window_closed");
            else chasing = suppress;
            if (suppress) resetChase();
            // Power is applied on every differing state, whether or not a chase begins.
            applyPower(config, on);
        } else if (on) {
            // With unchanged power, reconcile runs only while on. An off state never re-issues
            // anything.
            reconcile();
        }
    }

    private void scheduleHdmiLock(AppConfig config, boolean start) {
        if (start) {
            // A missing config or a non-positive value uses a 60-minute period.
            int periodMin = config != null && config.opsScheduleHdmiLock > 0
                    ? config.opsScheduleHdmiLock
                    : 60;
            hdmiTimer = Observable.interval(periodMin, TimeUnit.MINUTES, scheduler.computation())
                    .observeOn(scheduler.main())
                    .subscribe(tick -> onHdmiTick((Long) tick));
        } else {
            cancelHdmi();
        }
    }

    private void onHdmiTick(Long tick) {
        // Ticks that arrive after the state was cleared do nothing.
        if (state != null) device.wakeForLock();
    }

    private void cancelHdmi() {
        Disposable timer = hdmiTimer;
        if (timer != null) {
            timer.dispose();
            hdmiTimer = null;
        }
    }

    private void cancelEval() {
        Disposable timer = evalTimer;
        if (timer != null) {
            timer.dispose();
            evalTimer = null;
        }
        cancelHdmi();
    }

    public boolean isPowerOn() {
        // With no state this reports on, matching the "no schedule" default. readPowerOn
        // distinguishes that case by returning null.
        return state != null ? state.isPowerOn() : true;
    }

    /** Desired power-on, or null before the first derived state. */
    public Boolean readPowerOn() {
        return state != null ? state.isPowerOn() : null;
    }

    /** Range text of the pending window, or null. */
    public String getWindowText() {
        return state != null ? state.windowText : null;
    }

    /** Re-applies the derived mute and volume through the display controller. */
    public void reapplyVolume() {
        try {
            OperationalSchedule s = state;
            if (s != null) device.applyVolume(s.mute, s.volume, "sched_reapply");
        } catch (Exception e) {
        }
    }

    /** Cancels the evaluation, the HDMI lock timer and the MDM subscription, and leaves the hub. */
    public void dispose() {
        hub.removeListener(this);
        cancelEval();
        disposables.dispose();
    }

    /** True while the evaluation loop is subscribed. */
    public boolean isEvalActive() {
        return evalTimer != null && !evalTimer.isDisposed();
    }

    public interface Listener {
        void onChange();
    }
}
