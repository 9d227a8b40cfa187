package app.display;

import android.content.Context;
import android.hardware.hdmi.HdmiControlManager;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.hardware.hdmi.HdmiPlaybackClient;
import android.view.KeyEvent;

/**
 * The TV over HDMI-CEC, through the platform's playback client. Without the HDMI-CEC service
 * (no permission, not a playback device) nothing is supported and every command reports "none".
 * Commands return the channel used: "cec", "tv", "otp" or "none".
 */
public class CecAdapter {

    /** Told the TV's power state whenever CEC reports it (true = on). */
    public interface PowerListener {
        void onPowerChanged(boolean on);
    }

    private final HdmiPlaybackClient client;
    private PowerListener powerListener;
    private volatile Boolean powerStatus;
    private volatile boolean muted;

    public CecAdapter(Context context) {
        HdmiPlaybackClient playbackClient = null;
        try {
            Object service = context.getSystemService(Context.HDMI_CONTROL_SERVICE);
            if (service instanceof HdmiControlManager) {
                playbackClient = ((HdmiControlManager) service).getPlaybackClient();
            }
        } catch (RuntimeException ignored) {
            // a privileged API; refused on most devices
        }
        this.client = playbackClient;
    }

    public void setPowerListener(PowerListener listener) {
        this.powerListener = listener;
        refresh();
    }

    public boolean isSupported() {
        return client != null;
    }

    public boolean supportsOtp() {
        return client != null;
    }

    /** Asks the TV for its power state; the answer goes to the power listener. */
    public void refresh() {
        if (client == null) return;
        client.queryDisplayStatus(this::onDisplayStatus);
    }

    private void onDisplayStatus(int status) {
        Boolean on;
        if (status == HdmiControlManager.POWER_STATUS_ON
                || status == HdmiControlManager.POWER_STATUS_TRANSIENT_TO_ON) {
            on = Boolean.TRUE;
        } else if (status == HdmiControlManager.POWER_STATUS_STANDBY
                || status == HdmiControlManager.POWER_STATUS_TRANSIENT_TO_STANDBY) {
            on = Boolean.FALSE;
        } else {
            return;
        }
        powerStatus = on;
        PowerListener listener = powerListener;
        if (listener != null) {
            listener.onPowerChanged(on);
        }
    }

    /** The TV's last reported power state, null while unknown. */
    public Boolean getPowerStatus() {
        return powerStatus;
    }

    /** Wakes the TV; one-touch-play also makes this device the source when the TV was off. */
    public String turnOn() {
        if (client == null) return "none";
        sendKey(KeyEvent.KEYCODE_WAKEUP);
        if (Boolean.FALSE.equals(powerStatus)) {
            client.oneTouchPlay(result -> refresh());
        }
        refresh();
        return "cec";
    }

    public String turnOff() {
        if (client == null) return "none";
        client.sendStandby();
        refresh();
        return "cec";
    }

    /** "tv" when the TV itself is the active source, "cec" for another device, else "none". */
    public String getActiveSource() {
        if (client == null) return "none";
        HdmiDeviceInfo source = client.getActiveSource();
        if (source == null) return "none";
        return source.getLogicalAddress() == 0 ? "tv" : "cec";
    }

    /** Mutes or unmutes the TV; returns whether the TV is now in the asked state. */
    public boolean setCecMute(boolean mute) {
        if (client == null) return false;
        if (muted != mute) {
            client.sendVolumeKeyEvent(KeyEvent.KEYCODE_VOLUME_MUTE, true);
            client.sendVolumeKeyEvent(KeyEvent.KEYCODE_VOLUME_MUTE, false);
            muted = mute;
        }
        return true;
    }

    private void sendKey(int keyCode) {
        client.sendKeyEvent(keyCode, true);
        client.sendKeyEvent(keyCode, false);
    }
}
