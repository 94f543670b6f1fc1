package com.briravia.chabasouad;

/**
 * Sends each status change of the service's cache as its STATUS_CHANGE broadcast.
 */
public class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {

        this.service = service;
    }

    @Override
    public void onStatusChanged(String file, CacheStatus status) {

        service.broadcastStatusChange(file, status);
    }
}
