package com.melrizo.player.view.main;

import static host.StartedApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.dialog.AutoUpdateDialog;
import app.dialog.DurationDialog;
import app.dialog.EveryHourDialog;
import app.dialog.OptionDialog;
import app.dialog.RotationDialog;
import app.dialog.StorageDialog;
import app.dialog.VideoSettingsDialog;
import app.health.IdResources;
import app.settings.AppPreferences;

import com.melrizo.player.App;
import com.melrizo.player.R;
import com.melrizo.player.util.VideoRenderMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Drawer rows, tapped in the started main screen, open their dialog or toggle their saved setting. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void host() {
        shadowOf((KeyguardManager) App.getInstance().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /** The drawer's row for this item as the list binds it, or null when the drawer lists none. */
    private static View row(MainActivity main, int itemId) {
        ListView list = main.findViewById(R.id.menu_list);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (list.getAdapter().getItemId(p) == itemId) return list.getAdapter().getView(p, null, list);
        }
        return null;
    }

    private static <T extends Dialog> T latest(Class<T> type) {
        return type.cast(ShadowDialog.getLatestDialog());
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

    @Test
    public void keepOnTopShowsTheTimeoutRowWhoseDialogRefusesOutOfRangeAndSaves() {
        // The keep-on-top rows are listed only with the overlay permission, which the user grants.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start(controller);
        assertNull(row(main, IdResources.keepOnTopTimeoutItem));

        tap(main, IdResources.keepOnTopItem);
        tap(main, IdResources.keepOnTopTimeoutItem);
        DurationDialog dialog = latest(DurationDialog.class);
        EditText input = dialog.findViewById(R.id.timeout_input);
        input.setText("1");
        dialog.findViewById(R.id.save_button).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.error_timeout_range), ShadowToast.getTextOfLatestToast());
        input.setText("300");
        dialog.findViewById(R.id.save_button).performClick();
        assertFalse(dialog.isShowing());
        controller.recreate();
        main = start(controller);

        assertTrue(main.settings.isKeepOnTop());
        TextView value = row(main, IdResources.keepOnTopTimeoutItem).findViewById(R.id.menu_value);
        assertEquals("300 (seconds)", value.getText().toString());
    }

    @Test
    public void videoSettingsSaveTheRenderModeAndRefuseAnOutOfRangeReload() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start(controller);

        tap(main, IdResources.optionalItem);
        VideoSettingsDialog dialog = latest(VideoSettingsDialog.class);
        dialog.findViewById(R.id.texture_view_radio).performClick();
        ((EditText) dialog.findViewById(R.id.reload_input)).setText("10");
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals(main.getString(R.string.invalid_video_reload), ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.settings.getVideoReload());
        tap(main, IdResources.optionalItem);
        dialog = latest(VideoSettingsDialog.class);
        ((EditText) dialog.findViewById(R.id.reload_input)).setText("60");
        dialog.findViewById(R.id.save_button).performClick();
        controller.recreate();
        main = start(controller);

        assertEquals(60, main.settings.getVideoReload());
        tap(main, IdResources.optionalItem);
        dialog = latest(VideoSettingsDialog.class);
        assertTrue(((RadioButton) dialog.findViewById(R.id.texture_view_radio)).isChecked());
        assertEquals("60", ((EditText) dialog.findViewById(R.id.reload_input)).getText().toString());
        assertEquals(VideoRenderMode.TEXTURE_VIEW, main.settings.getVideoRenderMode());
    }

    @Test
    public void hourlyAutoUpdateGoesThroughTheHourDialogWhichDropsHoursPast24() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start(controller);

        tap(main, IdResources.autoUpdateItem);
        AutoUpdateDialog type = latest(AutoUpdateDialog.class);
        ((RadioButton) type.findViewById(R.id.radio_every_hour)).performClick();
        type.findViewById(R.id.confirm_button).performClick();
        EveryHourDialog hours = latest(EveryHourDialog.class);
        EditText input = hours.findViewById(R.id.hour_input);
        input.setText("25");
        assertEquals("", input.getText().toString());
        input.setText("6");
        hours.findViewById(R.id.confirm_button).performClick();
        assertFalse(hours.isShowing());
        controller.recreate();
        main = start(controller);

        TextView title = row(main, IdResources.autoUpdateItem).findViewById(R.id.menu_title);
        assertEquals(main.getString(R.string.auto_update_title, main.getString(R.string.auto_update_every_hours, "6")),
                title.getText().toString());
    }
}
