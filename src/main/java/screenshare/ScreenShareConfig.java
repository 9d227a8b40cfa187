package screenshare;

/**
 * Screen-share settings from the device config; the device's UUID is appended to baseUrl.
 */
public class ScreenShareConfig {
    public String baseUrl;
}
