package com.melrizo.player.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Settings of one item of a playlist, found by the item's uid.
 */
public class PlaylistMetaData implements Serializable {
    public String uid;
    public PlaylistItemSchedule schedule;
    public boolean subPlaylistControl;
    public SubPlaylistData subPlaylistData;
    public ApplyToData applyToData;
    public List<String> targetTags;
}
