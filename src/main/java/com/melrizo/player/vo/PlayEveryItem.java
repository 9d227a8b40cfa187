/*
 * Holds one group of slides that share a play-every setting, plus an optional sub-playlist whose
 * slides can replace placeholder entries. Callers step through dataList by index: isCanIncrease
 * says whether another slide follows, and checkUpdateSubPlaylist swaps a SubPlaylistSlideData
 * entry in place for the slide that subPlaylist returns for the current cycleCount. cycleCount
 * (starting at -1) and playEveryTs are mutable state owned by the caller.
 */
package com.melrizo.player.vo;

import com.melrizo.player.data.PlaylistSlideSet;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.SubPlaylistSlideData;

import java.util.List;

public class PlayEveryItem {
    public final List<SlideData> dataList;
    public final PlaylistSlideSet subPlaylist;
    public int cycleCount = -1;
    public long playEveryTs;

    public PlayEveryItem(List<SlideData> dataList, PlaylistSlideSet subPlaylist) {
        this.dataList = dataList;
        this.subPlaylist = subPlaylist;
    }

    public void checkUpdateSubPlaylist(int index) {
        SlideData everyData = dataList.get(index);
        if (everyData instanceof SubPlaylistSlideData) {
            SubPlaylistSlideData subData = (SubPlaylistSlideData) everyData;
            if (subPlaylist != null) {
                // Nothing is replaced when subPlaylist is null or getSlideAt returns null, so the
                // entry keeps its current data.
                SlideData realData = subPlaylist.getSlideAt(cycleCount, subData.slideIndex);
                if (realData != null) {
                    subData.replaceWith(realData);
                }
            }
        }
    }

    public SlideData getEveryData(int index) {
        return dataList.get(index);
    }

    /**
     * Sum of every slide's duration, for example 5 and 10 give 15; an empty list gives 0.
     */
    public long getInterval() {
        long interval = 0;
        for (SlideData data : dataList) {
            interval += data.getDuration();
        }
        return interval;
    }

    public long getPlayEvery() {
        // Read from the first slide only, so an empty dataList throws here.
        return dataList.get(0).getPlayEvery();
    }

    public boolean isCanIncrease(int everyIndex) {
        // check if it is last item, then play next main every
        return everyIndex + 1 < dataList.size();
    }

    @Override
    public String toString() {
        return "PlayEveryItem{" +
                "dataList=" + dataList +
                ", subPlaylist=" + subPlaylist +
                ", cycleCount=" + cycleCount +
                ", playEveryTs=" + playEveryTs +
                '}';
    }
}
