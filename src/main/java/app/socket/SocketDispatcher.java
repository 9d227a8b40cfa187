package app.socket;

import com.melrizo.player.vo.CommandExecution;

import org.json.JSONObject;

/**
 * The listener's default handling of a flash-asset event and of a command it has no own use for.
 */
public final class SocketDispatcher {
    private SocketDispatcher() {
    }

    /**
     * A flash-asset event carries no work for a listener that does not show assets.
     */
    public static void dispatchEvent(DeviceEventListener listener, JSONObject data) {
    }

    /**
     * Declines the command, so it is offered to the next listener.
     */
    public static boolean dispatchCommand(DeviceEventListener listener, CommandExecution execution,
                                          CommandCallback callback) {
        return false;
    }
}
