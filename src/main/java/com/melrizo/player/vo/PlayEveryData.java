package com.melrizo.player.vo;

import java.util.List;
import java.util.Map;

/**
 * The slides played every N items, with their sub-playlists.
 */
public class PlayEveryData {
    public final List dataList;
    public final Map subPlaylistMap;

    public PlayEveryData(List dataList, Map subPlaylistMap) {
        this.dataList = dataList;
        this.subPlaylistMap = subPlaylistMap;
    }
}
