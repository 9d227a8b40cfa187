package com.melrizo.player.data.local.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The local cache of fetched assets and playlists.
 */
@Database(entities = {CacheObject.class}, version = 1, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {
    public abstract CacheDao cacheDao();
}
