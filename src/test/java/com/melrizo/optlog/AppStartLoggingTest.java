package com.melrizo.optlog;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartLoggingTest {

    @Test
    public void theStartedAppWritesItsLogToFilesDir() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AppLog.isLoggingEnabled());
        AppLog.log(Tag.NET, LogEvent.NET_STATE, "to", "up", "src", "test");
        ((FileSink) AppLog.getSink()).flush(2_000L);
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "logs/cur.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("log_state ev=start ver=5.19.61"));
        assertTrue(log, log.contains("net_state to=up src=test"));
    }
}
