package com.melrizo.player.vo;

import app.health.ResourceIdsL;
import app.health.StringResources;

/**
 * An error the main screen shows: a text, or an image with a message resource. Also the error
 * body the server sends.
 */
public class ErrorObject {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;

    public int type;
    /** The server's error code. */
    public int error;
    public String message;
    public int drawable;
    public int messageRes;

    public static ErrorObject createTextType(String message) {
        ErrorObject error = new ErrorObject();
        error.type = TYPE_TEXT;
        error.message = message;
        return error;
    }

    public static ErrorObject createImageType(int drawable, int messageRes) {
        ErrorObject error = new ErrorObject();
        error.type = TYPE_IMAGE;
        error.drawable = drawable;
        error.messageRes = messageRes;
        return error;
    }

    public static ErrorObject createNetworkType() {
        return createImageType(ResourceIdsL.noNetwork, StringResources.noNetwork);
    }

    public static ErrorObject createAdminConnected(int count) {
        return createTextType("Admin connected: " + count);
    }

    public boolean isImage() {
        return type == TYPE_IMAGE;
    }
}
