package sensor;

import android.text.TextUtils;

import app.playback.AssetController;
import app.playback.AssetRef;
import app.playback.DeviceConnector;
import app.playback.TriggerHandler;

import com.melrizo.player.util.KioskEventBridge;
import com.melrizo.player.util.rs232.Rs232Controller;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.ComData;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.TriggerRule;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import serial.CecState;
import serial.PortInfo;

/**
 * The sensor attached to the device's serial port. While the bound device names a sensor asset
 * and a sensor connection, the port is open; every complete message from the sensor is checked
 * against the asset's trigger rules (each rule's JavaScript gets the message), and a matching rule
 * plays its content through the callback. Kiosk pages can write to the sensor through the bridge.
 */
public class SensorPort extends AssetController implements KioskEventBridge.SensorWriter, Rs232Controller.Rs232Listener {

    public interface SensorListener {
        void onTextSent(String payload);

        void onSensorStateChanged(boolean opened);

        void onEventReceived(String payload, TriggerRule rule);
    }

    /** One message from the sensor, the data the trigger rules are checked against. */
    static final class SensorReading implements DeviceConnector {
        final String payload;

        SensorReading(String payload) {
            this.payload = payload;
        }
    }

    /** The device's sensor asset with the connection it is read through. */
    static final class SensorAsset extends AssetRef {
        final ComConnection connection;

        SensorAsset(String assetId, ComConnection connection) {
            super(assetId);
            this.connection = connection;
        }
    }

    /**
     * A rule matches when its script's result equals the rule's event (ignoring case) or is true;
     * a rule without a script is checked against the message itself.
     */
    static final class SensorTriggerHandler extends TriggerHandler {
        @Override
        protected boolean matchRule(TriggerRule rule, String js) {
            return js != null && (js.equalsIgnoreCase(rule.event) || "true".equalsIgnoreCase(js));
        }

        @Override
        protected Single checkRule(Assets assets, TriggerRule rule, DeviceConnector reading) {
            return evaluateJsRule(rule, ((SensorReading) reading).payload);
        }
    }

    private final KioskEventBridge bridge;
    private final List<SensorListener> listeners = new ArrayList<>();
    private Rs232Controller controller;
    private ComConnection connection;

    public SensorPort(KioskEventBridge bridge, Callback callback) {
        super(new SensorTriggerHandler(), callback);
        this.bridge = bridge;
        bridge.setSensorWriter(this);
    }

    public void addListener(SensorListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(SensorListener listener) {
        listeners.remove(listener);
    }

    /** Whether the bound device names a sensor connection. */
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

    /** Opens (or reopens) the port of the sensor connection; without one nothing happens. */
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
            notifyState(false);
        }
    }

    public boolean send(String payload, String encoding, String eol, boolean fromUser) {
        return controller != null && controller.sendText(payload, encoding, eol);
    }

    @Override
    public boolean sendToSensor(String value, String encoding, String eol) {
        return send(value, encoding, eol, false);
    }

    /** Takes the bound device: its sensor asset and connection, if any, start or stop the sensor. */
    public void applyDevice(Device device) {
        onDeviceChanged(device);
    }

    @Override
    protected AssetRef resolveAsset(Device device) {
        if (device == null || TextUtils.isEmpty(device.sensorAssetId)) return null;
        ComData comData = device.sensorComData;
        if (comData == null || comData.connections == null || comData.connections.isEmpty()) return null;
        return new SensorAsset(device.sensorAssetId, comData.connections.get(0));
    }

    @Override
    protected void applyAsset(AssetRef newAsset) {
        connection = ((SensorAsset) newAsset).connection;
        openPort();
    }

    @Override
    protected void clearAsset() {
        closePort();
        connection = null;
    }

    @Override
    protected Assets getDefaultAssets() {
        return new Assets();
    }

    @Override
    protected void showAssets(Assets assets) {
    }

    @Override
    public void onTriggered(DeviceConnector reading, TriggerRule rule) {
        String payload = ((SensorReading) reading).payload;
        for (SensorListener listener : new ArrayList<>(listeners)) {
            listener.onEventReceived(payload, rule);
        }
    }

    /** Tells the kiosk pages that a rule started its content. */
    @Override
    public void onRuleApplied(Device device, TriggerRule rule) {
        bridge.sendPlayTrigger(rule, true);
    }

    @Override
    public void onDeviceAttached() {
        openPort();
    }

    @Override
    public void onConnected() {
        notifyState(true);
    }

    @Override
    public void onDisconnected() {
        notifyState(false);
    }

    @Override
    public void onPermissionResult(Rs232Controller.UsbPermission permission) {
        if (permission == Rs232Controller.UsbPermission.Granted && controller != null) {
            controller.connect();
        }
    }

    @Override
    public void onRawData(CecState state) {
    }

    @Override
    public void onFrame(CecState state) {
        forward(new SensorReading(state.data));
    }

    @Override
    public void onSent(String toDisplay) {
        for (SensorListener listener : new ArrayList<>(listeners)) {
            listener.onTextSent(toDisplay);
        }
    }

    private void notifyState(boolean opened) {
        for (SensorListener listener : new ArrayList<>(listeners)) {
            listener.onSensorStateChanged(opened);
        }
    }
}
