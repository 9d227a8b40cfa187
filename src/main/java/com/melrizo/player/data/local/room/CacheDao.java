package com.melrizo.player.data.local.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface CacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCacheObjects(CacheObject... objects);

    @Query("SELECT * FROM cache_object WHERE id = :id AND type = :type LIMIT 1")
    CacheObject findCacheObject(String id, int type);
}
