/*
 * Splits an ordered slide list into a flat display list and a map of sub-playlist sets keyed by
 * playlist uid. Consecutive slides that share a uid with metadata in playlists.options are
 * collected into one PlaylistSlideSet. The set is flushed when a slide outside that run arrives or
 * the list ends: its toSubPlaylistSlides output is appended at that point and the set is stored in
 * the map. extractSingle separately checks whether a lone sub-playlist can play from its own
 * slides.
 */
package app.playback2;

import android.text.TextUtils;

import com.melrizo.player.data.PlaylistSlideSet;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.PlaylistMetaData;
import com.melrizo.player.vo.Playlists;
import com.melrizo.player.vo.SubPlaylistData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistGrouper {

    private final DisplayData displayData;
    private final Playlists playlists;

    public PlaylistGrouper(DisplayData displayData, Playlists playlists) {
        this.displayData = displayData;
        this.playlists = playlists;
    }

    /**
     * Returns the slides of the only sub-playlist, built without control, when:
     * - subPlaylistSets.size() == 1 and dataList is not empty
     * - subPlaylistControlEnabled == true
     * - subPlaylistData != null
     * - dataList.size() &lt;= min(subPlaylistData.rotateXItems, slides.size())
     *
     * @param subPlaylistSets PlaylistSlideSet map
     * @param dataList data
     * @return the slides, or null if a condition is not met
     */
    public static List<SlideData> extractSingle(Map subPlaylistSets, List dataList) {
        // Example: one set with rotateXItems 3 and 5 slides gives a minimum of 3. A dataList of 2
        // then returns a copy of buildWithoutControl, while a dataList of 4 returns null, as does
        // an empty dataList or a map with two sets.
        int items = dataList.size();
        if (subPlaylistSets.size() == 1 && items > 0) {
            PlaylistSlideSet s = (PlaylistSlideSet) subPlaylistSets.values().iterator().next();
            if (s.subPlaylistControlEnabled) {
                SubPlaylistData spd = s.subPlaylistData;
                if (spd != null && items <= Math.min(spd.rotateXItems, s.slides.size())) {
                    return new ArrayList<>(s.buildWithoutControl());
                }
            }
        }
        return null;
    }


    private PlaylistMetaData resolveMetaData(Playlists playlists, Assets assets) {
        String uid = assets.uid;
        // A null uid yields no metadata, so the slide is treated as an ordinary one.
        if (uid == null) return null;
        return playlists.options.findMetaData(uid);
    }

    /**
     * Group slide data into playlist sets and flat data list.
     */
    public GroupResult group(List slides) {
        List dataList = new ArrayList<>();
        Map subPlaylistSets = new HashMap<>();
        int size = slides.size();
        PlaylistSlideSet current = null;
        for (int i = 0; i < size; ++i) {
            // Marks the final slide so that an open set can be flushed, since no later slide would
            // trigger the flush.
            boolean last = i == (size - 1);
            SlideData data = (SlideData) slides.get(i);
            PlaylistSlideSet existing = null;
            PlaylistSlideSet needCreate = null;
            Assets assets = data.assets;
            // Does this slide continue the current sub-playlist or start a new one?
            if (!TextUtils.isEmpty(assets.uid)) {
                if (current != null && assets.uid.equals(current.playlistUid)) {
                    existing = current;
                } else {
                    existing = null;
                }
                if (existing == null) {
                    // Only a uid with metadata starts a set; otherwise the slide goes straight
                    // into dataList.
                    PlaylistMetaData metaData = resolveMetaData(playlists, assets);
                    if (metaData != null) {
                        // The run's first slide is passed to the constructor rather than through
                        // addSlide.
                        needCreate = new PlaylistSlideSet(displayData, metaData, data);
                    }
                }
            }
            if (existing != null) {
                existing.addSlide(data);
            } else {
                // Flush the current sub-playlist before a slide outside it
                if (current != null) {
                    dataList.addAll(current.toSubPlaylistSlides());
                    // If the same uid starts a new run later, this put replaces the earlier set in
                    // the map, while the slides of both runs stay in dataList.
                    subPlaylistSets.put(current.playlistUid, current);
                    current = null;
                }

                if (needCreate != null) {
                    current = needCreate;
                } else {
                    dataList.add(data);
                }
            }

            // Covers a run that reaches the end of the list; without it the last set would be
            // missing from both outputs.
            if (last && (current != null)) {
                dataList.addAll(current.toSubPlaylistSlides());
                subPlaylistSets.put(current.playlistUid, current);
                current = null;
            }
        }
        return new GroupResult(dataList, subPlaylistSets);
    }

    /**
     * Result of group(): flat data list and sub-playlist map.
     * @see #group(List)
     */
    public static class GroupResult {
        public final List dataList;
        public final Map subPlaylistMap;

        public GroupResult(List dataList, Map subPlaylistMap) {
            this.dataList = dataList;
            this.subPlaylistMap = subPlaylistMap;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "dataList=" + dataList +
                    ", subPlaylistMap=" + subPlaylistMap.size() +
                    '}';
        }
    }
}
