package com.melrizo.player.util.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class YoutubeClipWindowTest {

    @Test
    public void startAndEndAreReadFromTheEmbedLink() {
        YoutubeClipWindow w = YoutubeClipWindow.parse("https://www.youtube.com/embed/abc?t=30&end=90", 200_000);
        assertTrue(w.isClipped());
        assertEquals(30_000, w.startMs);
        assertEquals(90_000, w.endMs);
        assertEquals(60_000, w.effectiveDuration(5));
    }

    @Test
    public void offsetsOutsideTheTrackAreDropped() {
        // A start past the end plays from 0; an end before the start plays to the end.
        assertSame(YoutubeClipWindow.UNCLIPPED, YoutubeClipWindow.parse("https://y/embed/a?t=250", 200_000));
        YoutubeClipWindow w = YoutubeClipWindow.parse("https://y/embed/a?t=60&end=30", 200_000);
        assertEquals(60_000, w.startMs);
        assertEquals(-1, w.endMs);
        assertFalse(YoutubeClipWindow.parse("https://y/embed/a?t=90s", 200_000).isClipped());
    }
}
