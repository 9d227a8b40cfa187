package com.melrizo.player.receiver;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.melrizo.player.App;
import com.melrizo.player.vo.AutoUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The broadcast entry points: companion apps switching auto-update, and the relaunch after the
 * package was replaced.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void autoUpdateBroadcastSwitchesUpdatesOffAndBackToDefault() {
        App app = (App) RuntimeEnvironment.getApplication();
        MelrizoCommunicationReceiver receiver = new MelrizoCommunicationReceiver();

        receiver.onReceive(app, new Intent("com.melrizo.action.AUTO_UPDATE").putExtra("disable", true));
        assertTrue(app.sessionStore.getAutoUpdate().isOff());

        receiver.onReceive(app, new Intent("com.melrizo.action.AUTO_UPDATE").putExtra("disable", false));
        AutoUpdate restored = app.sessionStore.getAutoUpdate();
        assertFalse(restored.isOff());
        assertTrue(restored.type == AutoUpdate.autoUpdateDefault().type);
    }

    @Test
    public void packageReplacedRelaunchesThePlayer() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        new RebootCompleteReceiver().onReceive(context, new Intent("android.intent.action.SCREEN_ON"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        new RebootCompleteReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
