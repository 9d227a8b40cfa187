package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import com.melrizo.player.App;
import com.melrizo.player.R;
import com.melrizo.player.vo.AutoUpdate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import repository.AutoUpdateRepository;

/** The auto-update type dialog stores "off" itself and hands every choice to its listener. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateDialogTest {

    @Test
    public void choosingOffIsSavedAndReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoUpdateRepository store = App.getInstance().sessionStore;
        store.saveAutoUpdate(AutoUpdate.autoUpdateEvery());
        List<AutoUpdate> chosen = new ArrayList<>();
        AutoUpdateDialog dialog = new AutoUpdateDialog(activity, store, chosen::add);
        dialog.show();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_every_hour)).isChecked());

        ((RadioButton) dialog.findViewById(R.id.radio_off)).performClick();
        dialog.findViewById(R.id.confirm_button).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(store.getAutoUpdate().isOff());
        assertEquals(1, chosen.size());
        assertTrue(chosen.get(0).isOff());
    }
}
