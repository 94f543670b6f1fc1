/*
 * States of a cache entry; parcels carry them by constant name.
 */
package com.briravia.chabasouad;

public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
