package com.melrizo.player.util.mdm.amazon;

/**
 * Thrown by each wrapped Binder method when the call cannot complete normally.
 */
public class EmaException extends RuntimeException {

    public enum Reason {
        /** No service binder is available. */
        NOT_CONNECTED,
        /** Did not return within the call's deadline. */
        TIMEOUT,
        /** {@code DeadObjectException}: the remote service died. */
        DEAD_OBJECT,
        /** {@code TransactionTooLargeException}. */
        TRANSACTION_TOO_LARGE,
        /** Any other {@link android.os.RemoteException} or runtime failure. */
        REMOTE_FAILURE,
        /** {@code SecurityException}: the service refused the caller. */
        PERMISSION_OR_ALLOWLIST
    }

    public final Reason reason;
    public final String operation;

    public EmaException(Reason reason, String operation, Throwable cause) {
        // The message reads like "EMA captureScreen failed: TIMEOUT". The cause is null for
        // NOT_CONNECTED and TIMEOUT.
        super("EMA " + operation + " failed: " + reason, cause);
        this.reason = reason;
        this.operation = operation;
    }

    /** Transient failures worth a retry; everything else is structural. */
    public boolean isTransient() {
        // NOT_CONNECTED is not transient here, so callers retrying on this flag do not loop while
        // no binder is present.
        return reason == Reason.DEAD_OBJECT || reason == Reason.TIMEOUT;
    }
}
