package app.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityFragmentTest {

    @Test
    public void troubleshootingScreenShowsItsChecksAndDoneTellsTheHost() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConnectivityFragment fragment = ConnectivityFragment.newInstance("uuid-1");
        int[] done = {0};
        fragment.setDismissListener(() -> done[0]++);
        fragment.show(activity.getSupportFragmentManager(), "troubleshooting");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        assertNotNull(fragment.getView());
        android.widget.TextView internet = fragment.requireView().findViewById(com.melrizo.player.R.id.internet_status);
        assertTrue(internet.getText().toString().startsWith("Internet: "));

        fragment.requireView().findViewById(com.melrizo.player.R.id.done_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, done[0]);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("troubleshooting"));
    }
}
