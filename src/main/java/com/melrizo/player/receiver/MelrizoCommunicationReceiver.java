/*
 * Dispatches incoming broadcasts by action and logs each one before acting. A device-info request
 * sends the stored session request and device. The two admin actions store a boolean extra through
 * setAdminConnected, each with a different first argument. The auto-update action switches the
 * saved setting and reapplies it, and the export action starts a log export whose outcome a
 * callback logs later. Everything except the export runs synchronously in onReceive, using state
 * held by the App singleton.
 */
package com.melrizo.player.receiver;

import kotlin.Unit;

import app.logging.DeviceConnector;

import repository.AutoUpdateRepository;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.data.updater.UpdateAppWorker;
import com.melrizo.player.util.DeviceInfoSender;
import com.melrizo.player.vo.AutoUpdate;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;

import java.io.File;

public class MelrizoCommunicationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent stops here. A null action is still logged but matches no branch, because
        // each test calls equals on the constant rather than on the action.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        AppLog.log(Tag.PERIPH, LogEvent.BR_TX, Level.DEBUG, "ev", "rx",
                "what", action);
        if ("com.melrizo.action.OPTISIGN_PLAYER".equals(action)) {
            sendDeviceInfo(context);
        } else if ("com.melrizo.action.CONNECT_WIFI_ADMIN".equals(action)) {
            // A missing extra reads as false, so it is stored the same as an explicit false.
            boolean isAdmin = intent.getBooleanExtra("adminConnected", false);
            App.getInstance().preferences.setAdminConnected(1, isAdmin);
        } else if ("com.melrizo.action.SETUP_DEVICE_ADMIN".equals(action)) {
            boolean isAdmin = intent.getBooleanExtra("adminConnected", false);
            App.getInstance().preferences.setAdminConnected(2, isAdmin);
        } else if ("com.melrizo.action.AUTO_UPDATE".equals(action)) {
            boolean disable = intent.getBooleanExtra("disable", false);
            setAutoUpdate(context, disable);
        } else if ("com.melrizo.action.EXPORT_LOGS".equals(action)) {
            exportLogs();
        }
    }

    /**
     * Starts an asynchronous log export and logs its result. Logs a refusal
     * when {@link App#getLogExporter} returns null.
     */
    private void exportLogs() {
        try {
            DeviceConnector exporter = App.getInstance().getLogExporter();
            if (exporter == null) {
                AppLog.log(Tag.RING, LogEvent.LOG_STATE, Level.WARN,
                        "ev", "export_refused", "reason", "gated_off");
                return;
            }
            exporter.runAsync(zip -> exportDone((File) zip));
        } catch (Throwable t) {
            AppLog.log(Tag.RING, LogEvent.LOG_STATE, Level.ERROR, "ev",
                    "export_failed", "src", "player", "cause",
                    t.getClass().getSimpleName());
        }
    }

    /**
     * Returning Unit.INSTANCE lets the callback lambda yield Kotlin's Unit as its value. ok is 1
     * for a zip and 0 for null.
     */
    private static Unit exportDone(File zip) {
        AppLog.info(Tag.RING, LogEvent.LOG_STATE, "ev", "export_done",
                "src", "player", "ok", zip != null ? "1" : "0");
        return Unit.INSTANCE;
    }

    private void sendDeviceInfo(Context context) {
        App app = App.getInstance();
        DeviceRequest request = app.sessionStore.getRequest();
        Device device = app.sessionStore.getDevice();
        // With either one missing, nothing is sent and nothing beyond the receipt entry is logged.
        if (request != null && device != null) {
            DeviceInfoSender.send(context, request, device);
        }
    }

    private void setAutoUpdate(Context context, boolean disable) {
        AppLog.info(Tag.PERIPH, LogEvent.BR_TX, "ev", "rx", "what",
                "autoUpdate", "disable", disable ? "1" : "0");
        App app = App.getInstance();

        AutoUpdateRepository repository = app.sessionStore;
        AutoUpdate autoUpdate = repository.getAutoUpdate();

        // Acts only on a change. If the stored setting is already off, disable=true does nothing;
        // if it is not off, disable=true saves autoUpdateOff and passes it to
        // UpdateAppWorker.applyUpdate.
        if (autoUpdate.isOff() != disable) {
            autoUpdate = (disable) ? AutoUpdate.autoUpdateOff() : AutoUpdate.autoUpdateDefault();
            repository.saveAutoUpdate(autoUpdate);
            UpdateAppWorker.applyUpdate(context, autoUpdate);
        }
    }
}
