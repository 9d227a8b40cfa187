/*
 * Holds one prepared set of slides for display, with its total duration, any sub-playlist sets and
 * play-every data. It derives two flags while it is built. hasFailed is true when a file slide or
 * a split-screen layout still reports needsDownload. needsFetch is true when any slide in the main
 * list, a sub-playlist or the play-every list returns fetch info, or when a sub-playlist has a
 * schedule. Instances come only from the three static factories, and bgMusic stays null unless it
 * is assigned from outside.
 */
package app.playback2;

import com.melrizo.player.data.PlaylistSlideSet;
import com.melrizo.player.view.slide.data.FileSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.SplitScreenSlideData;
import com.melrizo.player.vo.PlayEveryData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DisplaySlideData {
    public final long totalDataTimes;
    public final List dataList;
    public boolean hasFailed;
    public final Map subPlaylistMap;
    public final PlayEveryData playEveryData;
    public final boolean standalone;
    public boolean needsFetch;//标记是否需要网络请求

    public File bgMusic;

    private DisplaySlideData(long totalDataTimes, List dataList, Map subPlaylistMap, PlayEveryData playEveryData, boolean standalone) {
        this.totalDataTimes = totalDataTimes;
        this.dataList = dataList;
        // Computed once here and never refreshed, so later changes to dataList do not update
        // hasFailed.
        this.hasFailed = checkHasFailed(dataList);
        this.subPlaylistMap = subPlaylistMap;
        this.playEveryData = playEveryData;
        this.standalone = standalone;
        // Must run last because it reads dataList, subPlaylistMap and playEveryData; calling it
        // before their assignments would see nulls and miss sub-playlist or play-every fetches.
        computeFetchFlag();
    }

    public static DisplaySlideData create(long totalDataTimes, List dataList, Map subPlaylistMap, PlayEveryData playEveryData) {
        return new DisplaySlideData(totalDataTimes, dataList, subPlaylistMap, playEveryData, false);
    }

    public static DisplaySlideData createStandalone(long totalDataTimes, List dataList) {
        return new DisplaySlideData(totalDataTimes, dataList, null, null, true);
    }

    public static DisplaySlideData createEmpty() {
        // An empty mutable list lets computeFetchFlag and hasEnoughItems run without null checks,
        // and both flags come out false.
        return new DisplaySlideData(0, new ArrayList(), null, null, false);
    }

    private boolean checkHasFailed(List list) {
        // A null list counts as not failed, and the first item that needs a download ends the
        // scan.
        if (list == null) return false;

        for (Object item : list) {
            if (item instanceof FileSlideData) {
                FileSlideData sd = (FileSlideData) item;
                if (sd.needsDownload()) return true;
            }
            if (item instanceof SplitScreenSlideData) {
                SplitScreenSlideData ssData = (SplitScreenSlideData) item;
                if (ssData.layout.needsDownload()) return true;
            }
        }
        return false;
    }

    /**
     * 检查 dataList、sub-playlist、playEveryData 中是否有需要网络请求的幻灯片
     */
    private void computeFetchFlag() {
        // 检查主 dataList（复用 SlideData.getFetchInfo() 多态方法）
        for (Object item : dataList) {
            // Every element must be a SlideData or the cast throws ClassCastException; the scan
            // stops at the first non-null fetch info.
            if (!needsFetch && ((SlideData) item).getFetchInfo() != null) {
                needsFetch = true;
                break;
            }
        }

        // 检查 sub-playlist
        if (!needsFetch && subPlaylistMap != null && subPlaylistMap.size() > 0) {
            for (Object entry : subPlaylistMap.values()) {
                PlaylistSlideSet set = (PlaylistSlideSet) entry;
                // A schedule on any sub-playlist marks a fetch on its own, even if none of its
                // slides has fetch info.
                if (set.schedule != null) { needsFetch = true; break; }
                for (SlideData sd : set.slides) {
                    if (sd.getFetchInfo() != null) { needsFetch = true; break; }
                }
                // The inner break only leaves the slide loop, so this check is needed to stop the
                // outer loop too.
                if (needsFetch) break;
            }
        }

        // 检查 playEveryData
        if (!needsFetch && playEveryData != null) {
            for (SlideData sd : (List<SlideData>) playEveryData.dataList) {
                if (!needsFetch && sd.getFetchInfo() != null) { needsFetch = true; break; }
            }
        }
    }

    public boolean hasEnoughItems() {
        // True from three entries up, so two slides give false and three give true.
        return dataList.size() >= 3;
    }

    @Override
    public String toString() {
        return "DisplaySlideData{" +
                "totalDataTimes=" + totalDataTimes +
                ", dataList=" + dataList +
                ", hasFailed=" + hasFailed +
                ", bgMusic=" + bgMusic +
                '}';
    }
}
