package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import scheduler.SchedulerProvider;

/**
 * Listens for connectivity broadcasts while registered and tells the listener, on the main
 * scheduler, whether the device is online.
 */
public class BroadcastReceiverController {
    public interface Listener {
        void onNetworkChanged(boolean online);
    }

    private final SchedulerProvider schedulers;
    private final Listener listener;
    private BroadcastReceiver receiver;

    public BroadcastReceiverController(SchedulerProvider schedulers, Listener listener) {
        this.schedulers = schedulers;
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    public void register(Context context) {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
                final boolean online = info != null && info.isConnected();
                schedulers.main().scheduleDirect(() -> listener.onNetworkChanged(online));
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(Context context) {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
