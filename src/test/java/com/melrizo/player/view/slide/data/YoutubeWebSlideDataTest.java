package com.melrizo.player.view.slide.data;

import static org.junit.Assert.assertEquals;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YoutubeWebSlideDataTest {

    private static YoutubeWebSlideData slide(int seconds) {
        Assets a = new Assets();
        a._id = "yt";
        a.type = "web";
        a.webType = "youtube";
        a.webLink = "https://www.youtube.com/watch?v=abcdefghijk";
        a.duration = seconds;
        return new YoutubeWebSlideData(new DisplayData(), a);
    }

    @Test
    public void theResumePositionIsUsedOnceAndOnlyInsideTheVideo() {
        YoutubeWebSlideData d = slide(60);
        d.resumePosition = 20_000;
        assertEquals(20_000, d.peekResumePosition());
        assertEquals(20_000, d.takePosition());
        assertEquals(0, d.takePosition());
        d.resumePosition = 60_000;
        assertEquals(0, d.peekResumePosition());
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", d.getFetchInfo());
    }
}
