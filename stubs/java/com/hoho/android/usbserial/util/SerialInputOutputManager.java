/*
 * Stand-in for usb-serial-for-android's SerialInputOutputManager (JitPack only): a thread that
 * reads the port and hands each chunk to the listener until stopped. Only the members the app
 * calls.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(this, SerialInputOutputManager.class.getSimpleName());
        thread.start();
    }

    public synchronized void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int len = port.read(buffer, 200);
                if (len > 0) {
                    byte[] data = new byte[len];
                    System.arraycopy(buffer, 0, data, 0, len);
                    Listener l = listener;
                    if (l != null) l.onNewData(data);
                }
            }
        } catch (Exception e) {
            running = false;
            Listener l = listener;
            if (l != null) l.onRunError(e);
        }
    }
}
