package app.display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OperationalScheduleTest {

    @Test
    public void powerTypesSelectTheirChannel() {
        assertTrue(OperationalSchedule.isOnState(null));
        assertFalse(OperationalSchedule.isOnState("cec-off"));
        OperationalSchedule s = new OperationalSchedule(false, false, 50, 100, false);
        s.setPower("rs232-off", 0, false);
        assertTrue(s.isRs232Controllable());
        assertFalse(s.isPowerControllable());
        assertFalse(s.isPowerOn());
    }

    @Test
    public void commandListsCompareWithoutOrder() {
        OperationalSchedule a = new OperationalSchedule(true, false, 50, 100, false);
        OperationalSchedule b = new OperationalSchedule(true, false, 50, 100, false);
        a.comCommands = Arrays.asList("on", "input1");
        b.comCommands = Arrays.asList("input1", "on");
        assertFalse(a.commandsChanged(b));
        b.comCommands = Arrays.asList("input1");
        assertTrue(a.commandsChanged(b));
    }
}
