package com.melrizo.player.view.troubleshooting.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.health.IdResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WizardFragmentTest {

    @Test
    public void showsOneLinePerCheckInPriorityOrder() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WizardFragment wizard = WizardFragment.newInstance("uid-1");
        wizard.show(activity.getSupportFragmentManager(), "DialogTag");
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout results = wizard.getView().findViewById(IdResources.wizardResults);
        long deadline = System.currentTimeMillis() + 10_000L;
        while (results.getChildCount() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, results.getChildCount());
        assertTrue(((TextView) results.getChildAt(0)).getText().toString().startsWith("Network"));
        assertTrue(((TextView) results.getChildAt(2)).getText().toString().startsWith("Pairing"));
    }
}
