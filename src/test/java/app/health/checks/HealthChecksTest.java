package app.health.checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.NetworkDetail;
import com.melrizo.player.vo.StorageStat;
import com.sun.net.httpserver.HttpServer;

import health.CheckResult;
import health.DeviceStatusSource;
import health.StatusSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthChecksTest {

    /** A StatusSource whose answers the test sets. */
    static class Source implements StatusSource {
        boolean connected = true;
        boolean internet = true;
        NetworkDetail detail;
        List<String> unreachable = Collections.emptyList();
        StorageStat storage;
        StorageStat ram;
        boolean ramPressured;
        boolean hot;
        String timezone;
        Device device;

        @Override public boolean isConnected() { return connected; }
        @Override public boolean hasInternet() { return internet; }
        @Override public NetworkDetail networkDetail() { return detail; }
        @Override public List<String> unreachableHosts() { return unreachable; }
        @Override public StorageStat storageStat() { return storage; }
        @Override public StorageStat ramStat() { return ram; }
        @Override public boolean isRamPressured() { return ramPressured; }
        @Override public boolean isHot() { return hot; }
        @Override public String timezoneId() { return timezone; }
        @Override public Device device() { return device; }
    }

    private static String code(CheckResult result) {
        assertFalse(result.passed);
        return result.advisories.get(0).code;
    }

    @Test
    public void networkCheckReportsOfflineBeforeNoInternetBeforeWeakSignal() {
        Source s = new Source();
        s.detail = new NetworkDetail();
        s.detail.wifiNetwork = "lobby";
        s.detail.wifiStrength = -75;
        NetworkCheck check = new NetworkCheck(s);
        assertEquals("WEAK_SIGNAL", code(check.run()));
        assertEquals("Weak", check.run().advisories.get(0).elementValues.get(NetworkCheck.ELEM_GRADE));
        s.internet = false;
        assertEquals("NO_INTERNET", code(check.run()));
        s.connected = false;
        CheckResult offline = check.run();
        assertEquals("OFFLINE", code(offline));
        assertEquals("lobby", offline.advisories.get(0).elementValues.get(NetworkCheck.ELEM_SSID));
        s.connected = true;
        s.internet = true;
        s.detail.wifiStrength = -70;
        assertTrue(check.run().passed);
    }

    @Test
    public void pairedCheckNeedsAPairedAccountInGoodStanding() {
        Source s = new Source();
        PairedCheck check = new PairedCheck(s);
        assertEquals("NOT_PAIRED", code(check.run()));
        s.device = new Device();
        s.device.accountId = "acc-1";
        s.device.accountStatus = Boolean.FALSE;
        assertEquals("ACCOUNT_HOLD", code(check.run()));
        s.device.accountStatus = null;
        assertTrue(check.run().passed);
    }

    @Test
    public void deviceStatusCheckGathersEveryWarning() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Source s = new Source();
            s.storage = new StorageStat(1000L, 50L);
            s.ram = new StorageStat(1000L, 500L);
            s.ramPressured = true;
            s.hot = true;
            s.timezone = "Asia/Tokyo";
            CheckResult result = new DeviceStatusCheck(s).run();
            assertFalse(result.passed);
            assertEquals(4, result.advisories.size());
            assertEquals("STORAGE_HIGH", result.advisories.get(0).code);
            assertEquals("95", result.advisories.get(0).elementValues.get("percent"));
            assertEquals("RAM_HIGH", result.advisories.get(1).code);
            assertEquals("DEVICE_HOT", result.advisories.get(2).code);
            assertEquals("TZ_MISMATCH", result.advisories.get(3).code);

            s.storage = new StorageStat(1000L, 200L);
            s.ramPressured = false;
            s.hot = false;
            s.timezone = "Etc/UTC";
            assertTrue(new DeviceStatusCheck(s).run().passed);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void configFetchFailsForAStoppedServiceAndPassesForARunningOne() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        int stoppedPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            stoppedPort = probe.getLocalPort();
        }
        String running = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String stopped = "http://127.0.0.1:" + stoppedPort + "/";
        try {
            StatusSource up = new DeviceStatusSource(RuntimeEnvironment.getApplication(), null, Collections.singletonList(running));
            assertTrue(new ConfigFetchCheck(up).run().passed);

            StatusSource down = new DeviceStatusSource(RuntimeEnvironment.getApplication(), null, Arrays.asList(running, stopped));
            CheckResult result = new ConfigFetchCheck(down).run();
            assertEquals("SVC_UNREACHABLE", code(result));
            assertEquals(stopped, result.advisories.get(0).elementValues.get(ConfigFetchCheck.ELEM_HOSTS));
        } finally {
            server.stop(0);
        }
    }
}
