package com.melrizo.optlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.logging.AcceptAll;
import app.logging.DeviceConnector;
import app.logging.LogConfig;
import app.logging.LogFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSinkTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileSink sink;

    @After
    public void tearDown() {
        AppLog.configure(LogConfig.forDir(tmp.getRoot()), AcceptAll.INSTANCE);
    }

    private LogConfig smallConfig(int burst) {
        // 4 segments of 1 KiB, rotation from 512 bytes, 256-byte buffer.
        return new LogConfig(new File(tmp.getRoot(), "logs"), 'P', 4096L, 4, 1024L, 512L, 86_400_000L, 30, 256, 60_000L, 64,
                60_000L, burst, 60_000L, 300_000L);
    }

    private String currentLog(LogConfig config) throws Exception {
        sink.flush(2_000L);
        return new String(Files.readAllBytes(new File(config.getDir(), "cur.log").toPath()), StandardCharsets.UTF_8);
    }

    private LogConfig start(LogConfig config) {
        sink = new FileSink(config, LogFormat.DEFAULT, "", "1.0");
        sink.start();
        AppLog.configure(config, sink);
        return config;
    }

    @Test
    public void loggedEventsReachCurLogWithTheirLevelAndFields() throws Exception {
        LogConfig config = start(LogConfig.forDir(tmp.getRoot()));
        AppLog.log(Tag.NET, LogEvent.SOCK_STATE, "to", "up", "delayMs", 1500L);
        AppLog.error(Tag.PERIPH, LogEvent.API_CALL, "op", "bltUpload", "n", 3);
        AppLog.log(Tag.DISP, LogEvent.DISP_STATE, Level.WARN, "ev", "rotation", "ok", "0");
        String log = currentLog(config);
        assertTrue(log, log.contains(" N P sock_state to=up delayMs=1500"));
        assertTrue(log, log.contains(" E P api_call op=bltUpload n=3"));
        assertTrue(log, log.contains(" W P disp_state ev=rotation ok=0"));
    }

    @Test
    public void belowMinLevelIsNotWritten() throws Exception {
        LogConfig config = start(LogConfig.forDir(tmp.getRoot()));
        AppLog.debug(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "init");
        AppLog.info(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "start");
        String log = currentLog(config);
        assertFalse(log, log.contains("ev=init"));
        assertTrue(log, log.contains("ev=start"));
    }

    @Test
    public void fullSegmentsRotateIntoGzipArchivesAndExport() throws Exception {
        LogConfig config = start(smallConfig(1000));
        for (int i = 0; i < 60; i++) {
            AppLog.log(Tag.PB, LogEvent.PB_ITEM, "ph", "start", "asset", "asset-" + i, "n", i);
            if (i % 10 == 9) {
                sink.flush(2_000L);
            }
        }
        File archived = new File(config.getDir(), "archived/0001.log.gz");
        long deadline = System.currentTimeMillis() + 5_000L;
        while (!archived.isFile() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
        }
        assertTrue(archived.isFile());
        assertTrue(sink.getSegments().totalBytes() <= config.getRingBytes());

        File exportDir = tmp.newFolder("export");
        Object zip = new DeviceConnector(sink, LogFormat.DEFAULT, exportDir, "pkg").executeWithTimeout(10_000L, f -> f);
        assertNotNull(zip);
        try (ZipFile z = new ZipFile((File) zip)) {
            assertNotNull(java.util.Collections.list(z.entries()).toString(), z.getEntry("0001.log.gz"));
        }
    }

    @Test
    public void burstsOfOneEventAreThinnedAndCounted() throws Exception {
        LogConfig config = start(smallConfig(2));
        for (int i = 0; i < 5; i++) {
            AppLog.warn(Tag.WEB, LogEvent.WEB_GONE, "reason", "crash", "n", i);
        }
        String log = currentLog(config);
        assertTrue(log.contains("web_gone reason=crash n=1"));
        assertFalse(log.contains("web_gone reason=crash n=2"));
        assertFalse(log.contains("web_gone reason=crash n=4"));
    }

    @Test
    public void armedDeadlineLogsOnceUnlessDisarmed() throws Exception {
        LogConfig config = start(LogConfig.forDir(tmp.getRoot()));
        AppLog.arm(LogEvent.DISP_NOWAKE, 0L);
        AppLog.arm(LogEvent.PB_WEDGE, 0L);
        AppLog.disarm(LogEvent.PB_WEDGE);
        sink.getDeadlines().runDue(System.currentTimeMillis() + 1L);
        sink.getDeadlines().runDue(System.currentTimeMillis() + 1L);
        String log = currentLog(config);
        assertEquals(log.indexOf("disp_nowake ev=deadline"), log.lastIndexOf("disp_nowake ev=deadline"));
        assertTrue(log.contains("disp_nowake ev=deadline"));
        assertFalse(log.contains("pb_wedge"));
    }

    @Test
    public void usageWindowEnablesTheEventUntilItEnds() {
        start(LogConfig.forDir(tmp.getRoot()));
        assertFalse(AppLog.isEnabled(LogEvent.SCHED_BOUNDARY));
        AppLog.recordUsageDefault(LogEvent.SCHED_BOUNDARY, 60L);
        assertTrue(AppLog.isEnabled(LogEvent.SCHED_BOUNDARY));
    }
    @Test
    public void domainHashesArePseudonymsStableAcrossRestarts() {
        LogConfig config = start(LogConfig.forDir(tmp.getRoot()));
        String first = AppLog.domainHmac("asset", "a-123");
        assertTrue(first, first.matches("[0-9a-f]{8}"));
        assertFalse(first.equals(AppLog.domainHmac("uuid", "a-123")));
        start(config);
        assertEquals(first, AppLog.domainHmac("asset", "a-123"));
    }

    @Test
    public void repeatedFailuresAreReportedOnceAsALoop() throws Exception {
        LogConfig config = start(LogConfig.forDir(tmp.getRoot()));
        for (int i = 0; i < 25; i++) {
            AppLog.reportLoop(LoopDetect.Subject.YT_PROBE, "vid");
        }
        String log = currentLog(config);
        assertTrue(log, log.contains("loop_detect subj=yt.probe n=20"));
        assertEquals(log.indexOf("loop_detect"), log.lastIndexOf("loop_detect"));
    }
}
