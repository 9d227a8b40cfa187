package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.hdmi.HdmiControlManager;
import android.view.KeyEvent;

import com.melrizo.player.App;
import com.melrizo.player.vo.CommandExecution;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Display power over HDMI-CEC, against a stand-in TV behind the platform's HDMI-CEC service: it
 * records the commands it gets and answers power queries with its own state.
 */
@RunWith(RobolectricTestRunner.class)
public class HdmiCecTest {
    private StandInTv tv;


    @Test
    public void displayIsTurnedOffAndWokenByTheRemoteCommand() throws Exception {
        tv = new StandInTv().install();
        App app = (App) RuntimeEnvironment.getApplication();
        HdmiDisplayController display = new HdmiDisplayController(app);
        assertTrue(display.isCecSupported());

        display.turnOffDisplay("sched");
        assertTrue(tv.commands.contains("standby"));
        assertEquals(HdmiControlManager.POWER_STATUS_STANDBY, tv.power);

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> answer = new AtomicReference<>();
        display.wakeDisplay("socket", value -> {
            answer.set(value);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(tv.commands.contains("key " + KeyEvent.KEYCODE_WAKEUP));
        assertTrue(tv.commands.contains("one touch play"));
        assertEquals(CommandExecution.RESPONSE_OK, answer.get());
    }

    @Test
    public void withoutCecTheCommandIsNotSupported() {
        App app = (App) RuntimeEnvironment.getApplication();
        HdmiDisplayController display = new HdmiDisplayController(app);
        assertFalse(display.isCecSupported());
        AtomicReference<Object> answer = new AtomicReference<>();
        display.wakeDisplay("socket", answer::set);
        assertEquals(CommandExecution.RESPONSE_NOT_SUPPORTED, answer.get());
    }
}
