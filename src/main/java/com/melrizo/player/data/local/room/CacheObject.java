package com.melrizo.player.data.local.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import com.google.gson.Gson;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.Playlists;

/**
 * A fetched asset (type 2) or playlist (type 3) kept as JSON, so it can be shown when the server
 * cannot be reached.
 */
@Entity(tableName = "cache_object", primaryKeys = {"id", "type"})
public class CacheObject {
    public static final int TYPE_ASSET = 2;
    public static final int TYPE_PLAYLIST = 3;

    private static final Gson GSON = new Gson();

    @NonNull
    public String id = "";
    public int type;
    public String json;

    public static CacheObject fromAsset(Assets asset) {
        CacheObject co = new CacheObject();
        co.id = asset._id;
        co.type = TYPE_ASSET;
        co.json = GSON.toJson(asset);
        return co;
    }

    public static CacheObject fromPlaylist(Playlists playlist) {
        CacheObject co = new CacheObject();
        co.id = playlist._id;
        co.type = TYPE_PLAYLIST;
        co.json = GSON.toJson(playlist);
        return co;
    }

    public Assets toAsset() {
        return GSON.fromJson(json, Assets.class);
    }

    public Playlists toPlaylist() {
        return GSON.fromJson(json, Playlists.class);
    }
}
