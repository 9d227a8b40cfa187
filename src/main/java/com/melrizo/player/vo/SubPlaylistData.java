package com.melrizo.player.vo;

import java.io.Serializable;

public class SubPlaylistData implements Serializable {
    public int rotateXItems;
    /** Seconds. */
    public int maxDurationPerItem;
}
