package app.mdm;

import Y5.l_2;
import Y5.r_2;

import java.util.List;

/**
 * Platform-agnostic device control interface.
 *
 * <p>IO operations return {@link r_2} (or {@link l_2} for the event stream), so each
 * implementation decides how the work completes. Unsupported actions complete with a failed
 * {@link CommandResult}.
 */
public interface DeviceControl {

    // --- Platform identity ---

    /** Supported platform id, or null when unsupported. */
    String getPlatformId();

    // --- Event stream ---

    /** Live device events. */
    l_2 getDeviceStatus();

    // --- Identity / telemetry ---

    r_2<Screenshot> takeScreenshot();

    /**
     * May return null; the baseline adapter does.
     */
    String getDeviceId();

    // --- Read-only queries ---

    /** Full device state query. */
    r_2<DeviceInfo2> getDeviceInfo();

    /**
     * MdmCommandHandler waits on this and getUpdateStatus on its single command thread.
     */
    r_2<NetworkDetails> getNetworkInfo();

    r_2<UpdateStatus2> getUpdateStatus();

    // --- Action commands ---

    r_2<CommandResult> reboot();

    /** Check for CMS app updates; {@code true} forces the check. */
    r_2<CommandResult> checkCmsUpdate(boolean overrideDeviceStatus);

    /** Check for OS updates; {@code true} forces the check. */
    r_2<CommandResult> checkOsUpdate(boolean overrideDeviceStatus);

    r_2<CommandResult> setTimezone(String timezoneId);

    /**
     * The result is typed r_2<?>, so the completed value need not be a rotation. The baseline
     * adapter completes it with a CommandResult.
     */
    r_2<?> getScreenRotation();

    r_2<CommandResult> setScreenRotation(String rotation);

    /** Set the panel power (screen on/off). */
    r_2<CommandResult> setDisplayPower(boolean on);

    r_2<CommandResult> setMute2(boolean mute);

    /** Change the volume one step up/down. */
    r_2<CommandResult> adjustVolume(boolean up);

    r_2<CommandResult> toggleMute();

    /** Whether this platform supports HDMI-CEC power control. */
    boolean isHdmiCecSupported();

    /**
     * When called from MdmCommandHandler, ssid is non-empty, while password and securityType may
     * be empty strings.
     */
    r_2<CommandResult> addWifiNetwork(String ssid, String password, String securityType, boolean hidden);

    r_2<CommandResult> restartApp();

    /**
     * A raw List that may be null.
     */
    List getUploadAttempts();
}
