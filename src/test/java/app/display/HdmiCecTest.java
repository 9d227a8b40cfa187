package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.hdmi.HdmiControlManager;
import android.hardware.hdmi.IHdmiControlCallback;
import android.hardware.hdmi.IHdmiControlService;
import android.view.KeyEvent;

import com.melrizo.player.App;
import com.melrizo.player.vo.CommandExecution;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Display power over HDMI-CEC, against a stand-in TV behind the platform's HDMI-CEC service: it
 * records the commands it gets and answers power queries with its own state.
 */
@RunWith(RobolectricTestRunner.class)
public class HdmiCecTest {
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile int tvPower = HdmiControlManager.POWER_STATUS_ON;

    private void installTv() throws Exception {
        IHdmiControlService tv = (IHdmiControlService) Proxy.newProxyInstance(
                IHdmiControlService.class.getClassLoader(), new Class<?>[]{IHdmiControlService.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("getSupportedTypes")) return new int[]{4};
                    if (name.equals("sendStandby")) {
                        commands.add("standby");
                        tvPower = HdmiControlManager.POWER_STATUS_STANDBY;
                    } else if (name.equals("sendKeyEvent") && (Boolean) args[2]) {
                        commands.add("key " + args[1]);
                        if ((Integer) args[1] == KeyEvent.KEYCODE_WAKEUP) tvPower = HdmiControlManager.POWER_STATUS_ON;
                    } else if (name.equals("oneTouchPlay")) {
                        commands.add("one touch play");
                        tvPower = HdmiControlManager.POWER_STATUS_ON;
                        ((IHdmiControlCallback) args[0]).onComplete(0);
                    } else if (name.equals("queryDisplayStatus")) {
                        ((IHdmiControlCallback) args[0]).onComplete(tvPower);
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        context.setSystemService(Context.HDMI_CONTROL_SERVICE, new HdmiControlManager(tv));
    }

    @Test
    public void displayIsTurnedOffAndWokenByTheRemoteCommand() throws Exception {
        installTv();
        App app = (App) RuntimeEnvironment.getApplication();
        HdmiDisplayController display = new HdmiDisplayController(app);
        assertTrue(display.isCecSupported());

        display.turnOffDisplay("sched");
        assertTrue(commands.contains("standby"));
        assertEquals(HdmiControlManager.POWER_STATUS_STANDBY, tvPower);

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> answer = new AtomicReference<>();
        display.wakeDisplay("socket", value -> {
            answer.set(value);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(commands.contains("key " + KeyEvent.KEYCODE_WAKEUP));
        assertTrue(commands.contains("one touch play"));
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
