/*
 * Static helpers that turn slide data into page fragments and decide where playback starts.
 * computePosition uses synchronized playback first, then a stored resume point, and otherwise
 * falls back to the first slide. The synchronized path maps server time onto a repeating cycle of
 * slide durations, and computeStartTime reuses that mapping to time a single pager slot. padSlides
 * fits a list to a fixed size, and shuffleSlides reorders a list in place.
 */
package slide.pager;

import app.playback2.DisplaySlideData;
import app.slide.AdvancedWebSlideFragment;
import app.slide.BlankSlideFragment;
import app.slide.ErrorSlideFragment;
import app.slide.ImageSlide;
import app.slide.NativeWebSlide;
import app.slide.PdfSlideFragment;
import app.slide.RtspStreamSlideFragment;
import app.slide.StandaloneImageSlideFragment;
import app.slide.StandaloneVideoSlideFragment;
import app.slide.VideoSlideFragment;
import app.slide.VideoStreamSlideFragment;
import app.slide.VimeoSlideFragment;
import app.slide.YoutubeSlideFragment;
import app.slide.YoutubeStreamSlide;
import app.splitscreen.di.SplitScreenFragment;

import state.UpdateState;

import android.view.animation.Interpolator;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melrizo.player.App;
import com.melrizo.player.view.slide.data.AdvancedWebSlideData;
import com.melrizo.player.view.slide.data.BlankSlideData;
import com.melrizo.player.view.slide.data.ErrorSlideData;
import com.melrizo.player.view.slide.data.ImageSlideData;
import com.melrizo.player.view.slide.data.NativeWebSlideData;
import com.melrizo.player.view.slide.data.PdfSlideData;
import com.melrizo.player.view.slide.data.RtspStreamSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.SplitScreenSlideData;
import com.melrizo.player.view.slide.data.StandaloneImageSlideData;
import com.melrizo.player.view.slide.data.StandaloneVideoSlideData;
import com.melrizo.player.view.slide.data.SubPlaylistSlideData;
import com.melrizo.player.view.slide.data.VideoSlideData;
import com.melrizo.player.view.slide.data.VideoStreamSlideData;
import com.melrizo.player.view.slide.data.VimeoSlideData;
import com.melrizo.player.view.slide.data.YoutubeStreamSlideData;
import com.melrizo.player.view.slide.data.YoutubeWebSlideData;
import com.melrizo.player.vo.DisplayData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SlideFragments {
    /**
     * Picks a fragment factory by the data's runtime type, and the first matching instanceof wins.
     * If one data class extends another, the subclass check must stay above its parent's. Split
     * screen is the only case that passes its asset, false and the position instead of the slide
     * count.
     */
    public static Fragment createFragment(final int position, final int slideCount, final SlideData slideData) {
        if (slideData instanceof StandaloneImageSlideData) {
            return StandaloneImageSlideFragment.newInstance((StandaloneImageSlideData) slideData, position, slideCount);
        } else if (slideData instanceof StandaloneVideoSlideData) {
            return StandaloneVideoSlideFragment.newInstance((StandaloneVideoSlideData) slideData, position, slideCount);
        } else if (slideData instanceof ImageSlideData) {
            return ImageSlide.newInstance((ImageSlideData) slideData, position, slideCount);
        } else if (slideData instanceof VideoSlideData) {
            return VideoSlideFragment.newInstance((VideoSlideData) slideData, position, slideCount);
        } else if (slideData instanceof PdfSlideData) {
            return PdfSlideFragment.newInstance((PdfSlideData) slideData, position, slideCount);
        } else if (slideData instanceof VimeoSlideData) {
            return VimeoSlideFragment.newInstance((VimeoSlideData) slideData, position, slideCount);
        } else if (slideData instanceof NativeWebSlideData) {
            return NativeWebSlide.newInstance((NativeWebSlideData) slideData, position, slideCount);
        } else if (slideData instanceof AdvancedWebSlideData) {
            return AdvancedWebSlideFragment.newInstance((AdvancedWebSlideData) slideData, position, slideCount);
        } else if (slideData instanceof SplitScreenSlideData) {
            return SplitScreenFragment.newInstance(((SplitScreenSlideData) slideData).asset, false, position);
        } else if (slideData instanceof VideoStreamSlideData) {
            return VideoStreamSlideFragment.newInstance((VideoStreamSlideData) slideData, position, slideCount);
        } else if (slideData instanceof YoutubeStreamSlideData) {
            return YoutubeStreamSlide.newInstance((YoutubeStreamSlideData) slideData, position, slideCount);
        } else if (slideData instanceof RtspStreamSlideData) {
            return RtspStreamSlideFragment.newInstance((RtspStreamSlideData) slideData, position, slideCount);
        } else if (slideData instanceof YoutubeWebSlideData) {
            return YoutubeSlideFragment.newInstance((YoutubeWebSlideData) slideData, position, slideCount);
        } else if (slideData instanceof SubPlaylistSlideData) {
            // A sub-playlist entry gets no fragment of its own: the call recurses on the slide it
            // wraps, with the same position and count.
            SubPlaylistSlideData data = (SubPlaylistSlideData)slideData;
            return createFragment(position, slideCount, data.slide);
        } else if (slideData instanceof BlankSlideData) {
            return BlankSlideFragment.newInstance((BlankSlideData) slideData, position, slideCount);
        } else if (slideData instanceof ErrorSlideData) {
            return ErrorSlideFragment.newInstance((ErrorSlideData) slideData, position, slideCount);
        } else {
            // A data type with no branch here fails at page creation, with a RuntimeException that
            // names its class.
            throw new RuntimeException("Not support " + slideData.getClass().getName());
        }
    }

    /**
     * Returns the same list when it is empty or already has size entries. A longer list comes back
     * as a subList view backed by the source. A shorter one is copied into a new list and padded
     * with blank slides, so 3 slides with size 5 give the 3 originals and then 2 blanks.
     */
    public static List padSlides(DisplayData data, final List sourceList, final int size) {
        final int count = sourceList.size();
        if (count == 0 || count == size) {
            return sourceList;
        } else if (count > size) {
            return sourceList.subList(0, size);
        } else {
            List padded = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                if (i < count) {
                    padded.add(sourceList.get(i));
                } else {
                    padded.add(new BlankSlideData(data));
                }
            }
            return padded;
        }
    }

    /**
     * Fallback start slot at index 0 and offset 0, holding the first slide, or a null slide for a
     * null or empty list. The slot itself is never null.
     */
    public static SyncPosition firstPosition(final List list) {
        final SlideData slideData;
        if (list == null || list.size() <= 0) {
            slideData = null;
        } else {
            slideData = (SlideData) list.get(0);
        }
        return new SyncPosition(0, 0, slideData);
    }

    public static Interpolator getViewPagerInterpolator() {
        try {
            // read the pager's static interpolator field by reflection
            Field field = ViewPager.class.getDeclaredField("sInterpolator");
            // setAccessible is needed because the field is private, and get(null) works because
            // the field is static.
            field.setAccessible(true);
            return (Interpolator) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when there is no playlist id, nothing is stored for it, or the stored index is
     * outside the current list. The caller then falls back to the first slide.
     */
    public static SyncPosition resumePosition(final UpdateState store, final DisplayData data, final List slides) {
        if (data.playlist == null || data.playlist._id == null) {
            return null;
        }

        final SyncPosition result = store.findResult(data.playlist._id);
        final int slideCount = slides.size();
        if (result == null || result.index < 0 || result.index >= slideCount) {
            return null;
        }

        final long offset = result.offset;
        final int pos = result.index;
        final SlideData first = (SlideData) slides.get(pos);
        // Resumes only if at least 4000 ms of the slide remain, and offsets under 1000 ms restart
        // it from 0. For a 10000 ms slide, offset 500 resumes at 0, offset 5000 resumes at 5000,
        // and offset 7000 moves to the next slide at 0.
        if (offset <= first.getDuration() - 4000) {
            final long slideOffset = offset < 1000 ? 0 : offset;
            return new SyncPosition(pos, slideOffset, first);
        } else {
            final int next = pos + 1;
            if (next < slideCount) {
                final SlideData nextSlide = (SlideData) slides.get(next);
                return new SyncPosition(next, 0, nextSlide);
            } else {
                return null;
            }
        }
    }

    /**
     * Synchronized play takes precedence over resume-on-next. Any null result falls back to
     * firstPosition, so normalize always has an object to work on.
     */
    public static SyncPosition computePosition(final UpdateState store, final DisplayData data, final long startTime, final List slides) {
        SyncPosition resume = null;
        if (slides != null && !slides.isEmpty()) {
            if (data.deviceData.syncPlay) {
                resume = positionForSyncPlay(startTime, slides);
            } else if (data.isResumeOnNext()) {
                resume = resumePosition(store, data, slides);
            }
        }
        if (resume == null) {
            resume = firstPosition(slides);
        }
        resume.normalize();
        return resume;
    }

    /**
     * Takes the server time modulo startTime, which serves as the cycle length, then adds up slide
     * durations until one slide's window holds that offset. With durations 5000, 10000 and 5000, a
     * cycle of 20000 and an offset of 12000, slide 0 is passed and slide 1 is chosen at 12000 -
     * 5000 = 7000.
     */
    private static SyncPosition positionForSyncPlay(final long startTime, final List list) {
        // The startTime > 0 test also keeps the modulo from dividing by zero.
        if (!list.isEmpty() && startTime > 0) {
            SlideData slide;
            final long now = App.getInstance().getServerTime();
            final long offset = now % startTime;
            final int size = list.size();
            long slotDuration;
            long totalTime = 0;
            for (int i = 0; i < size; i++) {
                slide = (SlideData) list.get(i);
                slotDuration = slide.getDuration();
                long slotOffset = offset - totalTime;
                if (slotOffset < 0) {
                    slotOffset = 0;
                }
                if (slotOffset < slotDuration) {
                    return new SyncPosition(i, slotOffset, slide);
                }
                totalTime += slotDuration;
            }
        }
        // Null when the cycle is not positive or the offset lies beyond the total of all
        // durations.
        return null;
    }

    public static SyncPosition positionFromState(final DisplaySlideData state) {
        final List list = state != null ? state.dataList : null;
        return list != null ? positionForSyncPlay(state.totalDataTimes, list) : null;
    }

    /**
     * If the synchronized slot is this page, the slide's startTime is set to the slot offset and
     * the slot's remaining offset is returned. If the slot is on the previous page and has under
     * 1000 ms left, it returns this slide's duration plus that remainder. Page 0's previous page
     * is the last one. Any other page gets -1, and a single slide that is not the slot gets null.
     */
    public static Long computeStartTime(final DisplaySlideData state, final int slideCount, final int slidePosition, final SlideData nextSlide) {
        final SyncPosition position = positionFromState(state);
        if (position == null) {
            return null;
        }

        if (position.index == slidePosition) {
            nextSlide.startTime = position.offset;
            return position.remainingOffset();
        } else if (slideCount > 1) {
            final int prev = (slidePosition == 0) ? (slideCount-1) : slidePosition-1;
            final long remaining = position.remainingOffset();
            if (position.index == prev && remaining < 1000) {
                return nextSlide.getDuration() + remaining;
            } else {
                return -1L;
            }
        } else {
            return null;
        }
    }



    /**
     * Shuffles in place, and only when there are more than two slides. For direction -1, it
     * reshuffles while the old first slide lands last, and for direction 1 while the old last
     * slide lands first, comparing by reference. Other directions shuffle once, and after 5 tries
     * the last shuffle is kept.
     */
    public static void shuffleSlides(final int direction, final List list) {
        final int size = list.size();
        if (size > 2) {
            final SlideData min = ((SlideData) list.get(0));
            final SlideData max = ((SlideData) list.get(size - 1));
            int count = 0;
            boolean shuffled;
            do {
                Collections.shuffle(list);
                if (direction == -1) {
                    shuffled = (list.get(size - 1) == min);
                } else if (direction == 1) {
                    shuffled = (list.get(0) == max);
                } else {
                    shuffled = false;
                }
                count += 1;
            } while (shuffled && count < 5);
        }
    }
}
