/*
 * Turns each incoming device snapshot into a CecFeature, keeps it as the current feature, and
 * pushes only the parts that differ from the previous one. Brightness goes into the shared
 * observable, volume and mute go through MuteSync or the HDMI controller, and power goes through
 * CecHub and the HDMI controller when standalone or through DeviceControl otherwise. The stored
 * feature is replayed when CecHub calls onConnectionChanged(true) and when DeviceControl status
 * goes from false to true. The constructor registers the CecHub listener and the status
 * subscription, and dispose undoes both.
 */
package app.display;

import androidx.annotation.Nullable;
import androidx.databinding.ObservableFloat;

import serial.CecState;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.util.CecHub;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.vo.CecFeature;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.Range;
import com.melrizo.player.vo.ScheduleFeature;
import com.melrizo.player.vo.ScheduleItem;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Date;

import app.mdm.CommandResult;
import app.mdm.DeviceControl;
import app.mdm.MdmCommandHandler;

/**
 * Applies the device's CEC features (brightness, volume/mute, power, COM commands)
 * whenever a new device state arrives, and reapplies them when the MDM control
 * becomes ready again.
 */
public class CecSyncController implements CecHub.CecListener {

    private final HdmiDisplayController displayController;
    public final CecHub cecHub;
    private final ObservableFloat brightness;
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private final boolean standalone;
    private final DeviceControl powerControl;

    /**
     * Last feature applied. It is null until a usable device arrives or after one is rejected,
     * which makes the next feature count as new so that every part is applied in full.
     */
    private CecFeature feature;
    /**
     * Last ready value from DeviceControl. It is null before the first emission, so only a real
     * false followed by true counts as a rising edge.
     */
    private Boolean readyState;

    public CecSyncController(HdmiDisplayController displayController,
                             CecHub cecHub,
                             ObservableFloat brightness,
                             boolean standalone,
                             DeviceControl powerControl) {
        this.displayController = displayController;
        this.cecHub = cecHub;
        this.brightness = brightness;
        this.standalone = standalone;
        this.powerControl = powerControl;

        cecHub.addListener(this);

        // The ready subscription exists only in non-standalone mode with a DeviceControl, which is
        // why onReadyChanged can use powerControl without a null check. An error ends the stream
        // and is logged by logReadyError.
        if (!standalone && powerControl != null) {
            subscriptions.add(powerControl.getDeviceStatus()
                    .subscribe(ready -> onReadyChanged((Boolean) ready), t -> logReadyError((Throwable) t)));
        }
    }

    public void onDeviceChanged(@Nullable Device device) {
        // buildFeature returns null for a missing or unpaired device, a device without a feature,
        // or one under schedule ops. Clearing the stored feature then forces a full apply on the
        // next usable device.
        CecFeature cecFeature = buildFeature(device);
        if (cecFeature == null) {
            this.feature = null;
            return;
        }

        CecFeature oldFeature = this.feature;
        // The new feature is stored before the apply calls because each of them reads this.feature
        // and compares it with oldFeature.
        this.feature = cecFeature;

        applyBrightness(oldFeature);
        applyVolume(oldFeature);

        // Standalone mode drives power and COM commands itself. Otherwise power goes through
        // DeviceControl only when it reports HDMI-CEC support, and COM commands are not sent from
        // here.
        if (standalone) {
            if (cecFeature.powerEnable) applyPowerState(oldFeature);
            if (cecFeature.externalCom) sendComCommands(oldFeature);
        } else {
            if (powerControl != null && powerControl.isHdmiCecSupported() && cecFeature.powerEnable) {
                applyPower(oldFeature);
            }
        }
    }

    /**
     * Requests display power as the inverse of powerOff, on the first feature or when
     * isPowerChange reports a difference. Results and errors go to empty callbacks.
     */
    private void applyPower(@Nullable CecFeature oldFeature) {
        if (oldFeature == null || this.feature.isPowerChange(oldFeature)) {
            powerControl.setDisplayPower(!this.feature.powerOff)
                    .subscribe(CecSyncController::onPowerSet, CecSyncController::onError);
        }
    }

    private void applyPowerState(@Nullable CecFeature oldFeature) {
        if (oldFeature == null || this.feature.isPowerChange(oldFeature)) {
            // With external COM, the power state goes over CecHub and is logged as an rs232
            // change. Without it, the HDMI controller sleeps or wakes the display over its own CEC
            // path.
            if (this.feature.externalCom) {
                cecHub.sendPower(this.feature.powerOff);
                displayController.notifyRs232Power(this.feature.powerOff, "feature");
            } else if (this.feature.powerOff) {
                displayController.sleepDisplay();
            } else {
                displayController.turnOnDisplay();
            }
        }
    }

    private void sendComCommands(@Nullable CecFeature oldFeature) {
        if (oldFeature == null || this.feature.isComCommandChange(oldFeature)) {
            // Commands are sent one by one in list order. A null or empty list sends nothing, even
            // when the list changed.
            if (this.feature.comCommands != null && !this.feature.comCommands.isEmpty()) {
                for (String cmd : this.feature.comCommands) {
                    cecHub.sendCommand(cmd);
                }
            }
        }
    }

    private void applyBrightness(@Nullable CecFeature oldFeature) {
        if (oldFeature == null || this.feature.isBrightnessChange(oldFeature)) {
            // The value from getBrightness is written unchanged, and observers of the shared
            // ObservableFloat react to it.
            brightness.set(this.feature.getBrightness());
        }
    }

    private void applyVolume(@Nullable CecFeature oldFeature) {
        // When DeviceControl supports HDMI-CEC, only the mute flag is synced, passing the previous
        // mute (null on first apply) alongside the new one. The volume level is used only on the
        // local audio path.
        if (oldFeature == null || this.feature.isVolumeChange(oldFeature)) {
            if (powerControl != null && powerControl.isHdmiCecSupported()) {
                MuteSync.sync(
                        powerControl,
                        "server",
                        oldFeature == null ? null : oldFeature.isMute,
                        this.feature.isMute);
            } else {
                displayController.applyVolume(
                        this.feature.isMute, this.feature.volume, "server");
            }
        }
    }

    // ---- CecHub.CecListener ----

    @Override
    public void onReceived(String mac) {
        // does nothing
    }

    @Override
    public void onStateChanged(CecState state) {
        // does nothing
    }

    @Override
    public void onConnectionChanged(boolean isUpgrade) {
        // Replays the stored external-COM state in full, not just changes. Nothing happens when
        // isUpgrade is false, no feature is stored, or the feature has no external COM. Power is
        // resent only when powerEnable is set.
        if (isUpgrade && feature != null && feature.externalCom) {
            if (feature.powerEnable) cecHub.sendPower(feature.powerOff);
            if (feature.comCommands != null && !feature.comCommands.isEmpty()) {
                for (String cmd : feature.comCommands) {
                    cecHub.sendCommand(cmd);
                }
            }
        }
    }

    @Nullable
    CecFeature buildFeature(@Nullable Device device) {
        // Null is returned for a missing or unpaired device, a missing feature, or when
        // isScheduleOps reports true for the device's scheduleOps.
        if (device == null || !device.isPaired()) return null;
        if (device.feature == null || device.feature.isScheduleOps(device.scheduleOps)) return null;
        // The mute flag is seeded from device.muted rather than from the feature; a schedule item
        // may still override it below.
        CecFeature cecFeature = new CecFeature(
                device.feature.externalCom,
                device.feature.volume,
                device.feature.brightness,
                device.muted
        );

        // isScheduleCec enables power handling through enablePowerOn before any schedule item is
        // examined.
        if (device.feature.isScheduleCec()) {
            cecFeature.enablePowerOn();
        }

        if (device.scheduleCEC == null || device.scheduleCEC.isEmpty()) return cecFeature;

        // Items whose feature is null are skipped. The first item with a feature overrides only
        // the fields whose isEnable flags are set, and the loop then stops.
        for (ScheduleItem scheduleItem : device.scheduleCEC) {
            ScheduleFeature scheduleFeature = scheduleItem.feature;
            if (scheduleFeature == null) continue;

            if (scheduleFeature.isEnableVolume) {
                cecFeature.volume = scheduleFeature.volume;
            }

            if (scheduleFeature.isEnableBrightness) {
                cecFeature.brightness = scheduleFeature.brightness;
            }

            if (scheduleFeature.isEnableMute) {
                cecFeature.isMute = scheduleFeature.isMute;
            }

            // Power-off needs the enable flag, powerOff and a range end more than one minute
            // ahead. With the end 30 minutes away, ms is 1_800_000 and enablePowerOff(1_800_000)
            // is called. With the end 30 seconds away, or already past, power-off is not enabled.
            if (scheduleFeature.isEnablePowerOff && scheduleFeature.powerOff) {
                Range r = scheduleItem.range;
                if (r != null) {
                    long ms = DateUtils.parseIsoLocal(r.endDate) - new Date().getTime();
                    if (ms > 60_000L) {
                        cecFeature.enablePowerOff(ms);
                    }
                }
            }

            // The schedule item's command list is handed to addComCommands only when its enable
            // flag is set.
            if (scheduleFeature.isEnableComCommands) {
                cecFeature.addComCommands(scheduleFeature.comCommands);
            }

            // only the first schedule item that carries a feature is applied
            break;
        }

        return cecFeature;
    }

    // ---- ready handling ----

    void onReadyChanged(boolean ready) {
        // The value is stored before the edge test, so every emission updates the history. For
        // example, null→true replays nothing, true→true replays nothing, and false→true replays.
        Boolean last = this.readyState;
        this.readyState = ready;
        // false→true 上升緣才重放
        if (!ready || !Boolean.FALSE.equals(last)) return;
        CecFeature f = this.feature;
        if (f == null) return;
        AppLog.log(Tag.CFG, LogEvent.CFG_APPLY, "src", "cec", "ev", "mdm_ready_reapply");
        // A null previous mute is passed, so the stored mute is synced as if new. The power
        // request is kept in subscriptions so dispose can cancel it, and its failure is logged
        // with the target state.
        MuteSync.sync(powerControl, "server", null, f.isMute);
        if (f.powerEnable) {
            subscriptions.add(powerControl.setDisplayPower(!f.powerOff)
                    .subscribe(CecSyncController::onResult, t -> logPowerError(f, t)));
        }
    }

    /**
     * Restores only mute and volume through the local audio path, labelled "reapply". Power,
     * brightness and COM commands are untouched, and nothing happens without a stored feature.
     */
    public void reapply() {
        CecFeature f = this.feature;
        if (f == null) return;
        displayController.applyVolume(f.isMute, f.volume, "reapply");
    }

    public void dispose() {
        // clear disposes the ready subscription and pending replay commands. The cecHub listener
        // is removed.
        cecHub.removeListener(this);
        subscriptions.clear();
    }

    // ---- callbacks ----

    private static void onPowerSet(CommandResult result) { }

    private static void onResult(CommandResult result) { }
    private static void onError(Throwable throwable) { }

    /**
     * Logs a failed replayed power request with the intended state, the channel label and the
     * error code from MdmCommandHandler.
     */
    private static void logPowerError(CecFeature f, Throwable throwable) {
        AppLog.log(Tag.DISP, LogEvent.DISP_CMD, Level.WARN,
                "to", f.powerOff ? "off" : "on",
                "via", "ema",
                "src", "reconcile",
                "cause", MdmCommandHandler.errorCode(throwable));
    }

    /**
     * Runs when the ready stream errors. After that no ready changes arrive, so replay on
     * readiness stops.
     */
    private static void logReadyError(Throwable throwable) {
        AppLog.log(Tag.MDM, LogEvent.SUB_DEAD,
                "sub", "mdm_ready_cec",
                "cause", MdmCommandHandler.errorCode(throwable));
    }
}
