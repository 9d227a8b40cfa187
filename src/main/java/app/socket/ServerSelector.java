/*
 * Chooses the WebSocket server the socket client connects to and collects per-server connection
 * counts. selectServer prefers an override from the repository, then a server generated from the
 * auto-update config with the shared SecureRandom, then the default URL from string resources. The
 * report methods forward attempt, success and failure counts for a base URL into the same
 * SocketServerConfig that generateWsServer reads. applyConfig repopulates that config object in
 * place rather than replacing it.
 */
package app.socket;

import app.health.StringResources;

import app.settings.AppPreferences;

import repository.ServerInfo;

import repository.Repository;

import repository.AutoUpdateRepository;

import android.text.TextUtils;

import com.melrizo.player.App;
import com.melrizo.player.data.socket.SocketServerConfig;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.WSServer;

import java.security.SecureRandom;

/**
 * This class is to provide the WS server info.
 */
public class ServerSelector {
    private final Repository overrideProvider;
    private final WSServer defaultServer;
    private final SecureRandom random = new SecureRandom();
    /**
     * Non-null once the constructor has run, because the constructor ends by calling applyConfig
     * and nothing sets it back to null; the null checks below only matter before that call.
     */
    private SocketServerConfig serverConfig;

    public ServerSelector(
            AppPreferences preferences,
            AutoUpdateRepository autoUpdateRepository,
            Repository overrideProvider) {
        this.overrideProvider = overrideProvider;
        preferences.clearSocketServerConfig();

        // Default server from the string resources
        final String defaultUrl = App.getInstance().getString(StringResources.socket_server_url);
        // An empty or missing resource leaves no default, so selectServer can only return an
        // override or a config-generated server.
        if (!TextUtils.isEmpty(defaultUrl)) {
            // Use low priority since the default value is the last fallback
            defaultServer = new WSServer(defaultUrl, "/ws", 50);
        } else {
            defaultServer = null;
        }

        applyConfig(autoUpdateRepository.getConfig());
    }

    public WSServer selectServer() {
        // Pick an override server if available
        ServerInfo overrideServer = overrideProvider.getOverrideServer();
        if (overrideServer != null) {
            return new WSServer(overrideServer.url, "/ws", 100);
        }

        WSServer server = null;
        if (serverConfig != null) {
            // Fall back to the default server in case none is chosen from the config
            server = serverConfig.generateWsServer(random);
        }
        // A null result means there is no override, the config produced nothing and the default
        // URL is empty; SocketDeviceClient.connectSocket then returns without opening a socket.
        return (server == null) ? defaultServer : server;
    }

    public void reportFailure(String baseUrl) {
        if (serverConfig != null) {
            serverConfig.increaseFailed(baseUrl);
        }
    }

    public void reportSuccess(String baseUrl) {
        if (serverConfig != null) {
            serverConfig.increaseSuccess(baseUrl);
        }
    }

    public void reportTotal(String baseUrl) {
        if (serverConfig != null) {
            serverConfig.increaseTotal(baseUrl);
        }
    }

    /**
     * Creates the config object on first use only, so later calls repopulate the same instance
     * that the report methods update.
     */
    public void applyConfig(DeviceConfig config) {
        if (serverConfig == null)
            serverConfig = new SocketServerConfig();
        serverConfig.populateConfig(config);
    }
}
