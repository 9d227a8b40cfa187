package com.melrizo.player.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melrizo.player.App;
import com.melrizo.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void lockKeyguard() {
        shadowOf((KeyguardManager) App.getInstance().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    @Test
    public void firstScreenWithoutNetworkIsTheErrorViewWithTheNoNetworkMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(main.viewModel);
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_view).getVisibility());
        TextView errorText = main.findViewById(R.id.error_text);
        assertEquals(main.getString(R.string.no_network), errorText.getText().toString());
    }
}
