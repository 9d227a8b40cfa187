package com.melrizo.optlog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.logging.AcceptAll;
import app.logging.DeviceConnector;
import app.logging.LogConfig;
import app.logging.LogFormat;

import com.melrizo.player.receiver.OptLogExportProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.io.ByteStreamsKt;

@RunWith(RobolectricTestRunner.class)
public class LogExportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        OptLogExportProvider.setHandler(null);
        AppLog.configure(LogConfig.forDir(tmp.getRoot()), AcceptAll.INSTANCE);
    }

    @Test
    public void exportProviderReturnsTheLogAsAZip() throws Exception {
        LogConfig config = LogConfig.forDir(tmp.getRoot());
        FileSink sink = new FileSink(config, LogFormat.DEFAULT, "", "1.0");
        sink.start();
        AppLog.configure(config, sink);
        AppLog.log(Tag.CFG, LogEvent.CFG_APPLY, "src", "device_change");
        OptLogExportProvider.setHandler(new DeviceConnector(sink, LogFormat.DEFAULT, tmp.newFolder("external"), "com.melrizo.player"));

        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.DUMP");
        OptLogExportProvider provider = Robolectric.setupContentProvider(OptLogExportProvider.class);
        ParcelFileDescriptor pfd = provider.openFile(Uri.parse("content://com.melrizo.player.optlog/export"), "r");
        assertNotNull(pfd);
        String curLog = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pfd.getFileDescriptor()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().equals("cur.log")) {
                    curLog = new String(ByteStreamsKt.readBytes(zip), StandardCharsets.UTF_8);
                }
            }
        }
        assertNotNull(curLog);
        assertTrue(curLog, curLog.contains("cfg_apply src=device_change"));
    }

    @Test(expected = FileNotFoundException.class)
    public void exportWithNothingWrittenIsRefused() throws Exception {
        LogConfig config = LogConfig.forDir(tmp.getRoot());
        FileSink sink = new FileSink(config, LogFormat.DEFAULT, "", "1.0");
        OptLogExportProvider.setHandler(new DeviceConnector(sink, LogFormat.DEFAULT, tmp.newFolder("external"), "com.melrizo.player"));
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.DUMP");
        Robolectric.setupContentProvider(OptLogExportProvider.class)
                .openFile(Uri.parse("content://com.melrizo.player.optlog/export"), "r");
    }
}
