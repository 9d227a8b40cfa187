package app.mdm;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.amazon.ads.ema.service.DeviceManagementService;
import com.melrizo.player.util.mdm.amazon.EmaServiceClient;
import org.robolectric.RuntimeEnvironment;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import scheduler.SchedulerProvider;
import static org.robolectric.Shadows.shadowOf;

import com.melrizo.player.vo.CommandExecution;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * MDM commands from the socket, run through AmazonSignageController and EmaServiceClient against
 * the device-management agent stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MdmCommandHandlerTest {
    private EmaTestDevice device;
    private MdmCommandHandler handler;

    @Before
    public void setUp() {
        device = new EmaTestDevice();
        handler = new MdmCommandHandler(
                new AmazonSignageController(device.app, device.client, EmaTestDevice.SYNC),
                () -> new ScreenshotUploader());
    }

    private String run(String type, String command, String value) throws Exception {
        CommandExecution exe = new CommandExecution();
        exe.commandType = type;
        exe.command = command;
        exe.value = value;
        BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        assertTrue(handler.onCommand(exe, answer::add));
        Object result = answer.poll(20, TimeUnit.SECONDS);
        return (String) result;
    }

    @Test
    public void queriesAnswerWithTheAgentsState() throws Exception {
        assertTrue(device.client.isConnected());
        String info = run("getDeviceInfo", null, null);
        assertTrue(info, info.contains("\"serialNumber\":\"STANDIN0000000001\""));
        assertTrue(info, info.contains("\"displayOn\":true"));
        String net = run("getNetworkInfo", null, null);
        assertTrue(net, net.contains("\"linkType\":\"wifi\""));
        String status = run("otaUpdate", null, "status");
        assertTrue(status, status.contains("\"cmsCurrentVersion\":\"5.19.61\""));
    }

    @Test
    public void actionsChangeTheDevice() throws Exception {
        assertEquals("OK", run("reboot", null, null));
        assertEquals(1, device.agent.reboots);
        assertEquals("OK", run("setBrightness", null, "0"));
        assertFalse(device.agent.displayOn);
        assertEquals("OK", run("hdmiCEC", "cecHDMIOn", null));
        assertTrue(device.agent.displayOn);
        assertEquals("OK", run("volumeUp", null, null));
        assertEquals(11, device.agent.volume);
        assertEquals("OK", run("toggleMute", null, null));
        assertTrue(device.agent.muted);
        assertEquals("OK", run("setTimezone", null, "Europe/Berlin"));
        assertEquals("Europe/Berlin", device.agent.timezone);
        assertEquals("OK", run("otaUpdate", null, "force"));
        assertEquals(1, device.agent.cmsChecks);
        assertEquals("OK", run("restartApp", null, null));
        assertEquals(1, device.agent.cmsRestarts);
    }

    @Test
    public void rotationGoesToTheAgentInItsFormAndComesBackInOurs() {
        AmazonSignageController control = new AmazonSignageController(device.app, device.client, EmaTestDevice.SYNC);
        assertTrue(control.setScreenRotation("portrait").blockingGet().ok);
        assertEquals("rotate_90", device.agent.rotation);
        assertEquals("portrait", control.getScreenRotation().blockingGet().message);
    }

    @Test
    public void addWifiDefaultsTheSecurityType() throws Exception {
        assertEquals("OK", run("addWifi", null, "{\"ssid\":\"lobby\",\"password\":\"pw\"}"));
        assertEquals("lobby", device.agent.wifiNetworks.get(0).ssid);
        assertEquals("WPA2_PSK", device.agent.wifiNetworks.get(0).securityType);
        assertEquals("ERROR", run("addWifi", null, "{\"password\":\"pw\"}"));
    }

    @Test
    public void badValuesAreRejected() throws Exception {
        assertEquals("ERROR", run("setBrightness", null, "on"));
        assertEquals("ERROR", run("otaUpdate", null, "Force"));
        assertEquals("ERROR", run("hdmiCEC", "cecHDMIToggle", null));
        assertEquals("ERROR", run("setTimezone", null, "Mars/Olympus"));
        assertTrue(device.agent.displayOn);
    }

    @Test
    public void unsupportedDeviceAnswersNotSupportedAndLeavesHdmiCecToTheCecPath() {
        handler = new MdmCommandHandler(new UnsupportedDeviceAdapter(device.app), () -> null);
        List<Object> answers = new ArrayList<>();
        CommandExecution exe = new CommandExecution();
        exe.commandType = "reboot";
        assertTrue(handler.onCommand(exe, answers::add));
        exe.commandType = "getDeviceInfo";
        assertTrue(handler.onCommand(exe, answers::add));
        assertEquals(Arrays.asList("NOT_SUPPORTED", "NOT_SUPPORTED"), answers);
        exe.commandType = "hdmiCEC";
        exe.command = "cecHDMIOn";
        assertFalse(handler.onCommand(exe, answers::add));
        assertEquals(2, answers.size());
    }
}

/**
 * Installs the device-management agent stand-in so EmaServiceClient can bind to it, and connects.
 */
final class EmaTestDevice {
    static final SchedulerProvider SYNC = new SchedulerProvider() {
        @Override
        public Scheduler main() {
            return Schedulers.trampoline();
        }

        @Override
        public Scheduler io() {
            return Schedulers.trampoline();
        }

        @Override
        public Scheduler computation() {
            return Schedulers.trampoline();
        }
    };

    final Application app = RuntimeEnvironment.getApplication();
    final DeviceManagementService.Agent agent = new DeviceManagementService.Agent();
    final EmaServiceClient client;

    EmaTestDevice() {
        ComponentName service = new ComponentName("com.amazon.ads.ema.sys",
                "com.amazon.ads.ema.service.DeviceManagementService");
        Intent intent = new Intent().setComponent(service);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app).grantPermissions("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, service, agent);
        client = new EmaServiceClient(app, SYNC);
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
