package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrizo.player.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The message dialog's text and button change while it is open; its button closes it, then calls back. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void updateWhileOpenChangesTheTextAndTheButtonClosesBeforeItsCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDialog dialog = new MessageDialog(activity, "Checking for updates", "Exit", true);
        List<Boolean> showingAtCallback = new ArrayList<>();
        dialog.setListener(() -> showingAtCallback.add(dialog.isShowing()));
        dialog.show();
        Button button = dialog.findViewById(R.id.action_button);
        assertEquals(View.GONE, button.getVisibility());

        dialog.update("Version 5.20 is ready", "Exit", false);
        assertEquals("Version 5.20 is ready", ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
        assertEquals("Exit", button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();

        assertFalse(dialog.isShowing());
        assertEquals(1, showingAtCallback.size());
        assertFalse(showingAtCallback.get(0));
    }
}
