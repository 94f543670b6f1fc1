/*
 * Handed to clients so they can call the AudioCacheService object it wraps directly.
 */
package com.briravia.chabasouad;

import android.os.Binder;

public class LocalBinder extends Binder {

    private final AudioCacheService service;

    public LocalBinder(AudioCacheService service) {

        this.service = service;
    }

    public AudioCacheService getService() {

        return service;
    }
}
