package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import scheduler.SchedulerProvider;

/**
 * Tells its listener, on the main scheduler, whether the device is connected each time the
 * connectivity changes while registered.
 */
public class NetworkMonitor {
    private final SchedulerProvider schedulers;
    private final Listener listener;
    private BroadcastReceiver receiver;

    public NetworkMonitor(SchedulerProvider schedulers, Listener listener) {
        this.schedulers = schedulers;
        this.listener = listener;
    }

    public void register(Context context) {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean connected = isConnected(c);
                schedulers.main().scheduleDirect(() -> listener.onNetworkChanged(connected));
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(Context context) {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public interface Listener {
        void onNetworkChanged(boolean connected);
    }
}
