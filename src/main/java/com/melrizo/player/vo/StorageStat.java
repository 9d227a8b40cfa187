package com.melrizo.player.vo;

/**
 * Bytes of one storage volume.
 */
public class StorageStat {
    public long total;
    public long used;
    public long available;

    public StorageStat(long total, long available) {
        this.total = total;
        this.available = available;
        this.used = total - available;
    }
}
