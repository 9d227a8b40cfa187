package app.socket;

import app.rx.CancelToken;

import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.optlog.AppLog;

import app.ack.TimedAckCallback;

/**
 * Turns the ack for one emit into a result on its CancelToken: onAck passes the ack arguments,
 * onAckTimeout an "Emit timeout" error.
 */
class EmitCallback extends TimedAckCallback {
    final SocketDeviceClient client;
    final String operation;
    final CancelToken cancelToken;

    EmitCallback(
            SocketDeviceClient client,
            long timeoutMs,
            String operation,
            CancelToken cancelToken) {
        super(timeoutMs);
        this.client = client;
        this.operation = operation;
        this.cancelToken = cancelToken;
    }

    @Override
    public void onAck(Object... ack) {
        AppLog.log(Tag.NET, LogEvent.API_CALL,
            Level.DEBUG,
            "op", operation, "ev", "ack", "n", ack.length);
        cancelToken.onSuccess(ack);
    }

    @Override
    public void onAckTimeout() {
        AppLog.log(Tag.NET, LogEvent.API_CALL,
            "op", operation, "reason", "ack_timeout", "ms", client.getAckTimeout());
        final Exception error = new Exception("Emit timeout");
        cancelToken.onError(error);
    }
}
