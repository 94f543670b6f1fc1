/*
 * Called by a cache store whenever an entry's status changes.
 */
package com.briravia.chabasouad;

public interface CacheListener {

    void onStatusChanged(String file, CacheStatus status);
}
