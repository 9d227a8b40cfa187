package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.melrizo.player.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The two-interval dialog: each field has its own range, and the values come back second first. */
@RunWith(RobolectricTestRunner.class)
public class IntervalDialogTest {

    @Test
    public void outOfRangeValuesAreRefusedThenValidOnesReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<int[]> confirmed = new ArrayList<>();
        IntervalDialog dialog = new IntervalDialog(activity, "landscape", 60, 10,
                new IntervalDialog.OnIntervalListener() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onConfirmed(int second, int first) {
                        confirmed.add(new int[]{second, first});
                    }
                });
        dialog.show();
        EditText first = dialog.findViewById(R.id.first_value_input);
        EditText second = dialog.findViewById(R.id.second_value_input);
        assertEquals("60", first.getText().toString());
        assertEquals("10", second.getText().toString());

        first.setText("29");
        second.setText("3");
        dialog.findViewById(R.id.confirm_button).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(confirmed.isEmpty());
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.contains(activity.getString(R.string.error_first_value_range)));
        assertTrue(toast.contains(activity.getString(R.string.error_second_value_range)));

        first.setText("30");
        second.setText("86400");
        dialog.findViewById(R.id.confirm_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, confirmed.size());
        assertEquals(86400, confirmed.get(0)[0]);
        assertEquals(30, confirmed.get(0)[1]);
    }
}
