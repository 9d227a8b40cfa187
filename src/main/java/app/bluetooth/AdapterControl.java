package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import scheduler.SchedulerProvider;

/**
 * The Bluetooth adapter: classic discovery and LE scanning, reported as one stream of sightings,
 * the paired devices, and an off/on reset.
 */
@SuppressLint("MissingPermission")
public class AdapterControl {
    private final Context context;
    private final BluetoothAdapter adapter;
    private final PublishSubject<DeviceSession> results = PublishSubject.create();
    private long scanTime;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) return;
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) return;
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            results.onNext(new DeviceSession(scanTime, device, rssi == Short.MIN_VALUE ? null : (int) rssi));
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            results.onNext(new DeviceSession(scanTime, result, true));
        }
    };

    public AdapterControl(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    public void prepare() {
        if (registered) return;
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registered = true;
    }

    public Observable<DeviceSession> scanResults() {
        return results;
    }

    public void startDiscovery(long scanTime) {
        this.scanTime = scanTime;
        if (adapter == null || !adapter.isEnabled()) return;
        adapter.startDiscovery();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.startScan(scanCallback);
    }

    public void stopDiscovery() {
        if (adapter == null || !adapter.isEnabled()) return;
        adapter.cancelDiscovery();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
    }

    public void release() {
        stopDiscovery();
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public Set<BluetoothDevice> getPairedDevices() {
        return adapter != null ? adapter.getBondedDevices() : Collections.emptySet();
    }

    /**
     * Turns the adapter off and on again (each step waits up to 10 s); true when it is on again.
     */
    @SuppressWarnings("deprecation")
    public Single<Boolean> resetAdapter(SchedulerProvider schedulers) {
        return Single.fromCallable(() -> {
            if (adapter == null) return false;
            adapter.disable();
            waitFor(BluetoothAdapter.STATE_OFF);
            adapter.enable();
            waitFor(BluetoothAdapter.STATE_ON);
            return adapter.isEnabled();
        }).subscribeOn(schedulers.io());
    }

    private void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 20 && adapter.getState() != state; i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
    }
}
