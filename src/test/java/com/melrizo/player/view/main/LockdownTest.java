package com.melrizo.player.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.dialog.ConnectionDialog2;
import app.dialog.TextInputDialog;
import app.health.IdResources;

import com.melrizo.player.R;

import host.StartedApp;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Drawer parts the server's device record turns on, in the app started against the stand-in server:
 * the sync-play row, and lockdown (lock task, drawer pinned shut, six swipes ask for the unlock code).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LockdownTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;

    @Before
    public void setUp() throws Exception {
        device = new StartedApp(tmp.newFolder("data").toPath());
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    /** Pairs the shown code, then sets these fields of the device record on the server. */
    private void pairAndSet(String fields) throws Exception {
        String uuid = device.pair().get("UUID").getAsString();
        device.admin("PUT", "devices/" + uuid, fields);
    }

    private int position;

    /** The drawer's row for this item (its position kept), or null when the drawer lists none. */
    private View row(int itemId) {
        ListView list = device.activity.findViewById(R.id.menu_list);
        for (position = 0; list != null && position < list.getAdapter().getCount(); position++) {
            if (list.getAdapter().getItemId(position) == itemId) return list.getAdapter().getView(position, null, list);
        }
        return null;
    }

    @Test
    public void syncPlayDeviceListsTheSyncRowAndTheModePickedIsReadBackAfterARestart() throws Exception {
        pairAndSet("{\"syncPlay\":true}");
        device.run(30, () -> row(IdResources.syncPlayItem) != null);
        View row = row(IdResources.syncPlayItem);
        ((ListView) device.activity.findViewById(R.id.menu_list)).performItemClick(row, position, IdResources.syncPlayItem);
        shadowOf(Looper.getMainLooper()).idle();
        ConnectionDialog2 dialog = (ConnectionDialog2) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.auto_radio)).isChecked());
        dialog.findViewById(R.id.radio_server).performClick();
        assertFalse(dialog.isShowing());

        device.activity.finish();
        device.activity = StartedApp.launch(new Intent(device.app, MainActivity.class));
        device.run(30, () -> row(IdResources.syncPlayItem) != null);
        TextView value = row(IdResources.syncPlayItem).findViewById(R.id.menu_value);
        assertEquals(device.app.getString(R.string.error_message_2), value.getText().toString());
    }

    private static void swipe(Activity activity, int times) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 200, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 400, 200, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric draws no frames itself; the drawer's slide advances as the window draws. Only the
     * clock moves on, so nothing else the app has queued runs in between.
     */
    private static void drawFrames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            ShadowSystemClock.advanceBy(50, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    private static void enterCode(String code) {
        TextInputDialog dialog = (TextInputDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.input_text)).setText(code);
        dialog.findViewById(R.id.submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockdownLocksTheTaskAndOnlyTheRightCodeAfterSixSwipesUnlocks() throws Exception {
        // A device-owner deployment that permits this app's lock task.
        DevicePolicyManager dpm = device.app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(device.app, MainActivity.class);
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.setLockTaskPackages(admin, new String[]{device.app.getPackageName()});
        ActivityManager am = device.app.getSystemService(ActivityManager.class);

        pairAndSet("{\"feature\":{\"lockdown\":true,\"lockdownPassword\":\"2468\"}}");
        device.run(30, () -> am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);
        assertTrue(shadowOf(device.activity).isLockTask());
        DrawerLayout drawer = device.activity.findViewById(R.id.drawer);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

        swipe(device.activity, 5);
        assertFalse(ShadowDialog.getLatestDialog() instanceof TextInputDialog);
        swipe(device.activity, 1);
        enterCode("1357");
        assertTrue(shadowOf(device.activity).isLockTask());
        drawFrames(device.activity);
        assertFalse(drawer.isDrawerVisible(Gravity.START));

        swipe(device.activity, 6);
        enterCode("2468");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        drawFrames(device.activity);
        assertTrue(drawer.isDrawerVisible(Gravity.START));
    }
}
