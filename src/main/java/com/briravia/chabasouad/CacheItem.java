package com.briravia.chabasouad;

/**
 * One cache entry, keyed by its URI in AudioCacheMap.
 */
public class CacheItem {

    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int downloadId;
    public int progress;
    public boolean downloaded;

    /**
     * Stands for an entry that the cache does not hold.
     */
    public static CacheItem empty() {

        return new CacheItem();
    }
}
