/*
 * Holds the slides of one playlist together with its display data, sub-playlist settings and
 * schedule, and turns them into SubPlaylistSlideData entries. When sub-playlist control is on,
 * only the first rotateXItems slides are emitted, each capped at maxDurationPerItem seconds, and
 * getSlideAt rotates through the full list from loop to loop. When it is off, every slide is
 * emitted with no duration cap.
 */
package com.melrizo.player.data;

import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.SubPlaylistSlideData;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.PlaylistItemSchedule;
import com.melrizo.player.vo.PlaylistMetaData;
import com.melrizo.player.vo.SubPlaylistData;

import java.util.ArrayList;
import java.util.List;

public class PlaylistSlideSet {
    public final DisplayData displayData;
    public final String playlistUid;
    public final List<SlideData> slides = new ArrayList<>();
    public final SubPlaylistData subPlaylistData;
    public final PlaylistItemSchedule schedule;
    public boolean subPlaylistControlEnabled;

    public PlaylistSlideSet(DisplayData displayData, PlaylistMetaData playlistMetaData, SlideData slideData) {
        this.displayData = displayData;
        this.playlistUid = playlistMetaData.uid;
        this.subPlaylistData = playlistMetaData.subPlaylistData;
        this.schedule = playlistMetaData.schedule;
        // Control needs both the display's support and the playlist's own flag.
        subPlaylistControlEnabled = displayData.isSupportSubPlaylistControl() && playlistMetaData.subPlaylistControl;
        slides.add(slideData);
    }

    /**
     * Gets its own list, but the SlideData objects are shared, so later changes to maxDurationMs
     * show in both sets.
     */
    public PlaylistSlideSet(PlaylistSlideSet another) {
        this.displayData = another.displayData;
        this.playlistUid = another.playlistUid;
        this.subPlaylistData = another.subPlaylistData;
        this.schedule = another.schedule;
        this.subPlaylistControlEnabled = another.subPlaylistControlEnabled;
        slides.addAll(another.slides);
    }

    public void addSlide(SlideData slideData) {
        slides.add(slideData);
    }

    /**
     * Changes each emitted slide's maxDurationMs in place. With control on, rotateXItems 3,
     * maxDurationPerItem 15 and 5 slides, slides 0 to 2 are emitted with 15000 ms and the loop
     * breaks at 3, leaving slides 3 and 4 unchanged. With control off, all slides are emitted with
     * 0.
     */
    public List<SubPlaylistSlideData> toSubPlaylistSlides() {
        List<SubPlaylistSlideData> list = new ArrayList<>();
        int size = slides.size();
        for (int i = 0; i < size; i++) {
            SlideData slideData = slides.get(i);
            if (subPlaylistControlEnabled && subPlaylistData != null) {
                slideData.maxDurationMs = subPlaylistData.maxDurationPerItem * 1000L;
                if (i < subPlaylistData.rotateXItems) {
                    list.add(new SubPlaylistSlideData(displayData, slideData, playlistUid, i));
                } else {
                    break;
                }
            } else {
                slideData.maxDurationMs = 0;
                list.add(new SubPlaylistSlideData(displayData, slideData, playlistUid, i));
            }
        }
        return list;
    }

    public List<SubPlaylistSlideData> buildWithoutControl() {
        // Turns control off for this set permanently, so later calls to getSlideAt return null.
        subPlaylistControlEnabled = false;
        return toSubPlaylistSlides();
    }

    /**
     * Returns null unless control is on and there are more slides than rotateXItems. The position
     * wraps around: with 5 slides and rotateXItems 3, loop 1 and idx 1 give (3 + 1) % 5 = 4, and
     * loop 2 and idx 0 give 6 % 5 = 1.
     */
    public SlideData getSlideAt(int loopCount, int idx) {
        if (subPlaylistControlEnabled && subPlaylistData != null) {
            if (slides.size() > subPlaylistData.rotateXItems) {
                int size = slides.size();
                int index = loopCount * subPlaylistData.rotateXItems + idx;
                int pos = index % size;
                if (pos < size) {
                    return slides.get(pos);
                }
            }
        }
        return null;
    }

    public void replaceSlides(List<SlideData> slides) {
        this.slides.clear();
        this.slides.addAll(slides);
    }
}
