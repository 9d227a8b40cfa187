package app.socket;

import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.CommandExecution;

import org.json.JSONObject;

import java.util.List;

/**
 * What the socket client tells its listeners. A method returning true has taken the command and
 * replies through the callback; false lets the next listener (or the fallback reply) have it.
 */
public interface DeviceEventListener {
    default boolean onCommand(CommandExecution execution, CommandCallback callback) {
        return SocketDispatcher.dispatchCommand(this, execution, callback);
    }

    void onAssetChanged(String id);

    void onConnected();

    void onDisconnected();

    void onDeviceChanged();

    default void onFlashAsset(JSONObject data) {
        SocketDispatcher.dispatchEvent(this, data);
    }

    boolean onRelaunch(CommandCallback callback);

    boolean onHdmiCec(boolean on, CommandCallback callback);

    boolean onRs232(ComConnection connection, List data, CommandCallback callback);
}
