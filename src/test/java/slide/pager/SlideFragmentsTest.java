package slide.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import app.slide.BlankSlideFragment;
import app.slide.ErrorSlideFragment;
import app.slide.ImageSlide;
import app.slide.PdfSlideFragment;

import com.melrizo.player.view.slide.data.BlankSlideData;
import com.melrizo.player.view.slide.data.ErrorSlideData;
import com.melrizo.player.view.slide.data.ImageSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.SubPlaylistSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DeviceData;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.Options;
import com.melrizo.player.vo.Playlists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import state.UpdateState;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlideFragmentsTest {

    private static Assets asset(String id, int durationSeconds) {
        Assets a = new Assets();
        a._id = id;
        a.duration = durationSeconds;
        return a;
    }

    private static DisplayData playlistDisplay(String playlistId) {
        DisplayData d = new DisplayData();
        d.currentType = "playlist";
        d.deviceData = new DeviceData();
        d.playlist = new Playlists();
        d.playlist._id = playlistId;
        d.playlist.options = new Options();
        d.playlist.options.resumeOnNextPlay = true;
        return d;
    }

    @Test
    public void eachSlideTypeGetsItsFragmentCarryingTheData() {
        DisplayData d = new DisplayData();
        ImageSlideData image = new ImageSlideData(d, asset("a", 10), null, "fit");
        Fragment f = SlideFragments.createFragment(2, 5, image);
        assertTrue(f instanceof ImageSlide);
        assertSame(image, f.getArguments().getSerializable("DATA_KEY"));
        assertEquals(2, f.getArguments().getInt("POSITION_KEY"));
        assertTrue(SlideFragments.createFragment(0, 1, new BlankSlideData(d)) instanceof BlankSlideFragment);
        assertTrue(SlideFragments.createFragment(0, 1, new ErrorSlideData(d, asset("b", 0), "x")) instanceof ErrorSlideFragment);
        // A sub-playlist entry is unwrapped to the slide it holds now.
        SubPlaylistSlideData sub = new SubPlaylistSlideData(d, new BlankSlideData(d), "uid", 0);
        sub.replaceWith(image);
        assertTrue(SlideFragments.createFragment(0, 1, sub) instanceof ImageSlide);
    }

    @Test
    public void shortListsArePaddedWithBlankSlides() {
        DisplayData d = new DisplayData();
        List<SlideData> slides = new ArrayList<>(Arrays.asList(
                new ErrorSlideData(d, asset("a", 1), "a"), new ErrorSlideData(d, asset("b", 1), "b")));
        List padded = SlideFragments.padSlides(d, slides, 4);
        assertEquals(4, padded.size());
        assertTrue(padded.get(2) instanceof BlankSlideData);
        assertEquals(1, SlideFragments.padSlides(d, slides, 1).size());
    }

    @Test
    public void resumeOnNextRestartsAtTheStoredSlideOrMovesOnNearItsEnd() {
        DisplayData d = playlistDisplay("p1");
        List<SlideData> slides = Arrays.asList(
                new ErrorSlideData(d, asset("a", 10), "a"), new ErrorSlideData(d, asset("b", 10), "b"));
        UpdateState store = new UpdateState();

        store.saveResult("p1", new SyncPosition(0, 6000, slides.get(0)));
        SyncPosition resumed = SlideFragments.computePosition(store, d, 0, slides);
        assertEquals(0, resumed.index);
        assertEquals(6000, resumed.offset);

        // Less than 4 s left on the stored slide: the next one starts from 0.
        store.saveResult("p1", new SyncPosition(0, 7000, slides.get(0)));
        SyncPosition next = SlideFragments.computePosition(store, d, 0, slides);
        assertEquals(1, next.index);
        assertEquals(0, next.offset);

        // Nothing stored for this playlist: the first slide.
        assertNull(SlideFragments.resumePosition(store, playlistDisplay("other"), slides));
        assertEquals(0, SlideFragments.computePosition(store, playlistDisplay("other"), 0, slides).index);
    }

    @Test
    public void pdfSlidesGetThePdfFragment() {
        DisplayData d = new DisplayData();
        Fragment f = SlideFragments.createFragment(0, 1,
                new com.melrizo.player.view.slide.data.PdfSlideData(d, asset("doc", 5), null, 5000, "fit"));
        assertTrue(f instanceof PdfSlideFragment);
    }
}
