package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.Button;

import com.melrizo.player.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start-up tutorial prompt: the caller's countdown shows on the YES button, NO reports accept. */
@RunWith(RobolectricTestRunner.class)
public class TutorialDialogTest {

    @Test
    public void countdownShowsOnTheButtonAndNoReportsAccept() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        TutorialDialog dialog = new TutorialDialog(activity, false, new TutorialDialog.TutorialListener() {
            @Override
            public void onAccept() {
                calls.add("accept");
            }

            @Override
            public void onDecline() {
                calls.add("decline");
            }
        }, "landscape");
        dialog.show();
        Button countdown = dialog.findViewById(R.id.countdown_button);
        assertEquals("YES (45s)", countdown.getText().toString());

        dialog.updateCountdown(10);
        assertEquals("YES (10s)", countdown.getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(1, calls.size());
        assertEquals("accept", calls.get(0));
    }
}
