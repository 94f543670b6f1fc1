/*
 * Operations on an audio cache keyed by URI string: each entry's status, path, progress and
 * downloaded flag, plus path generation and a status listener. AudioCacheMap implements it, and
 * the test reaches AudioCacheService through it.
 */
package com.briravia.chabasouad;

public interface CacheStore {

    void setItemStatus(String key, int downloadId, CacheStatus status);

    boolean isCached(String file);

    String getFilePath(String file);

    String getCachePath();

    CacheItem getItem(String file);

    CacheStatus getStatus(String file);

    void setStatus(String file, CacheStatus status);

    void setProgress(String file, int progress);

    void setPath(String file, String path);

    void setDownloaded(String file, boolean downloaded);

    boolean contains(String file);

    String getDisplayName(String path);

    String generatePath(String uri);

    void setListener(CacheListener listener);
}
