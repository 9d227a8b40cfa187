package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks whether the screen is on, from ACTION_SCREEN_ON / ACTION_SCREEN_OFF (registered by
 * KeepTopMonitor). Starts as on: the app is started with the screen on, and keep-top must work
 * before the first broadcast arrives.
 */
public class ScreenStateReceiver extends BroadcastReceiver {
    public boolean screenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOn = true;
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = false;
        }
    }
}
