package com.melrizo.player.util;

import android.content.Context;
import android.text.TextUtils;

import com.melrizo.player.util.rs232.Rs232Controller;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.ComData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.socket.CommandCallback;
import serial.CecState;
import serial.PortInfo;

/**
 * The display's external RS-232 port (the device's first external COM connection): keeps it open,
 * sends commands and the power state through it, and tells listeners what arrives.
 */
public class CecHub implements Rs232Controller.Rs232Listener {

    public interface CecListener {
        void onReceived(String text);

        void onStateChanged(CecState state);

        void onConnectionChanged(boolean connected);
    }

    private final Context context;
    private final List<CecListener> listeners = new CopyOnWriteArrayList<>();
    private ComData comData;
    private ComConnection connection;
    private Rs232Controller controller;

    public CecHub(Context context) {
        this.context = context;
    }

    public void addListener(CecListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(CecListener listener) {
        listeners.remove(listener);
    }

    /** Takes the device's external connections; the port is reopened when its connection changed. */
    public void setConnections(ComData data) {
        comData = data;
        ComConnection next = data != null && data.connections != null && !data.connections.isEmpty()
                ? data.connections.get(0) : null;
        boolean changed = next == null ? connection != null : connection == null || connection.isChange(next);
        connection = next;
        if (!changed) return;
        if (next == null) stop(); else openPort();
    }

    public boolean hasPort() {
        return connection != null;
    }

    public String getPortPath() {
        return connection != null ? connection.path : null;
    }

    public PortInfo getPortInfo() {
        return controller != null ? controller.getStatus() : null;
    }

    public boolean isPortOpen() {
        return controller != null && controller.isConnected();
    }

    /** Opens (or reopens) the port of the external connection; without one nothing happens. */
    public void openPort() {
        if (connection == null) return;
        closePort();
        controller = new Rs232Controller(context, connection);
        controller.start(this);
    }

    private void closePort() {
        if (controller != null) {
            controller.stop();
            controller = null;
            for (CecListener l : listeners) l.onConnectionChanged(false);
        }
    }

    public void stop() {
        closePort();
    }

    public boolean send(String payload, String encoding, String eol, boolean fromUser) {
        return controller != null && controller.sendText(payload, encoding, eol);
    }

    public boolean sendCommand(String payload, String encoding, String eol) {
        return send(payload, encoding, eol, false);
    }

    /** A command in the connection's own encoding and line ending. */
    public boolean sendCommand(String command) {
        if (connection == null) return false;
        return send(command, connection.encoding, connection.eol, false);
    }

    /** The power command the device configured for the display, if any. */
    public boolean sendPower(boolean off) {
        String command = comData == null ? null : off ? comData.powerOffCommand : comData.powerOnCommand;
        return !TextUtils.isEmpty(command) && sendCommand(command);
    }

    /** The MDM "rs232" command: sends the items once over the given connection. */
    public void send(ComConnection comConnection, List items, CommandCallback callback) {
        new Rs232Sender(context, comConnection, items, callback, message -> { }).start();
    }

    @Override
    public void onDeviceAttached() {
        if (!isPortOpen()) openPort();
    }

    @Override
    public void onConnected() {
        for (CecListener l : listeners) l.onConnectionChanged(true);
    }

    @Override
    public void onDisconnected() {
        for (CecListener l : listeners) l.onConnectionChanged(false);
    }

    @Override
    public void onPermissionResult(Rs232Controller.UsbPermission permission) {
        if (permission == Rs232Controller.UsbPermission.Granted && controller != null) controller.connect();
    }

    @Override
    public void onRawData(CecState state) {
        for (CecListener l : listeners) l.onStateChanged(state);
    }

    @Override
    public void onFrame(CecState state) {
        for (CecListener l : listeners) l.onReceived(state.data);
    }

    @Override
    public void onSent(String toDisplay) {
    }
}
