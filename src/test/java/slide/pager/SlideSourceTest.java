package slide.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.view.slide.data.BlankSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.PlayEveryData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlideSourceTest {
    private final DisplayData d = new DisplayData();
    private final List<SlideData> slides = Arrays.asList(new BlankSlideData(d), new BlankSlideData(d), new BlankSlideData(d));

    @Test
    public void wrappingPastTheLastPageCountsALoop() {
        PlaylistSource source = new PlaylistSource(slides, false);
        assertEquals(3, source.getCount());
        SlideHolder current = source.createHolder(2, 2, 0, null, null);
        assertEquals(0, current.offset);
        SlideHolder next = source.createHolder(0, 2, 0, current, current);
        assertSame(slides.get(0), next.getSlide());
        assertEquals(1, next.offset);
        assertEquals(0, next.total);
        // Going back from the first page to the last takes the loop off again.
        assertEquals(0, source.createHolder(2, 0, 0, next, next).offset);
    }

    @Test
    public void theResumeTimeGoesToTheSlideItIsGivenFor() {
        PlaylistSource source = new PlaylistSource(slides, false);
        source.createHolder(1, 1, 4500, null, null);
        assertEquals(4500, slides.get(1).resumePosition);
    }

    @Test
    public void playEverySlidesFollowTheListOnEachPass() {
        SlideData every = new BlankSlideData(d);
        PlayEverySource source = new PlayEverySource(slides, false, new PlayEveryData(Collections.singletonList(every), null));
        assertEquals(4, source.getCount());
        SlideHolder holder = source.createHolder(3, 2, 0, null, null);
        assertTrue(holder instanceof SlideDataHolder);
        assertSame(every, ((SlideDataHolder) holder).getPageSlide());
    }
}
