/*
 * Tracks one discovered Bluetooth device: its scan data, its advertisement and the connection
 * record that GATT callbacks feed. connectCompletable returns a Single that, on subscription,
 * creates the DeviceRecord with a callback emitting this session and, on API 26 or later, opens a
 * low-energy GATT connection with this object as callback. The callbacks forward connection,
 * service and characteristic events to the record, and they ignore them once close has nulled the
 * GATT handle.
 */
package app.bluetooth;

import bluetooth.DeviceSnapshot;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.Disposable;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;

import com.melrizo.player.App;

public class DeviceSession extends BluetoothGattCallback {
  private BluetoothGatt gatt;
  private Disposable subscription;
  public boolean connected = false;
  public boolean servicesDiscovered = false;
  public int retries = 3;
  public final long seenAt;
  public final BluetoothDevice device;
  public final Integer rssi;
  public final boolean fromScan;
  public Advertisement advertisement;
  public DeviceRecord connection;

  /**
   * Sessions built this way count as scan-originated but carry no advertisement.
   */
  public DeviceSession(long scanTimestamp, BluetoothDevice device, Integer rssi) {
    this.seenAt = scanTimestamp;
    this.device = device;
    this.rssi = rssi;
    this.fromScan = true;
  }

  private void emitTo(SingleEmitter<DeviceSession> emitter) {
    if (!emitter.isDisposed())
      emitter.onSuccess(this);
  }

  private void startConnection(SingleEmitter<DeviceSession> token) {
    // The record's callback emits this session only if the subscriber has not disposed.
    this.connection = new DeviceRecord(() -> this.emitTo(token), this.seenAt);
    if (android.os.Build.VERSION.SDK_INT >= 26) {
      // Transport 2 is Android's TRANSPORT_LE. Below API 26 no GATT connection is opened.
      this.gatt = this.device.connectGatt(App.getInstance(), false, this, 2);
    }
  }

  /**
   * Releases the subscription, the record and the GATT handle. Nulling gatt makes later callbacks
   * return early, and errors are only printed.
   */
  public synchronized void close() {
    try {
      if (this.subscription != null) {
        subscription.dispose();
        subscription = null;
      }
      if (this.connection != null) {
        this.connection.close();
      }
      if (this.gatt != null) {
        this.gatt.close();
        this.gatt = null;
      }
    } catch (Exception e_) {
      e_.printStackTrace();
    }

  }

  public Single<DeviceSession> connectCompletable() {
    return Single.create(this::startConnection);
  }

  public String getAddress() {
    return device.getAddress();
  }

  public DeviceSnapshot snapshot() {
    return DeviceSnapshot.of(this);
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    if (this.gatt == null) return;
    if (this.connection != null) {
      this.connection.onCharacteristic(this.gatt, characteristic);
    }
  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    if (status != 0) return;
    if (this.gatt == null) return;
    if (this.connection != null) {
      this.connection.onCharacteristic(this.gatt, characteristic);
    }
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    if (this.gatt == null) return;
    // Status 0 is GATT_SUCCESS and state 2 is STATE_CONNECTED. On connect, service discovery
    // starts, and its result arrives in onServicesDiscovered.
    if (status == 0) {
      if (newState == 2) {
        this.connected = true;
        this.gatt.discoverServices();
      } else if (this.connection != null) {
        this.connected = false;
        this.connection.onDisconnected();
      }
    } else {
      this.connected = false;
      this.connection.onDisconnected();
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    // Set before the status check, so it also marks a failed discovery.
    this.servicesDiscovered = true;
    if (status != 0) return;
    if (this.gatt == null) return;
    if (this.connection != null) {
      this.connection.onServicesDiscovered(this.gatt);
    }
  }

  /**
   * Builds a session from a scan result and parses its advertisement; the caller chooses fromScan.
   */
  public DeviceSession(long timestamp, ScanResult result, boolean fromScan) {
    this.seenAt = timestamp;
    this.device = result.getDevice();
    this.rssi = result.getRssi();
    this.advertisement = Advertisement.from(result);
    this.fromScan = fromScan;
  }
}
