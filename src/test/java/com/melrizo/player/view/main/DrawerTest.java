package com.melrizo.player.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import app.dialog.OptionDialog;
import app.dialog.RotationDialog;
import app.dialog.StorageDialog;
import app.health.IdResources;
import app.settings.AppPreferences;

import com.melrizo.player.App;
import com.melrizo.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Drawer rows, tapped in the started main screen, open their dialog or toggle their saved setting. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void host() {
        shadowOf((KeyguardManager) App.getInstance().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private static void tap(MainActivity main, int itemId) {
        ListView list = main.findViewById(R.id.menu_list);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (list.getAdapter().getItemId(p) == itemId) {
                list.performItemClick(list.getAdapter().getView(p, null, list), p, itemId);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + itemId);
    }

    private static MainActivity start(ActivityController<MainActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void dialogRowsOpenTheirDialogs() {
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class).setup());
        Class<?>[] expected = {RotationDialog.class, StorageDialog.class, OptionDialog.class};
        int[] rows = {IdResources.rotationItem, IdResources.sharedTitleItem, IdResources.audioOutputItem};
        for (int i = 0; i < rows.length; i++) {
            tap(main, rows[i]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(expected[i], dialog.getClass());
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
    }

    @Test
    public void toggleIsSavedAndReadBackAfterRecreate() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start(controller);
        boolean before = new AppPreferences(main).isRequireGesture();
        boolean offline = main.settings.isOfflineIndicator();

        tap(main, IdResources.primaryStatusItem);
        tap(main, IdResources.offlineIndicatorItem);
        controller.recreate();
        main = start(controller);

        assertEquals(!before, main.settings.isRequireGesture());
        assertEquals(!before, new AppPreferences(main).isRequireGesture());
        assertEquals(!offline, main.settings.isOfflineIndicator());
    }
}
