/*
 * Sends a list of serial command items through an Rs232Controller in one batch and reports whether
 * they went out. start registers a listener and tries to send at once. If a USB permission request
 * is pending, sending waits for onPermissionResult, which connects only when permission is granted
 * and then tries again. Any attempt not blocked by a pending request sends every item if
 * connected, reports TRUE or FALSE to the CommandCallback, then stops the controller. Each sent
 * message is passed to the SendListener.
 */
package com.melrizo.player.util;

import android.content.Context;

import com.melrizo.player.util.rs232.Rs232Controller;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.ComItem;

import java.util.List;

import app.socket.CommandCallback;
import serial.CecState;

public class Rs232Sender {
    public interface SendListener {
        void onResult(String message);
    }

    private final Rs232Controller controller;
    private final List items;
    private final CommandCallback callback;
    private final SendListener listener;

    public Rs232Sender(Context context, ComConnection comConnection, List items, CommandCallback callback, SendListener listener) {
        this.items = items;
        this.callback = callback;
        this.listener = listener;
        this.controller = new Rs232Controller(context, comConnection);
    }

    public void start() {
        Rs232Controller.Rs232Listener rs232Listener = new Rs232Controller.Rs232Listener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onFrame(CecState frame) {
            }

            @Override
            public void onDeviceAttached() {
            }

            @Override
            public void onPermissionResult(Rs232Controller.UsbPermission result) {
                if (result == Rs232Controller.UsbPermission.Granted) {
                    controller.connect();
                }
                sendItems();
            }

            @Override
            public void onSent(String message) { listener.onResult(message); }

            @Override
            public void onRawData(CecState frame) {
            }
        };

        this.controller.start(rs232Listener);
        sendItems();
    }

    /**
     * Every element of items must be a ComItem, or the cast throws.
     */
    private void sendItems() {
        if (controller.isPermissionRequested()) {
            return;
        }

        if (controller.isConnected()) {
            for (Object item : items) {
                ComItem comItem = (ComItem) item;
                controller.sendItem(comItem);
            }
            callback.onData(Boolean.TRUE);
        } else {
            callback.onData(Boolean.FALSE);
        }
        controller.stop();
    }
}
