package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import scheduler.SchedulerProvider;

/**
 * Listens for power connect/disconnect while registered and tells the listener, on the main
 * scheduler, the new plugged state (BatteryManager.EXTRA_PLUGGED value, 0 when on battery).
 */
public class BatteryController {
    public interface Listener {
        void onPowerChanged(int newState);
    }

    private final SchedulerProvider schedulers;
    private final Listener listener;
    private BroadcastReceiver receiver;

    public BatteryController(SchedulerProvider schedulers, Listener listener) {
        this.schedulers = schedulers;
        this.listener = listener;
    }

    public void register(Context context) {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Intent battery = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                final int plugged = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
                schedulers.main().scheduleDirect(() -> listener.onPowerChanged(plugged));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(receiver, filter);
    }

    public void unregister(Context context) {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
