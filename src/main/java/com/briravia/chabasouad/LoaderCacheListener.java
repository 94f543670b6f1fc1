package com.briravia.chabasouad;

/**
 * The listener of a cache that the loader receiver has just put in place.
 */
public class LoaderCacheListener extends ServiceCacheListener {

    public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {

        super(receiver.service);
    }
}
