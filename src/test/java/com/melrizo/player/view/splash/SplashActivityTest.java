package com.melrizo.player.view.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melrizo.player.App;
import com.melrizo.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void grantStorage() {
        // Robolectric's keyguard shadow calls the (nullable) dismiss callback when unlocked, which
        // BaseActivity passes as null; a locked keyguard just keeps it.
        shadowOf((KeyguardManager) App.getInstance().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // Environment.isExternalStorageManager needs an external storage directory.
        ShadowEnvironment.addExternalDir("external");
        shadowOf(App.getInstance()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void opensTheMainScreenAfterTheDelay() throws Exception {
        App.getInstance().featureFlags.setAccessCode(false);
        Intent intent = new Intent(App.getInstance(), SplashActivity.class).putExtra("DELAY_TIME_KEY", 1);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        SplashActivity splash = controller.get();
        // A storage request still open is answered; the launch goes on whatever the answer.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            assertEquals(102, request.requestCode);
            splash.onRequestPermissionsResult(102, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }

        long deadline = System.currentTimeMillis() + 5000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals("com.melrizo.player.view.main.MainActivity", next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void wrongAccessCodesClearTheFieldAndTheFourthClosesTheScreen() {
        App.getInstance().featureFlags.setAccessCode(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        EditText input = dialog.findViewById(R.id.et_password_input);

        for (int attempt = 1; attempt <= 3; attempt++) {
            input.setText("wrong" + attempt);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("", input.getText().toString());
            assertFalse(splash.isFinishing());
        }
        input.setText("wrong4");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(splash.isFinishing());
    }
}
