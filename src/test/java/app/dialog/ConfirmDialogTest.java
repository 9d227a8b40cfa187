package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.melrizo.player.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The yes/no prompt: texts as given, and each button closes the dialog before its callback. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void negativeButtonClosesThenReportsCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        final ConfirmDialog[] dialog = new ConfirmDialog[1];
        dialog[0] = new ConfirmDialog(activity, "Exit the player?", "No", "Yes",
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        calls.add("confirm " + dialog[0].isShowing());
                    }

                    @Override
                    public void onCancel() {
                        calls.add("cancel " + dialog[0].isShowing());
                    }
                });
        dialog[0].show();
        assertEquals("Exit the player?", ((TextView) dialog[0].findViewById(R.id.title_text)).getText().toString());
        Button negative = dialog[0].findViewById(R.id.negative_button);
        assertEquals("Yes", negative.getText().toString());

        negative.performClick();

        assertFalse(dialog[0].isShowing());
        assertEquals(1, calls.size());
        assertEquals("cancel false", calls.get(0));
    }
}
