package com.melrizo.player.vo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OptiSoundV2Playlist implements Serializable {
    public String _id;
    public String name;
    public List<PlaylistAsset> assets;

    public static class PlaylistAsset implements Serializable {
        public String _id;
        @SerializedName("AWSS3ID")
        public String AWSS3ID;
        public String filename;
        public double duration;
        public AssetMeta meta;
    }

    public static class AssetMeta implements Serializable {
        public Boolean explicit;
        public String artist;
        public String album;
        public String source;
        public String title;
        public String massiveMusicTrackId;
        public String massiveMusicReleaseId;
    }
}
