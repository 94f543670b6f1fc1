/*
 * Downloads URLs to files as a started service, one thread per request, and reports each step by
 * broadcast. The shared running map, keyed by URI, holds the connection of every download in
 * progress. A CANCEL start removes that entry, and the download thread, which checks before each
 * read that its own connection is still mapped, stops copying. At the end the thread tries a
 * two-argument remove of its own mapping; whether that remove or a cancel got there first decides
 * between DOWNLOADED, CANCELLED and ERROR.
 */
package com.briravia.chabasouad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, each download on its own thread, and answers
 * DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED. The CANCEL action stops a running download.
 */
public class FileDownloader extends Service {

    // The connections of the running downloads, by URI; CANCEL takes one out
    private final Map<String, HttpURLConnection> running = new ConcurrentHashMap<String, HttpURLConnection>();

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // The running download sees that its connection was taken out and stops at its next read
        if ("com.briravia.chabasouad.FileDownloader.action.CANCEL".equals(intent.getAction()))
            running.remove(intent.getStringExtra("com.briravia.chabasouad.extra.FROM_URI"));
        else
            new Thread(new Runnable() {

                @Override
                public void run() {

                    download(intent);
                }
            }).start();
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {

        String uri = intent.getStringExtra("com.briravia.chabasouad.extra.FROM_URI");
        String path = intent.getStringExtra("com.briravia.chabasouad.extra.TO_PATH");
        File file = new File(path);
        // Without OVERWRITE, an existing file ends in ERROR before any connection is made, and the
        // early return skips the catch block, so the file stays.
        if (file.exists() && !intent.getBooleanExtra("com.briravia.chabasouad.extra.OVERWRITE", false)) {
            broadcastError(uri, path + " already exists");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Registered before the request goes out, so a CANCEL that arrives while the response
            // is awaited is seen at the first loop check.
            running.put(uri, connection);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.briravia.chabasouad.extra.ACCEPT_HEADER"));
            // Sent once per attempt before the status code is read, so DOWNLOADING also comes
            // before downloads that end in ERROR.
            sendBroadcast(new Intent("com.briravia.chabasouad.FileDownloader.broadcast.DOWNLOADING")
                    .putExtra("com.briravia.chabasouad.extra.FROM_URI", uri)
                    .putExtra("com.briravia.chabasouad.extra.TO_PATH", path));
            // getResponseCode sends the request and waits for the status line. Codes of 400 and
            // above become an IOException whose message, such as "<uri>: HTTP 404 Not Found", is
            // the one ERROR carries.
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException(uri + ": HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.briravia.chabasouad.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared: for "text/html; charset=utf-8" the
            // list is checked for "text/html". A missing Content-Type or missing list skips the
            // check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException(uri + ": unacceptable type " + type);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Compares references, so copying goes on only while this very connection is the
                // mapped one; a cancel, or a later download of the same URI replacing the mapping,
                // ends it between reads.
                for (int count; running.get(uri) == connection && (count = in.read(buffer)) != -1; )
                    out.write(buffer, 0, count);
            }
            // A CANCEL that came in the meantime has already taken the connection out
            if (!running.remove(uri, connection))
                throw new IOException(uri + ": cancelled");
            // AUTOPLAY passes through from the request unchanged, false when the request had none.
            sendBroadcast(new Intent("com.briravia.chabasouad.FileDownloader.broadcast.DOWNLOADED")
                    .putExtra("com.briravia.chabasouad.extra.FROM_URI", uri)
                    .putExtra("com.briravia.chabasouad.extra.TO_PATH", path)
                    .putExtra("com.briravia.chabasouad.extra.AUTOPLAY", intent.getBooleanExtra("com.briravia.chabasouad.extra.AUTOPLAY", false)));
        }
        catch (Exception e) {
            // Deletes whatever is at path, even when the failure came before the stream was
            // opened, so a file that OVERWRITE let through is lost too.
            file.delete();
            // A null connection means the URL could not be opened, which is an ERROR. Otherwise a
            // failed remove means a CANCEL took the mapping first, giving CANCELLED; a successful
            // remove clears the mapping and the outcome is ERROR.
            if (connection != null && !running.remove(uri, connection))
                sendBroadcast(new Intent("com.briravia.chabasouad.FileDownloader.broadcast.CANCELLED")
                        .putExtra("com.briravia.chabasouad.extra.FROM_URI", uri));
            else
                broadcastError(uri, e.getMessage());
        }
    }

    /**
     * ERROR carries the URI and message but no TO_PATH.
     */
    private void broadcastError(String uri, String message) {

        sendBroadcast(new Intent("com.briravia.chabasouad.FileDownloader.broadcast.ERROR")
                .putExtra("com.briravia.chabasouad.extra.FROM_URI", uri)
                .putExtra("com.briravia.chabasouad.extra.ERROR_MESSAGE", message));
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
