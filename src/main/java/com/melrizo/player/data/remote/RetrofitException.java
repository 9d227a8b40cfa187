package com.melrizo.player.data.remote;

import com.melrizo.player.vo.ErrorObject;

/**
 * A failed backend call: no connection, an HTTP error status (403 with a readable error body is
 * told apart), or an answer that could not be used.
 */
public class RetrofitException extends RuntimeException {
    public enum Kind {
        NETWORK,
        HTTP,
        HTTP_403_WITH_DATA,
        UNEXPECTED
    }

    private final Kind kind;
    private final int code;
    private final ErrorObject errorBody;

    public RetrofitException(String message, Throwable cause, Kind kind, int code, ErrorObject errorBody) {
        super(message, cause);
        this.kind = kind;
        this.code = code;
        this.errorBody = errorBody;
    }

    public Kind getKind() {
        return kind;
    }

    public int getCode() {
        return code;
    }

    public ErrorObject getErrorBody() {
        return errorBody;
    }
}
