package repository;

import android.net.Uri;
import android.text.TextUtils;

import app.settings.AppPreferences;

import com.melrizo.player.vo.DeviceConfig;

import screenshare.ScreenShareConfig;

/**
 * Which server the device talks to and the server-side settings that come with the device config.
 * The override is the custom server url saved in the preferences (connection dialog).
 */
public class Repository {
    private final AppPreferences preferences;
    private DeviceConfig config;

    public Repository(AppPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The custom server, or null when none is set.
     */
    public ServerInfo getOverrideServer() {
        String url = preferences.getCustomApiUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        return new ServerInfo(TextUtils.isEmpty(host) ? url : host, url);
    }

    /**
     * The server shown to the user; only a custom server is named.
     */
    public ServerInfo getServerInfo() {
        return getOverrideServer();
    }

    /**
     * The screen-share settings of the last saved config, or null.
     */
    public ScreenShareConfig getConfig() {
        return config != null ? config.screenShare : null;
    }

    public void save(DeviceConfig config) {
        this.config = config;
    }
}
