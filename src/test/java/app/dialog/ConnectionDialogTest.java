package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import app.settings.AppPreferences;

import com.melrizo.player.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server configuration dialog: picking a server type, and a custom server URL. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDialogTest {
    private Activity activity;
    private AppPreferences settings;
    private final List<Integer> modes = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        settings = new AppPreferences(activity);
        settings.setServerConfigType(0);
    }

    private ConnectionDialog open() {
        ConnectionDialog dialog = new ConnectionDialog(activity, modes::add, settings, false);
        dialog.show();
        return dialog;
    }

    @Test
    public void choosingLiveSavesTypeOneAndKeepsAutoStart() {
        settings.setAutoStart(true);
        ConnectionDialog dialog = open();

        ((RadioButton) dialog.findViewById(R.id.live_radio)).performClick();

        assertEquals(1, settings.getServerConfigType());
        assertTrue(settings.isAutoStart());
        assertEquals(1, modes.size());
        assertEquals(Integer.valueOf(1), modes.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void customUrlWithoutHostIsRefusedAndAValidOneSaved() {
        ConnectionDialog dialog = open();
        ((RadioButton) dialog.findViewById(R.id.custom_radio)).performClick();
        EditText input = dialog.findViewById(R.id.server_url_input);

        input.setText("not a url");
        dialog.findViewById(R.id.save_button).performClick();
        assertNotNull(input.getError());
        assertTrue(dialog.isShowing());
        assertTrue(modes.isEmpty());

        input.setError(null);
        input.setText("https://cms.example.test:8443/api");
        dialog.findViewById(R.id.save_button).performClick();
        assertNull(input.getError());
        assertEquals(5, settings.getServerConfigType());
        assertEquals("https://cms.example.test:8443/api", settings.getCustomApiUrl());
        assertEquals(Integer.valueOf(5), modes.get(0));
        assertFalse(dialog.isShowing());
    }
}
