package com.briravia.chabasouad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, in the map's Parcelable form,
 * and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String file = intent.getStringExtra("com.briravia.chabasouad.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.briravia.chabasouad.extra.AUDIO_CACHE");
        // The map is flattened here, on the main thread that owns it; only the write runs apart.
        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        final byte[] data = parcel.marshall();
        parcel.recycle();
        new Thread(new Runnable() {

            @Override
            public void run() {

                String action = "com.briravia.chabasouad.AudioCacheSaver.broadcast.SAVED";
                try (FileOutputStream out = openFileOutput(file, MODE_PRIVATE)) {
                    out.write(data);
                }
                catch (Exception e) {
                    action = "com.briravia.chabasouad.AudioCacheSaver.broadcast.ERROR";
                }
                sendBroadcast(new Intent(action).putExtra("com.briravia.chabasouad.extra.FILENAME", file));
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
