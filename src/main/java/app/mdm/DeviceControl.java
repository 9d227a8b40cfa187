package app.mdm;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

/**
 * Platform-agnostic device control interface.
 *
 * <p>IO operations return {@link Single} (or {@link Observable} for the event stream), so each
 * implementation decides how the work completes. Unsupported actions complete with a failed
 * {@link CommandResult}.
 */
public interface DeviceControl {

    // --- Platform identity ---

    /** Supported platform id, or null when unsupported. */
    String getPlatformId();

    // --- Event stream ---

    /** Live device events. */
    Observable getDeviceStatus();

    // --- Identity / telemetry ---

    Single<Screenshot> takeScreenshot();

    /**
     * May return null; the baseline adapter does.
     */
    String getDeviceId();

    // --- Read-only queries ---

    /** Full device state query. */
    Single<DeviceInfo2> getDeviceInfo();

    /**
     * MdmCommandHandler waits on this and getUpdateStatus on its single command thread.
     */
    Single<NetworkDetails> getNetworkInfo();

    Single<UpdateStatus2> getUpdateStatus();

    // --- Action commands ---

    Single<CommandResult> reboot();

    /** Check for CMS app updates; {@code true} forces the check. */
    Single<CommandResult> checkCmsUpdate(boolean overrideDeviceStatus);

    /** Check for OS updates; {@code true} forces the check. */
    Single<CommandResult> checkOsUpdate(boolean overrideDeviceStatus);

    Single<CommandResult> setTimezone(String timezoneId);

    /**
     * The result is typed Single<?>, so the completed value need not be a rotation. The baseline
     * adapter completes it with a CommandResult.
     */
    Single<?> getScreenRotation();

    Single<CommandResult> setScreenRotation(String rotation);

    /** Set the panel power (screen on/off). */
    Single<CommandResult> setDisplayPower(boolean on);

    Single<CommandResult> setMute2(boolean mute);

    /** Change the volume one step up/down. */
    Single<CommandResult> adjustVolume(boolean up);

    Single<CommandResult> toggleMute();

    /** Whether this platform supports HDMI-CEC power control. */
    boolean isHdmiCecSupported();

    /**
     * When called from MdmCommandHandler, ssid is non-empty, while password and securityType may
     * be empty strings.
     */
    Single<CommandResult> addWifiNetwork(String ssid, String password, String securityType, boolean hidden);

    Single<CommandResult> restartApp();

    /**
     * A raw List that may be null.
     */
    List getUploadAttempts();
}
