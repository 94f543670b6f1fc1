/*
 * Finishes a file deletion for a cache entry. On success it clears the downloaded flag, sets READY
 * and broadcasts DELETED through the service; on failure it broadcasts an error message naming the
 * path.
 */
package com.briravia.chabasouad;

/**
 * Ends AudioCacheService.deleteCachedFile once FileDeleteTask has removed the file.
 */
public class DeleteCallback {

    private final AudioCacheService service;
    private final String file, path;

    public DeleteCallback(AudioCacheService service, String file, String path) {

        this.service = service;
        this.file = file;
        this.path = path;
    }

    public void onDeleted(boolean deleted) {

        if (deleted) {
            service.setDownloaded(file, false);
            service.setStatus(file, CacheStatus.READY);
            service.broadcastDeleted(file, path);
        }
        else
            service.broadcastErrorMessage(file, "Unable to delete " + path);
    }
}
