package kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.melrizo.player.vo.KioskPlayer;
import com.melrizo.player.vo.KioskSession;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KioskControllerTest {
    private FragmentManager fragmentManager;
    private FrameLayout container;
    private KioskController controller;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        container = new FrameLayout(activity);
        container.setId(android.R.id.content + 1);
        activity.setContentView(container);
        fragmentManager = activity.getSupportFragmentManager();
        controller = new KioskController(null, fragmentManager, container);
    }

    private static KioskSession session(String id, String sid) {
        KioskSession s = new KioskSession();
        s.id = id;
        s.sid = sid;
        s.preloadLevel = 3;
        s.args = new ArrayList<>();
        return s;
    }

    private KioskFragment hosted() {
        Fragment f = fragmentManager.findFragmentByTag(KioskController.KIOSK_TAG);
        return f instanceof KioskFragment ? (KioskFragment) f : null;
    }

    @Test
    public void aSessionIsHostedOverThePlayerUntilReset() {
        controller.onSessionStarted(null, session("k1", "s1"));
        assertEquals("s1", hosted().getSession().sid);
        assertEquals(1, container.getChildCount());

        // A new session replaces the hosted one instead of stacking on it.
        controller.onSessionStarted(null, session("k2", "s2"));
        assertEquals("s2", hosted().getSession().sid);
        assertEquals(1, fragmentManager.getFragments().size());

        controller.reset();
        assertNull(hosted());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void playersOfAnotherSessionOrUnknownToTheSessionAreNotOpened() {
        controller.onSessionStarted(null, session("k1", "s1"));
        KioskPlayer player = new KioskPlayer();
        player.id = "p1";
        player.type = "asset";

        controller.notifyPlayerChanged("other", player);
        controller.notifyPlayerChanged("s1", player);
        assertNull(controller.getForwardPlayerId("k1"));
        assertTrue(hosted().getSession().args.isEmpty());
    }
}
