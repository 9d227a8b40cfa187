package com.melrizo.player.view.slide.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.download.PagedResult;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfSlideDataTest {

    private static PdfSlideData pdf(int pages, long pageMs) {
        File[] files = new File[pages];
        for (int i = 0; i < pages; i++) files[i] = new File("/tmp/page" + i + ".png");
        Assets a = new Assets();
        a._id = "doc";
        return new PdfSlideData(new DisplayData(), a, new PagedResult(2, Arrays.asList((Object[]) files), null), pageMs, "fit");
    }

    @Test
    public void aSavedPositionResumesOnItsPageWithTheTimeLeft() {
        PdfSlideData d = pdf(3, 10_000);
        assertEquals(30_000, d.getDuration());
        d.resumePosition = 26_000;
        PdfSlideData.PageTiming t = d.currentPosition();
        assertEquals(2, t.index);
        assertEquals(4_000, t.millis);
        assertEquals(20_000, d.pageOffsetMillis(2));
        assertTrue(d.isRemote());
    }

    @Test
    public void aSubPlaylistCapShortensTheSlide() {
        PdfSlideData d = pdf(3, 10_000);
        d.maxDurationMs = 15_000;
        assertEquals(15_000, d.getDuration());
        assertEquals(30_000, d.getLengthMs());
    }
}
