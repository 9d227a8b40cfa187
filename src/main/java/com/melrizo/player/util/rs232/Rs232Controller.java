/*
 * Drives one USB serial port for RS-232 traffic. start registers a receiver for device-attach and
 * permission broadcasts, then calls connect, which finds a driver, gets USB permission, opens the
 * configured port index and starts a SerialInputOutputManager reading thread. Each received chunk
 * passes through the shared FrameCodec twice, once as plain text and once to assemble complete
 * messages, and both results are posted through DeviceCapabilities.postToMain to the listener.
 * Outgoing text is encoded by the same codec and written with a timeout. Both I/O errors and stop
 * end in disconnect, which clears the port snapshot and permission state so a later connect starts
 * fresh.
 */
package com.melrizo.player.util.rs232;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.ComItem;

import java.io.IOException;
import java.lang.reflect.Method;

import serial.CecState;
import serial.FrameCodec;
import serial.PortInfo;
import serial.SerialConfig;
import serial.UsbUtils;

/**
 * SerialInputOutputManager calls onNewData and onRunError on its own reading thread, so those two
 * methods only decode and post work rather than calling the listener directly.
 */
public class Rs232Controller implements SerialInputOutputManager.Listener {

    /**
     * Requested is set just before the system prompt, and the receiver acts on a grant broadcast
     * only in that state.
     */
    public enum UsbPermission {
        Unknown,
        Requested,
        Granted,
        Denied,
    }

    public interface Rs232Listener {
        void onDeviceAttached();
        void onConnected();
        void onDisconnected();
        void onPermissionResult(UsbPermission permission);

        // Every received chunk, converted to text with the configured encoding.
        void onRawData(CecState state);

        // A complete message assembled by `codec`.
        void onFrame(CecState state);

        // Confirmation that an outgoing payload was written to the port.
        void onSent(String toDisplay);
    }

    private final Context context;
    private Rs232Listener listener;

    private final SerialConfig serialConfig;
    private final FrameCodec codec;

    private UsbSerialPort port;
    private SerialInputOutputManager ioManager;
    /**
     * Only from Unknown does connect try the reflective grant or the system prompt; after
     * Requested or Denied it just fails to open and logs.
     */
    private UsbPermission permission = UsbPermission.Unknown;

    // Device/port snapshot (populated on connect) — read via getStatus().
    private boolean connected = false;
    /**
     * Set as soon as a driver is found, so getStatus reports it even when connect later returns
     * because the port index is out of range.
     */
    private int portCount = 0;
    private int portNumber = -1;
    private String serial;

    /**
     * The config is read once and shared with the codec, so encoding and framing stay fixed for
     * this controller's lifetime.
     */
    public Rs232Controller(Context context, ComConnection connection) {
        this.context = context;
        this.serialConfig = SerialConfig.fromConnection(connection);
        this.codec = new FrameCodec(serialConfig);
    }

    // ---- USB plug / permission handling (native framework UsbManager) -------

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.info(Tag.PERIPH, LogEvent.SYS_CAP, "cap", "rs232", "state", "usb_event", "what", action);

            // An attach only notifies; connect is not called here, so reconnecting is up to the
            // listener.
            if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                if (listener != null) listener.onDeviceAttached();
            } else if ("com.melrizo.playe1.GRANT_USB".equals(intent.getAction())) {
                // A grant broadcast arriving after disconnect has reset the state to Unknown is
                // ignored.
                if (permission == UsbPermission.Requested) {
                    // A missing "permission" extra counts as false, giving Denied.
                    permission = intent.getBooleanExtra("permission", false)
                            ? UsbPermission.Granted : UsbPermission.Denied;
                    if (listener != null) listener.onPermissionResult(permission);
                }
            }
        }
    };

    /**
     * Looks up UsbManager's non-public grantPermission(UsbDevice, int) and calls it with this
     * app's uid. Any exception, such as the method being absent or access refused, is printed and
     * returns false, and connect then falls back to the system permission request.
     */
    private boolean forceGrantPermission(Context context, UsbDevice device) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            PackageManager pm = context.getPackageManager();

            // Get app info
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Get the hidden grantPermission method
            Method grantPermissionMethod = usbManager.getClass().getDeclaredMethod("grantPermission", UsbDevice.class, int.class);
            grantPermissionMethod.setAccessible(true); // Bypass private access

            // Call method to grant permission
            grantPermissionMethod.invoke(usbManager, device, applicationInfo.uid);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void requestUsbPermission(UsbDevice device) {
        permission = UsbPermission.Requested;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The broadcast must be mutable so the system can add the "permission" extra that the
        // receiver reads.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_MUTABLE : 0;
        Intent grantIntent = new Intent("com.melrizo.playe1.GRANT_USB");
        // The package makes the broadcast explicit, so it reaches the receiver registered as not
        // exported in start.
        grantIntent.setPackage(context.getPackageName());
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                context, 0, grantIntent, flags);
        usbManager.requestPermission(device, permissionIntent);
    }

    // ---- USB serial I/O -------------------------------------------------------

    // Received bytes → text in the configured encoding, delivered on main.
    private void deliverData(byte[] data) {
        // Empty or null chunks produce no raw-text callback.
        if (data == null || data.length <= 0) return;
        final CecState state = new CecState(serialConfig.encoding, codec.decodeText(data, serialConfig.encoding));
        DeviceCapabilities.postToMain(() -> notifyRaw(state));
    }

    // Drop the link and reset lifecycle state (close port, stop threads).
    private void disconnect() {
        AppLog.debug(Tag.PERIPH, LogEvent.SYS_CAP, "cap", "rs232", "state", "disconnected");
        // State is cleared first so isConnected is false before teardown.
        connected       = false;
        permission      = UsbPermission.Unknown;
        portCount       = 0;
        portNumber      = -1;
        serial          = null;
        codec.reset();
        if (ioManager != null) {
            // The listener is detached before stop so no further onNewData or onRunError reaches
            // this object.
            ioManager.setListener(null);
            ioManager.stop();
            ioManager = null;
        }
        if (port != null) {
            // A close failure is ignored because the port reference is dropped either way.
            try { port.close(); } catch (IOException ignored) { }
            port = null;
        }
    }

    // Runs on main, posted by deliverData.
    private void notifyRaw(CecState state) {
        if (listener != null) listener.onRawData(state);
    }

    // Runs on main after the I/O thread reported an error: unwind, then notify.
    private void handleConnectionLost(Exception e) {
        AppLog.log(Tag.PERIPH, LogEvent.SYS_CAP, Level.ERROR, "cap", "rs232", "state", "lost", "cause", e.getClass().getSimpleName());
        // Unwinding before notifying means the listener already sees isConnected() as false and
        // may call connect again.
        disconnect();
        if (listener != null) listener.onDisconnected();
    }

    // Complete message → listener, on main.
    private void notifyDecoded(CecState state) {
        if (listener != null) listener.onFrame(state);
    }

    private void decodeAndDeliver(byte[] data) {
        CecState state = codec.decode(data);
        // A null result means no complete message yet, and nothing is posted. Each further
        // message the chunk completed is posted in turn.
        while (state != null) {
            final CecState frame = state;
            DeviceCapabilities.postToMain(() -> notifyDecoded(frame));
            // An empty array asks the codec for the next buffered message without new input. For
            // example, a chunk holding two complete messages yields two posts, and the third call
            // returns null, which ends the loop.
            state = codec.decode(new byte[0]);
        }
    }

    @Override
    public void onNewData(byte[] data) {
        // Raw text for a chunk is posted before any frame that the same chunk completes.
        deliverData(data);
        decodeAndDeliver(data);
    }

    @Override
    public void onRunError(Exception e) {
        // The error arrives on the reading thread, so the teardown and the onDisconnected callback
        // are posted rather than run there.
        DeviceCapabilities.postToMain(() -> handleConnectionLost(e));
    }

    /** Connect synchronously now. Failures are logged inside and leave
     *  isConnected()==false; a pending permission request completes
     *  through the broadcast receiver. */
    public void connect() {
        // Clearing the codec stops leftover partial bytes from an earlier link from being joined
        // to new data.
        codec.reset();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager.getDeviceList().isEmpty()) {
            AppLog.log(Tag.PERIPH, LogEvent.SYS_CAP, Level.WARN, "cap", "rs232", "state", "no_device");
            return;                                               // no device — not an error
        }
        UsbSerialDriver driver = UsbUtils.findDriver(usbManager);
        if (driver == null) {
            AppLog.log(Tag.PERIPH, LogEvent.SYS_CAP, Level.WARN, "cap", "rs232", "state", "no_driver");
            return;
        }
        portCount = driver.getPorts().size();
        // portIndex is zero-based: a driver with 1 port and portIndex 1 gives 1 <= 1, so connect
        // logs port_out_of_range and returns.
        if (portCount <= serialConfig.portIndex) {
            AppLog.log(Tag.PERIPH, LogEvent.SYS_CAP, Level.WARN, "cap", "rs232", "state", "port_out_of_range", "want", serialConfig.portIndex, "have", portCount);
            return;
        }
        port = driver.getPorts().get(serialConfig.portIndex);

        UsbDeviceConnection connection = null;
        // Without permission openDevice yields null, and any exception is printed so the null
        // check below handles every failure.
        try { connection = usbManager.openDevice(driver.getDevice()); } catch (Exception e) { e.printStackTrace(); }

        // This branch runs only on the first attempt, while permission is still Unknown and the
        // device is not yet permitted.
        if (connection == null && permission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            // Try granting the permission directly via reflection first.
            if (!forceGrantPermission(context, driver.getDevice())) {
                AppLog.debug(Tag.PERIPH, LogEvent.SYS_CAP, "cap", "rs232", "state", "perm_request");
                requestUsbPermission(driver.getDevice());
                return;                                            // answered asynchronously via usbReceiver
            }
            // After a successful reflective grant, the state is marked Granted and the device is
            // opened a second time.
            permission = UsbPermission.Granted;
            try { connection = usbManager.openDevice(driver.getDevice()); } catch (Exception e) { e.printStackTrace(); }
        }

        if (connection == null) {
            // Permission is checked again only to tell a denial apart from a plain open failure in
            // the log.
            if (!usbManager.hasPermission(driver.getDevice())) {
                AppLog.log(Tag.PERIPH, LogEvent.SYS_CAP, Level.ERROR, "cap", "rs232", "state", "perm_denied");
            } else {
                AppLog.log(Tag.PERIPH, LogEvent.SYS_CAP, Level.ERROR, "cap", "rs232", "state", "open_failed");
            }
            return;
        }

        try {
            port.open(connection);
            // Line parameters are set before the reading thread starts, so the first bytes are
            // read with the configured settings.
            port.setParameters(serialConfig.baudRate, serialConfig.dataBits,
                    serialConfig.stopBits, serialConfig.parity);
            ioManager = new SerialInputOutputManager(port, this);
            ioManager.start();
            portNumber = port.getPortNumber();
            serial     = port.getSerial();
            AppLog.info(Tag.PERIPH, LogEvent.SYS_CAP, "cap", "rs232", "state", "connected", "sn", AppLog.domainHmac("serial", serial), "port", portNumber);
            // connected turns true only after every step has succeeded; a throw anywhere in this
            // block goes to disconnect, which closes the port and resets the snapshot.
            connected = true;
            listener.onConnected();                                // i/o started — notify the UI synchronously
        } catch (Exception e) {
            AppLog.log(Tag.PERIPH, LogEvent.SYS_CAP, Level.ERROR, "cap", "rs232", "state", "open_threw", "cause", e.getClass().getSimpleName());
            disconnect();
        }
    }

    // ---- Accessors / control ------------------------------------------------

    public PortInfo getStatus() {
        return new PortInfo(portCount, portNumber, serial);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPermissionRequested() {
        return permission == UsbPermission.Requested;
    }

    /** Encode + write `item` through its own framing. False on null item,
     *  not-connected, empty, encode/write failure (outcome logged inside). */
    public boolean sendItem(ComItem item) {
        // The item's own value, encoding and end-of-line override nothing else; a null item
        // returns false before any logging.
        return item != null && sendText(item.value, item.encoding, item.eol);
    }

    /** Encode + write `text` through its framing. False on not-connected,
     *  empty, encode/write failure (outcome logged inside). */
    public boolean sendText(String text, String encoding, String eol) {
        AppLog.log(Tag.PERIPH, LogEvent.COM_TX, Level.DEBUG, "link", "rs232", "ev", "send", "enc", encoding, "len", text != null ? text.length() : 0);
        if (!connected) {
            AppLog.info(Tag.PERIPH, LogEvent.COM_TX, "link", "rs232", "ev", "drop", "reason", "not_connected");
            return false;
        }
        if (TextUtils.isEmpty(text)) {
            AppLog.info(Tag.PERIPH, LogEvent.COM_TX, "link", "rs232", "ev", "drop", "reason", "empty");
            return false;
        }
        try {
            byte[] data = codec.encode(text, encoding, eol);
            // The write timeout is 2000 ms. On a timeout or any other exception the method returns
            // false and onSent is not called.
            port.write(data, 2000);
            if (listener != null) listener.onSent(text);
            return true;
        } catch (Exception e) {
            AppLog.info(Tag.PERIPH, LogEvent.COM_TX, "link", "rs232", "ev", "fail", "cause", e.getClass().getSimpleName());
            return false;
        }
    }

    public void start(Rs232Listener listener) {
        try {
            this.listener = listener;
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction("com.melrizo.playe1.GRANT_USB");
            ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            // connect runs synchronously inside this try, so a throw from it is logged as
            // start_threw rather than propagating.
            connect();
        } catch (Exception e) {
            AppLog.log(Tag.PERIPH, LogEvent.SYS_CAP, Level.ERROR, "cap", "rs232", "state", "start_threw", "cause", e.getClass().getSimpleName());
        }
    }

    public void stop() {
        try {
            // Unregistering throws if start never registered the receiver; that is caught so
            // disconnect still runs.
            context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnect();
        // The listener is cleared last, after disconnect, which does not call it.
        listener = null;
    }
}
