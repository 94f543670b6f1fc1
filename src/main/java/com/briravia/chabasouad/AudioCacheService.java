/*
 * Keeps an in-memory audio cache map and drives three helper services through intents: a cache
 * loader, a cache saver and a file downloader. Each helper is started with startService, and its
 * outcome comes back as a broadcast to one of three receivers registered in onCreate. Those
 * receivers update the shared fields (cache, the saving and loading flags, and the file names) and
 * re-broadcast the result under this service's own AudioCache action names. A request to load a
 * file other than the one now held is parked in pendingLoadFile while the current map is saved
 * back to pendingSaveFile; the saver receiver then starts the parked load. The CacheStore methods
 * forward to the held map when it is non-null and return fixed defaults otherwise, and onDestroy
 * saves the map back before dropping it.
 */
package com.briravia.chabasouad;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The inner receivers write this service's package-private fields directly, so the fields below
 * form state shared between the receivers, onStartCommand and queueLoad.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Handles outcomes from AudioCacheLoader. Every branch acts only when the broadcast's FILENAME
     * equals loadingFile, so a result from an earlier load that has since been replaced is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briravia.chabasouad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.briravia.chabasouad.extra.FILENAME");
                // A match replaces the whole map and records the file in pendingSaveFile, so this
                // map is written back to the same file before another file is loaded or when the
                // service is destroyed.
                if (file != null && file.equals(service.loadingFile)) {
                    service.pendingSaveFile = file;
                    // The loaded map arrives as a Parcelable extra and replaces the current cache
                    // outright; nothing from the previous map is merged in.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.briravia.chabasouad.extra.AUDIO_CACHE");
                    // If the queued load was for this same file, it is cleared so that the saver
                    // receiver does not start a second load of it.
                    if (file.equals(service.pendingLoadFile))
                        service.pendingLoadFile = "";
                    // The map is a fresh object built from the parcel, so a listener has to be
                    // attached to it here.
                    service.cache.setListener(new LoaderCacheListener(this));
                    service.broadcastLoaded(file);
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
            else if ("com.briravia.chabasouad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load clears the loading state only; the current cache and
                // pendingSaveFile stay as they were.
                String file = intent.getStringExtra("com.briravia.chabasouad.extra.FILENAME");
                if (file != null && file.equals(service.loadingFile)) {
                    service.broadcastCancelled(file);
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
            else if ("com.briravia.chabasouad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.briravia.chabasouad.extra.FILENAME");
                if (file != null && file.equals(service.loadingFile)) {
                    // The re-broadcast error carries an empty FILE extra, because broadcastError
                    // passes "".
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheSaver. Saved, cancelled and error all end the save and then
     * start any queued load, so a failed or cancelled save still lets the parked load go ahead.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briravia.chabasouad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.briravia.chabasouad.extra.FILENAME");
                if (file != null && file.equals(service.savingFile)) {
                    service.broadcastSaved(file);
                    service.saving = false;
                    service.savingFile = "";
                    // Check if a load operation is pending
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        // This is cleared even when loadCache turned the request down (for example
                        // when the file is already loading), because loadCache clears
                        // pendingLoadFile only when it actually starts a load.
                        service.pendingLoadFile = "";
                    }
                }
            }
            else if ("com.briravia.chabasouad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.briravia.chabasouad.extra.FILENAME");
                if (file != null && file.equals(service.savingFile)) {
                    service.broadcastCancelled(file);
                    service.saving = false;
                    service.savingFile = "";
                    // Check if a load operation is pending
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            }
            else if ("com.briravia.chabasouad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.briravia.chabasouad.extra.FILENAME");
                if (file != null && file.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";
                    // Check if a load operation is pending
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts, keyed by the FROM_URI extra. URIs that are not already
     * entries in the cache are ignored in every branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briravia.chabasouad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.briravia.chabasouad.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (service.cache.contains(file)) {
                        String path = intent.getStringExtra("com.briravia.chabasouad.extra.TO_PATH");
                        service.cache.setStatus(file, CacheStatus.DOWNLOADING);
                        service.broadcastDownloading(file, path);
                    }
                }
            }
            // This begins a new if chain rather than an else-if, but an intent carries one action,
            // so at most one of the branches runs.
            if ("com.briravia.chabasouad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String file = intent.getStringExtra("com.briravia.chabasouad.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (service.cache.contains(file)) {
                        String path = intent.getStringExtra("com.briravia.chabasouad.extra.TO_PATH");
                        // Both the downloaded flag and the status are set, so isCached-style
                        // checks and status readers agree after the download.
                        service.cache.setDownloaded(file, true);
                        service.cache.setStatus(file, CacheStatus.DOWNLOADED);
                        // The autoplay flag is relayed to listeners unchanged and defaults to
                        // false when the extra is absent.
                        boolean play = intent.getBooleanExtra("com.briravia.chabasouad.extra.AUTOPLAY", false);
                        service.broadcastDownloaded(file, path, play);
                    }
                }
            }
            else if ("com.briravia.chabasouad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.briravia.chabasouad.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (service.cache.contains(file))
                        service.cache.setStatus(file, CacheStatus.CANCELLED);
                }
            }
            else if ("com.briravia.chabasouad.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.briravia.chabasouad.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (service.cache.contains(file)) {
                        service.cache.setStatus(file, CacheStatus.ERROR);
                        // A non-empty message is forwarded together with the URI; otherwise the
                        // generic error is sent, with an empty FILE extra.
                        String error = intent.getStringExtra("com.briravia.chabasouad.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                            service.broadcastErrorMessage(file, error);
                        else
                            service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Each receiver is non-null only while registered; onCreate registers one only when its field
     * is null, and onDestroy nulls the field after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    CacheListener listener;
    CacheStore cache;
    boolean saving, loading;
    String savingFile, loadingFile;// The file being saved or loaded when saving or loading a cache file
    String pendingSaveFile = "";// The file the current cache was loaded from, saved back before another one is loaded
    String pendingLoadFile = "";// A file to load cache from, which is pending until the current save operation is complete

    /**
     * The constructor creates a map, but onCreate may still replace it if it is null or the shared
     * EMPTY instance.
     */
    public AudioCacheService() {

        cache = new AudioCacheMap();
    }

    /**
     * Refuses a null or empty name, a null cache, and a file that is already being saved, so
     * repeated requests for the same file during a running save start no second save. The whole
     * map is passed as a Parcelable extra, which relies on cache being an AudioCacheMap at this
     * point.
     */
    private void saveCache(String file) {

        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.briravia.chabasouad.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.briravia.chabasouad.extra.FILENAME", file);
            saving = true;
            savingFile = file;
            startService(intent);
        }
    }

    /**
     * Uses the same ERROR action as broadcastErrorFile and adds the message. Note that the file
     * goes under the FILE extra, not FILENAME.
     */
    final void broadcastErrorMessage(String file, String error) {

        Intent intent = new Intent();
        intent.setAction("com.briravia.chabasouad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.chabasouad.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.briravia.chabasouad.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String file) {

        Intent intent = new Intent();
        intent.setAction("com.briravia.chabasouad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.chabasouad.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * An empty file name marks an error that is not tied to a particular file.
     */
    final void broadcastError() {

        broadcastErrorFile("");
    }

    /**
     * The status is sent as its enum name string, so a receiver can turn it back into a value with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String file, CacheStatus status) {

        Intent intent = new Intent();
        intent.setAction("com.briravia.chabasouad.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.chabasouad.extra.STATUS", status.name());
        intent.putExtra("com.briravia.chabasouad.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * The extra names match the ones FileDownloader uses, so a receiver can read either broadcast
     * in the same way.
     */
    final void broadcastDownloaded(String file, String path, boolean play) {

        Intent intent = new Intent();
        intent.setAction("com.briravia.chabasouad.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.chabasouad.extra.FROM_URI", file);
        intent.putExtra("com.briravia.chabasouad.extra.TO_PATH", path);
        intent.putExtra("com.briravia.chabasouad.extra.AUTOPLAY", play);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String file, String path) {

        Intent intent = new Intent();
        intent.setAction("com.briravia.chabasouad.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.chabasouad.extra.FROM_URI", file);
        intent.putExtra("com.briravia.chabasouad.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String file, String path) {

        Intent intent = new Intent();
        intent.setAction("com.briravia.chabasouad.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.chabasouad.extra.FROM_URI", file);
        intent.putExtra("com.briravia.chabasouad.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Load, cancel and save broadcasts carry the cache file under FILENAME, whereas the error
     * broadcasts use FILE.
     */
    final void broadcastLoaded(String file) {

        Intent intent = new Intent();
        intent.setAction("com.briravia.chabasouad.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.chabasouad.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {

        Intent intent = new Intent();
        intent.setAction("com.briravia.chabasouad.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.chabasouad.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String file) {

        Intent intent = new Intent();
        intent.setAction("com.briravia.chabasouad.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.chabasouad.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Skips a null or empty name, a null cache, and the file that is already loading. loadingFile
     * is set before the loader starts, because the loader receiver accepts only results whose name
     * matches it.
     */
    final void loadCache(String file) {

        if (file != null && file.length() > 0 && cache != null && !file.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.briravia.chabasouad.extra.FILENAME", file);
            loading = true;
            loadingFile = file;
            startService(intent);
            // If this load was the queued one, the queue is emptied so the saver receiver will not
            // start it again.
            if (file.equals(pendingLoadFile))
                pendingLoadFile = "";
        }
    }

    @Override
    public void setListener(CacheListener listener) {

        this.listener = listener;
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public void onCreate() {

        // A null cache or the shared AudioCacheMap.EMPTY instance is swapped for a fresh map
        // before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new ServiceCacheListener(this));
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briravia.chabasouad.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.briravia.chabasouad.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.briravia.chabasouad.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.briravia.chabasouad.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briravia.chabasouad.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.briravia.chabasouad.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.briravia.chabasouad.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            // The saving state is reset only when the receiver is actually registered, so any
            // state from an earlier lifetime does not make the saver receiver expect an old file.
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briravia.chabasouad.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.briravia.chabasouad.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.briravia.chabasouad.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On TIRAMISU and later, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from
     * within this app; older versions use the call without flags.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, intentFilter);
    }

    /**
     * The receivers are unregistered first, so the results of any save started here are not
     * observed. The cache is saved to pendingSaveFile before being set to null, because saveCache
     * does nothing when cache is null.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // savingFile was just reset to "", so the duplicate-save guard cannot block this final
        // save. If no file has been loaded, pendingSaveFile is empty and nothing is saved.
        saveCache(pendingSaveFile);
        // The listener is detached so that the map no longer calls back into the destroyed
        // service.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action. START and SET_ITEM do nothing here, and START_NOT_STICKY means
        // the system does not restart the service on its own after killing it.
        String action = intent.getAction();
        if (action.equals("com.briravia.chabasouad.AudioCache.action.START")) {

        }
        else if (action.equals("com.briravia.chabasouad.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.briravia.chabasouad.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name; loading uses
            // the same default.
            saveCache(file == null || file.length() == 0 ? "com.briravia.chabasouad_cache.dat" : file);
        }
        else if (action.equals("com.briravia.chabasouad.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.briravia.chabasouad.extra.FILENAME");
            file = file == null || file.length() == 0 ? "com.briravia.chabasouad_cache.dat" : file;
            // Another file waits until the cache held now is saved back. The current file is
            // loaded again at once.
            if (file.equals(pendingSaveFile))
                loadCache(file);
            else
                queueLoad(file);
        }
        else if (action.equals("com.briravia.chabasouad.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.briravia.chabasouad.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes forceDownload, which only controls whether an existing
            // cached copy is reused.
            download(intent.getStringExtra("com.briravia.chabasouad.extra.FROM_URI"),
                    intent.getBooleanExtra("com.briravia.chabasouad.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.briravia.chabasouad.extra.AUTOPLAY", false));
        }
        else if (action.equals("com.briravia.chabasouad.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.briravia.chabasouad.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * This and the following CacheStore methods forward to the held map and do nothing, or return
     * false, "", EMPTY or NONE, once the cache has been set to null in onDestroy.
     */
    @Override
    public void setItemStatus(String key, int downloadId, CacheStatus status) {

        if (cache != null)
            cache.setItemStatus(key, downloadId, status);
    }

    @Override
    public boolean isCached(String file) {

        return cache != null ? cache.isCached(file) : false;
    }

    @Override
    public String getFilePath(String file) {

        return cache != null ? cache.getFilePath(file) : "";
    }

    @Override
    public String getCachePath() {

        return cache != null ? cache.getCachePath() : "";
    }

    /**
     * Returns true when a cached copy exists on disk or when a download was started. It returns
     * false for a null cache, an empty URI, or no available network. For example, a cached entry
     * whose file has been deleted from disk falls through to a fresh download.
     */
    public final boolean download(String uri, boolean forceDownload, boolean play) {

        if (cache == null)
            return false;
        if (uri == null || uri.length() == 0)
            return false;
        if (!forceDownload && cache.isCached(uri))
        {
            String downloadedFile = cache.getFilePath(uri);
            // An entry marked cached is reused only if its file still exists.
            if (new File(downloadedFile).exists())
            {
                // The entry is set to READY and ALREADY_IN_CACHE is broadcast with the existing
                // path, so the caller can play it without starting the downloader.
                cache.setStatus(uri, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.briravia.chabasouad.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.briravia.chabasouad.extra.FROM_URI", uri);
                intent.putExtra("com.briravia.chabasouad.extra.TO_PATH", downloadedFile);
                intent.putExtra("com.briravia.chabasouad.extra.AUTOPLAY", play);
                sendBroadcast(intent);
                return true;
            }
        }
        if (NetworkChecker.isAvailable())
        {
            // QUEUED is set before the downloader starts; the downloader's DOWNLOADING broadcast
            // later moves the entry to DOWNLOADING.
            cache.setStatus(uri, CacheStatus.QUEUED);
            // Create the cache directory if it is not already there
            new File(cache.getCachePath()).mkdirs();
            // The generated path is stored in the entry first, so getFilePath on the next lines
            // returns it as the download target.
            String path = cache.generatePath(uri);
            cache.setPath(uri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.briravia.chabasouad.extra.FROM_URI", uri);
            intent.putExtra("com.briravia.chabasouad.extra.TO_PATH", cache.getFilePath(uri));
            intent.putExtra("com.briravia.chabasouad.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.briravia.chabasouad.extra.AUTOPLAY", play);
            // The downloader is always told not to overwrite, whatever forceDownload was.
            intent.putExtra("com.briravia.chabasouad.extra.OVERWRITE", false);
            ArrayList <String> unacceptable = new ArrayList <String> ();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.briravia.chabasouad.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Only an entry in DOWNLOADING status gets a CANCEL request sent to FileDownloader; for any
     * other status no intent is sent.
     */
    public final void cancelDownload(String file) {

        if (cache == null || file == null || file.length() == 0)
            return;
        CacheStatus status = cache.getStatus(file);
        if (status == CacheStatus.QUEUED)
        {

        }
        else if (status == CacheStatus.DOWNLOADING)
        {
            Intent intent = new Intent(this, FileDownloader.class).setAction("com.briravia.chabasouad.FileDownloader.action.CANCEL");
            intent.putExtra("com.briravia.chabasouad.extra.FROM_URI", file);
            startService(intent);
        }
    }

    /**
     * Returns true when the network is available and the entry is cached, even if nothing was
     * deleted because the path was empty. It returns false otherwise.
     */
    public final boolean deleteCachedFile(String file) {

        if (cache == null)
            return false;
        if (file == null || file.length() == 0)
            return false;
        if (NetworkChecker.isAvailable() && cache.isCached(file))
        {
            String download = cache.getFilePath(file);
            if (download != null && download.length() > 0)
            {
                // An existing file is deleted off the calling thread by FileDeleteTask, with
                // DeleteCallback receiving the result. A file already missing from disk just has
                // the entry reset to not downloaded and READY.
                if (new File(download).exists())
                    new FileDeleteTask(new DeleteCallback(this, file, download)).execute(new String[]{download});
                else
                {
                    cache.setDownloaded(file, false);
                    cache.setStatus(file, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a cache, an empty item is returned rather than null.
     */
    @Override
    public CacheItem getItem(String file) {

        return cache != null ? cache.getItem(file) : CacheItem.empty();
    }

    @Override
    public CacheStatus getStatus(String file) {

        return cache != null ? cache.getStatus(file) : CacheStatus.NONE;
    }

    @Override
    public void setStatus(String file, CacheStatus status) {

        if (cache != null)
            cache.setStatus(file, status);
    }

    @Override
    public void setProgress(String file, int progress) {

        if (cache != null)
            cache.setProgress(file, progress);
    }

    @Override
    public void setPath(String file, String path) {

        if (cache != null)
            cache.setPath(file, path);
    }

    @Override
    public void setDownloaded(String file, boolean downloaded) {

        if (cache != null)
            cache.setDownloaded(file, downloaded);
    }

    @Override
    public boolean contains(String file) {

        return cache != null ? cache.contains(file) : false;
    }

    @Override
    public String getDisplayName(String path) {

        return cache != null ? cache.getDisplayName(path) : "";
    }

    @Override
    public String generatePath(String uri) {

        return cache != null ? cache.generatePath(uri) : "";
    }

    // Saves the current cache first when another file is requested; the load follows once saving ends
    public final void queueLoad(String file) {

        // A null or empty name is ignored.
        if (file == null || file.length() == 0)
            return;
        // If nothing has been loaded yet, there is no map to save back, so the load starts at
        // once.
        if (pendingSaveFile == null || pendingSaveFile.length() == 0)
        {
            loadCache(file);
            return;
        }
        // For example, when pendingSaveFile is "a.dat" and "b.dat" is requested, pendingLoadFile
        // becomes "b.dat" and "a.dat" is saved; when the saver reports on "a.dat", its receiver
        // loads "b.dat". If "a.dat" is already being saved, no second save starts, and the running
        // save's outcome still triggers the load. A request for the held file itself only clears
        // the queue.
        if (file.equals(pendingSaveFile))
            pendingLoadFile = "";
        else
        {
            pendingLoadFile = file;
            saveCache(pendingSaveFile);
        }
    }
}
