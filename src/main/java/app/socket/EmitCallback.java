/*
 * Adapts the socket.io acknowledgement of one emit to an RxJava SingleEmitter.
 * SocketDeviceClient.emitToServer can then expose each request as a Single that succeeds with the
 * raw ack arguments or fails when no ack arrives within timeoutMs.
 */
package app.socket;

import io.reactivex.SingleEmitter;

import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.optlog.AppLog;

import io.socket.client.AckWithTimeout;

/**
 * Turns the ack for one emit into a result on its SingleEmitter: onSuccess passes the ack arguments,
 * onTimeout an "Emit timeout" error.
 */
class EmitCallback extends AckWithTimeout {
    final SocketDeviceClient client;
    final String operation;
    final SingleEmitter<Object[]> cancelToken;

    EmitCallback(
            SocketDeviceClient client,
            long timeoutMs,
            String operation,
            SingleEmitter<Object[]> cancelToken) {
        super(timeoutMs);
        this.client = client;
        this.operation = operation;
        this.cancelToken = cancelToken;
    }

    @Override
    public void onSuccess(Object... ack) {
        AppLog.log(Tag.NET, LogEvent.API_CALL,
            Level.DEBUG,
            "op", operation, "ev", "ack", "n", ack.length);
        cancelToken.onSuccess(ack);
    }

    @Override
    public void onTimeout() {
        AppLog.log(Tag.NET, LogEvent.API_CALL,
            "op", operation, "reason", "ack_timeout", "ms", client.getAckTimeout());
        final Exception error = new Exception("Emit timeout");
        cancelToken.onError(error);
    }
}
