package queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.PlaybackEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineEventQueueTest {

    private static PlaybackEvent event(String deviceId, String track) {
        PlaybackEvent e = new PlaybackEvent();
        e.deviceId = deviceId;
        e.trackName = track;
        e.setPlaybackTiming(1_700_000_000_000L, 42_000L);
        return e;
    }

    @Test
    public void queuedEventsReplayFromACsvFileWithAHeader() throws Exception {
        OfflineEventQueue queue = new OfflineEventQueue(RuntimeEnvironment.getApplication());
        queue.enqueue(event("dev-1", "first"));
        queue.enqueue(event("dev-1", "second"));

        assertTrue("the file being written is not offered for replay", queue.listFiles().isEmpty());
        queue.prepare();
        List<File> files = queue.listFiles();
        assertEquals(1, files.size());
        List<String> lines = Files.readAllLines(files.get(0).toPath(), StandardCharsets.UTF_8);
        assertEquals(PlaybackEvent.csvHeader(), lines.get(0));
        assertEquals(3, lines.size());
        PlaybackEvent back = PlaybackEvent.fromCsvLine(lines.get(2));
        assertEquals("second", back.trackName);
        assertEquals(42L, back.durationPlayed);

        // A partial replay keeps only the rows still to send, under the header.
        queue.rewrite(files.get(0), Collections.singletonList(lines.get(2)));
        lines = Files.readAllLines(files.get(0).toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        assertEquals(PlaybackEvent.csvHeader(), lines.get(0));

        // An emptied file is dropped by the cleanup; a later event opens a new file.
        queue.rewrite(files.get(0), Collections.emptyList());
        queue.cleanup();
        assertFalse(files.get(0).exists());
        queue.enqueue(event("dev-1", "third"));
        queue.prepare();
        assertEquals(1, queue.listFiles().size());
    }
}
