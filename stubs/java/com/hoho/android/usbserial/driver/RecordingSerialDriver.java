/*
 * Stand-in serial adapter for usb-serial-for-android (JitPack only; no chip drivers): a two-port
 * adapter (the serial console's two ports) on any attached USB device. Each port records every
 * byte written to it (getWritten()) and echoes it back to its reader, as a loop-back cable would.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordingSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public RecordingSerialDriver(UsbDevice device) {
        this.device = device;
        ports.add(new RecordingSerialPort(0));
        ports.add(new RecordingSerialPort(1));
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    public static class RecordingSerialPort implements UsbSerialPort {
        private final int portNumber;
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private final ByteArrayOutputStream echo = new ByteArrayOutputStream();
        private boolean open;

        RecordingSerialPort(int portNumber) {
            this.portNumber = portNumber;
        }

        /** Everything written to this port since the device was attached. */
        public synchronized byte[] getWritten() {
            return written.toByteArray();
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) throw new IOException("No connection");
            if (open) throw new IOException("Already open");
            open = true;
        }

        @Override
        public synchronized void close() throws IOException {
            if (!open) throw new IOException("Already closed");
            open = false;
            echo.reset();
            notifyAll();
        }

        @Override
        public synchronized int read(byte[] dest, int timeout) throws IOException {
            long end = System.currentTimeMillis() + timeout;
            while (open && echo.size() == 0 && System.currentTimeMillis() < end) {
                try {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (!open) throw new IOException("Port not open");
            byte[] pending = echo.toByteArray();
            int len = Math.min(dest.length, pending.length);
            System.arraycopy(pending, 0, dest, 0, len);
            echo.reset();
            echo.write(pending, len, pending.length - len);
            return len;
        }

        @Override
        public synchronized void write(byte[] src, int timeout) throws IOException {
            if (!open) throw new IOException("Port not open");
            written.write(src, 0, src.length);
            echo.write(src, 0, src.length);
            notifyAll();
        }

        @Override
        public synchronized void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (!open) throw new IOException("Port not open");
        }

        @Override
        public int getPortNumber() {
            return portNumber;
        }

        @Override
        public String getSerial() {
            return null;
        }
    }
}
