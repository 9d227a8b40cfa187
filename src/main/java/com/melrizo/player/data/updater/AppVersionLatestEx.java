package com.melrizo.player.data.updater;

/**
 * An update check found the installed version already the latest.
 */
public class AppVersionLatestEx extends Exception {
    public final String latestVersion;

    public AppVersionLatestEx(String latestVersion) {
        super("App version is the latest: " + latestVersion);
        this.latestVersion = latestVersion;
    }
}
