package com.melrizo.player.vo;

import java.io.Serializable;

/**
 * One zone of a split-screen asset and the content the server put in it.
 */
public class Zone implements Serializable {
    public String currentType;
    public String currentAssetId;
    public String currentPlaylistId;
    public Assets asset;
    public Playlists playlist;
}
