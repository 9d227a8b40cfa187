package com.melrizo.player.vo;

/**
 * Why the app was (re)started; the value travels in the "launch_reason" intent extra.
 */
public enum LaunchReason {
    USER_OR_SYSTEM("user_or_system"),
    BOOT("boot"),
    APP_UPDATED("app_updated"),
    DEBUG("debug"),
    RECOVERED("recovered"),
    REFRESH_APP("refresh_app"),
    SCHEDULED_RESTART("scheduled_restart"),
    SERVER_CHANGE("server_change");

    private final String value;

    LaunchReason(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
