package com.melrizo.player.util.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YoutubeLocalVideoTest {

    private static void write(File f, String text) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    @Test
    public void cachedVideosCaptionsAndPlaylistsAreFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The cache is a process-wide singleton; an earlier test's app had another files folder.
        java.lang.reflect.Field instance = YoutubeLocalVideo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        YoutubeLocalVideo yt = YoutubeLocalVideo.getInstance(context);
        File dir = new File(context.getFilesDir(), "youtube");
        write(new File(dir, "aaaaaaaaaaa.mp4"), "video");
        write(new File(dir, "aaaaaaaaaaa.en.vtt"), "WEBVTT");
        write(new File(dir, "bbbbbbbbbbb.mp4"), "video2");

        YoutubeLocalVideo.ResolvedStream hit = yt.findVideo("aaaaaaaaaaa");
        assertEquals(5, hit.bytes);
        assertEquals("en", hit.captionLanguage);
        assertNull(yt.findVideo("ccccccccccc"));

        write(new File(dir, "list-L1.txt"), "aaaaaaaaaaa\nbbbbbbbbbbb\n");
        List<YoutubeLocalVideo.LocalPlaylistItem> items = yt.findPlaylist("L1");
        assertEquals(2, items.size());
        assertEquals(yt.getCaptionFile("aaaaaaaaaaa", "en"), items.get(0).subtitleFile);
        // Without captions the items carry the video only.
        assertNull(items.get(0).toSource().subtitleFile);
        assertSame(items.get(0).videoFile, items.get(0).toSource().videoFile);

        // A list with a video that is not cached is not playable natively.
        write(new File(dir, "list-L2.txt"), "aaaaaaaaaaa\nccccccccccc\n");
        assertNull(yt.findPlaylist("L2"));
    }
}
