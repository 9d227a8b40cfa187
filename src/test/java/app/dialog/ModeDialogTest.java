package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import app.settings.AppPreferences;

import com.melrizo.player.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The WebView mode dialog shows the saved mode and saves and reports the one picked. */
@RunWith(RobolectricTestRunner.class)
public class ModeDialogTest {

    @Test
    public void pickingExperimentalSavesAndReportsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppPreferences preferences = new AppPreferences(activity);
        preferences.setWebviewExperimental(false);
        List<Boolean> changes = new ArrayList<>();
        ModeDialog dialog = new ModeDialog(activity, changes::add, preferences);
        dialog.show();
        RadioButton standard = dialog.findViewById(R.id.standard_radio);
        RadioButton experimental = dialog.findViewById(R.id.radio_experimental);
        assertTrue(standard.isChecked());
        assertFalse(experimental.isChecked());

        experimental.performClick();

        assertTrue(preferences.isWebviewExperimental());
        assertEquals(1, changes.size());
        assertTrue(changes.get(0));
        assertFalse(dialog.isShowing());
    }
}
