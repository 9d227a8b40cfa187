package app.display;

import android.content.Context;
import android.hardware.hdmi.HdmiControlManager;
import android.hardware.hdmi.IHdmiControlCallback;
import android.hardware.hdmi.IHdmiControlService;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test stand-in for a TV behind the platform's HDMI-CEC service: it records the commands it gets
 * and answers power queries with its own state.
 */
public final class StandInTv {
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public volatile int power = HdmiControlManager.POWER_STATUS_ON;

    /** Installs this TV as the app's HDMI-CEC service. */
    public StandInTv install() {
        IHdmiControlService tv = (IHdmiControlService) Proxy.newProxyInstance(
                IHdmiControlService.class.getClassLoader(), new Class<?>[]{IHdmiControlService.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("getSupportedTypes")) return new int[]{4};
                    if (name.equals("sendStandby")) {
                        commands.add("standby");
                        power = HdmiControlManager.POWER_STATUS_STANDBY;
                    } else if (name.equals("sendKeyEvent") && (Boolean) args[2]) {
                        commands.add("key " + args[1]);
                        if ((Integer) args[1] == KeyEvent.KEYCODE_WAKEUP) power = HdmiControlManager.POWER_STATUS_ON;
                    } else if (name.equals("oneTouchPlay")) {
                        commands.add("one touch play");
                        power = HdmiControlManager.POWER_STATUS_ON;
                        ((IHdmiControlCallback) args[0]).onComplete(0);
                    } else if (name.equals("queryDisplayStatus")) {
                        ((IHdmiControlCallback) args[0]).onComplete(power);
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        context.setSystemService(Context.HDMI_CONTROL_SERVICE, new HdmiControlManager(tv));
        return this;
    }
}
