/*
 * Turns the private file named by the FILENAME extra back into an AudioCacheMap on a background
 * thread and broadcasts the outcome. The bytes are unmarshalled into a Parcel and read by
 * AudioCacheMap.CREATOR, so the file must hold exactly what AudioCacheMap.writeToParcel produced.
 * Every reply carries the FILENAME back so a receiver can match it to its request.
 */
package com.briravia.chabasouad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap and answers LOADED with it, or
 * ERROR. A file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String file = intent.getStringExtra("com.briravia.chabasouad.extra.FILENAME");
        new Thread(new Runnable() {

            @Override
            public void run() {

                // The reply starts as LOADED; an exception before the cache is attached switches
                // the action to ERROR and leaves the cache extra out.
                Intent reply = new Intent("com.briravia.chabasouad.AudioCacheLoader.broadcast.LOADED");
                try {
                    AudioCacheMap cache = new AudioCacheMap();
                    File path = getFileStreamPath(file);
                    if (path.exists()) {
                        byte[] data = Files.readAllBytes(path.toPath());
                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(data, 0, data.length);
                        // unmarshall leaves the position at the end of the data; rewinding lets
                        // createFromParcel read from the leading count.
                        parcel.setDataPosition(0);
                        cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                        parcel.recycle();
                    }
                    reply.putExtra("com.briravia.chabasouad.extra.AUDIO_CACHE", cache);
                }
                catch (Exception e) {
                    reply.setAction("com.briravia.chabasouad.AudioCacheLoader.broadcast.ERROR");
                }
                sendBroadcast(reply.putExtra("com.briravia.chabasouad.extra.FILENAME", file));
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
