/*
 * Keeps cache entries in a HashMap keyed by URI string and implements CacheStore over it, so any
 * setter creates the entry it needs. Only setStatus notifies the listener, and only when the
 * status really changes. The Parcelable form is a count followed by six fields per entry:
 * writeToParcel writes them and CREATOR reads them back in the same order. The listener is not
 * written, so a map rebuilt from a parcel has none until setListener is called.
 */
package com.briravia.chabasouad;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by URI. It travels as a Parcelable between AudioCacheService,
 * AudioCacheSaver and AudioCacheLoader; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {

            AudioCacheMap map = new AudioCacheMap();
            // Fields are read in writeToParcel's order: key, path, status name, downloadId,
            // progress, flag. A status name that no constant has makes valueOf throw
            // IllegalArgumentException, which the loader turns into ERROR.
            for (int count = in.readInt(); count > 0; count--) {
                // Going through map.item means a repeated key overwrites the first entry's fields
                // rather than adding a second entry.
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.downloadId = in.readInt();
                item.progress = in.readInt();
                // The boolean travels as an int, and any nonzero value reads as true.
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {

            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    // The entry for uri, added when the cache does not hold it yet
    private CacheItem item(String uri) {

        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setItemStatus(String key, int downloadId, CacheStatus status) {

        // The id is stored first; the status then goes through setStatus so that a change reaches
        // the listener.
        item(key).downloadId = downloadId;
        setStatus(key, status);
    }

    @Override
    public boolean isCached(String file) {

        return getItem(file).downloaded;
    }

    @Override
    public String getFilePath(String file) {

        return getItem(file).path;
    }

    @Override
    public String getCachePath() {

        // Nothing here creates this folder, so a writer has to make its directories first, as the
        // test's cachedFile does.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.briravia.chabasouad/audio").getPath();
    }

    @Override
    public CacheItem getItem(String file) {

        // An unknown key reads from a fresh blank item without adding an entry: status NONE, path
        // "" and not downloaded.
        CacheItem item = items.get(file);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheStatus getStatus(String file) {

        return getItem(file).status;
    }

    @Override
    public void setStatus(String file, CacheStatus status) {

        CacheItem item = item(file);
        // Repeating a status notifies once; for example, READY followed by READY gives a single
        // onStatusChanged call.
        if (item.status != status) {
            item.status = status;
            // A map without a listener, such as one just read from a parcel, changes status
            // without telling anyone.
            if (listener != null)
                listener.onStatusChanged(file, status);
        }
    }

    @Override
    public void setProgress(String file, int progress) {

        item(file).progress = progress;
    }

    @Override
    public void setPath(String file, String path) {

        item(file).path = path;
    }

    @Override
    public void setDownloaded(String file, boolean downloaded) {

        item(file).downloaded = downloaded;
    }

    @Override
    public boolean contains(String file) {

        // True only for keys that have an entry, unlike getItem, which answers unknown keys with a
        // blank item.
        return items.containsKey(file);
    }

    @Override
    public String getDisplayName(String path) {

        return new File(path).getName();
    }

    @Override
    public String generatePath(String uri) {

        // Named after the URI's last path segment, numbered while a file of that name exists
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null)
            name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" has no extension, while "song.mp3"
        // splits into "song" and ".mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCachePath(), name);
        // Only files on disk are checked. If song.mp3 and song-1.mp3 exist, the loop tries
        // song-1.mp3 and then song-2.mp3, and returns song-2.mp3.
        for (int number = 1; file.exists(); number++)
            file = new File(getCachePath(), base + "-" + number + extension);
        return file.getPath();
    }

    @Override
    public void setListener(CacheListener listener) {

        this.listener = listener;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            // The constant's name is what CacheStatus.valueOf reads back, so renaming a constant
            // makes files saved earlier unreadable.
            dest.writeString(item.status.name());
            dest.writeInt(item.downloadId);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
