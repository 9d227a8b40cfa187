package app.display;

import java.util.List;

public class OperationalSchedule {
    public int volume;
    public int brightness;
    public boolean mute;
    public List comCommands;

    public String windowText;
    public String powerType = "on"; // [ on | off | cec-on | cec-off | rs232-on | rs232-off ]

    public long remainingMs; // ms left in the active window, or until the next start; 0 when none

    /** HDMI lock flag of the active item. */
    public boolean hdmiLock;

    public final boolean externalCom; // drive RS-232 external com ports?
    public final boolean globalOps; // global ops flag of the feature

    public OperationalSchedule(boolean externalCom, boolean globalOps, int volume, int brightness, boolean mute) {
        this.externalCom = externalCom;
        this.globalOps = globalOps;
        this.volume = volume;
        this.brightness = brightness;
        this.mute = mute;
    }

    /** True unless the power type is off, cec-off or rs232-off (so null counts as on). */
    public static boolean isOnState(String powerType) {
        // Only the three listed off types count as off. Any other string, including an unknown
        // one, counts as on.
        return !"off".equals(powerType) && !"cec-off".equals(powerType) && !"rs232-off".equals(powerType);
    }

    /** Brightness as a 0..1 dim ratio (100 = no dimming). */
    public float dimRatio() {
        // For example, brightness 70 gives 0.3 and brightness 100 gives 0.
        return (100 - brightness) / 100f;
    }

    public boolean brightnessChanged(OperationalSchedule prev) {
        return brightness != prev.brightness;
    }

    public boolean commandsChanged(OperationalSchedule prev) {
        // A null list and an empty list count as equal.
        int size = comCommands != null ? comCommands.size() : 0;
        int prevSize = prev.comCommands != null ? prev.comCommands.size() : 0;
        if (size != prevSize) return true;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                // Lists of the same size count as unchanged when every previous command is
                // contained in the current list, regardless of order.
                if (!comCommands.contains(prev.comCommands.get(i))) return true;
            }
        }
        return false;
    }

    public boolean isGlobalOps() {
        return globalOps;
    }

    public boolean isPowerControllable() {
        // The rs232-* types are excluded, so they never drive display power through CEC or MDM.
        return "on".equals(powerType) || "off".equals(powerType)
                || "cec-off".equals(powerType) || "cec-on".equals(powerType);
    }

    /** The desired power-on from the current powerType. */
    public boolean isPowerOn() {
        return isOnState(powerType);
    }

    /** True for the power types that apply over RS-232 (excludes the cec-* ones). */
    public boolean isRs232Controllable() {
        return "on".equals(powerType) || "off".equals(powerType)
                || "rs232-off".equals(powerType) || "rs232-on".equals(powerType);
    }

    /** True when mute or volume differs. */
    public boolean stateChanged(OperationalSchedule prev) {
        return mute != prev.mute || volume != prev.volume;
    }

    /** Sets power type, countdown and HDMI lock together. */
    public void setPower(String powerType, long remainingMs, boolean hdmiLock) {
        this.powerType = powerType;
        this.remainingMs = remainingMs;
        this.hdmiLock = hdmiLock;
    }

    @Override
    public String toString() {
        return "OperationalSchedule{externalCom=" + externalCom + ", volume=" + volume + ", brightness=" + brightness
                + ", isMute=" + mute + ", powerType=" + powerType + ", powerTime=" + remainingMs + "}";
    }
}
