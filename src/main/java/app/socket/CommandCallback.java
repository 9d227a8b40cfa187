package app.socket;

/**
 * Receives the one reply to a command that arrived over the socket; the value goes back to the
 * server in the command's ack.
 */
public interface CommandCallback {
    void onData(Object value);
}
