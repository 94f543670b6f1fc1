package com.briravia.chabasouad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives AudioCacheService as Android does, and does Android's part for the services it starts:
 * one running instance a class. Downloads come from a local HTTP server that serves each path's
 * own name as the file's bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for extra names and for the service's actions and broadcasts.
     */
    static final String EXTRA = "com.briravia.chabasouad.extra.";
    static final String CACHE = "com.briravia.chabasouad.AudioCache.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so a repeated start of a class reuses its instance.
     */
    final Map<String, ServiceController<?>> running = new HashMap<String, ServiceController<?>>();
    /**
     * Stays at one until teardown counts it down; slow responses poll it to know when to stop.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;
    /**
     * Counts up across all starts, so each onStartCommand gets a new id.
     */
    int startId;

    @Before
    public void serve() throws Exception {

        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a slow response keep running while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            // The body is the request path itself, such as "/a.mp3", which tests compare with the
            // downloaded file's bytes.
            byte[] body = name.getBytes();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean accepted = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            boolean slow = name.startsWith("/slow");
            exchange.sendResponseHeaders(!accepted ? 406 : name.startsWith("/missing") ? 404 : 200, slow ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A slow file trickles on until the test ends
                do {
                    // The loop ends once teardown counts the latch down; a closed client makes
                    // write throw, which the empty catch absorbs.
                    out.write(body);
                    out.flush();
                } while (slow && !release.await(50, TimeUnit.MILLISECONDS));
            }
            catch (Exception e) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every test begins with the service created and its START command run.
        start("START");
    }

    @After
    public void stop() {

        // Releases slow responses before the server stops.
        release.countDown();
        server.stop(0);
    }

    // Runs each service that the app has started
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {

        // getNextStartedService removes each intent it returns, so each start runs once, and
        // starts made during the loop are picked up by it.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name))
                running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            running.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    void start(String action, String... extras) throws Exception {

        Intent intent = new Intent(app, AudioCacheService.class).setAction(CACHE + "action." + action);
        // Extras come as name and value pairs, and each name gets the EXTRA prefix.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        app.startService(intent);
        runStartedServices();
    }

    AudioCacheService service() {

        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    // Destroys the running AudioCacheService, as Android does when it stops it
    void destroyService() {

        // With its controller gone, the next start of the class builds a new instance.
        running.remove(AudioCacheService.class.getName()).destroy();
    }

    List<Intent> broadcasts(String action) {

        List<Intent> found = new ArrayList<Intent>();
        // Broadcasts stay recorded in sending order for the whole test, so counts only grow.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals(action))
                found.add(intent);
        return found;
    }

    // Lets the other threads and the main looper work until condition holds
    void await(BooleanSupplier condition) throws Exception {

        // Each pass first runs services started meanwhile, then drains the main looper so
        // receivers run. The test fails after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    void awaitBroadcasts(String action, int count) throws Exception {

        // Passes once at least count matching broadcasts exist, including those sent in earlier
        // steps.
        await(() -> broadcasts(action).size() >= count);
    }

    // A cached entry for uri whose file exists
    File cachedFile(AudioCacheService store, String uri) throws Exception {

        // generatePath picks a name not yet on disk, so a later call for the same URI gets a
        // numbered name.
        File file = new File(store.generatePath(uri));
        // The cache folder may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        store.setPath(uri, file.getPath());
        store.setDownloaded(uri, true);
        return file;
    }

    List<String> statusChanges(String uri) {

        List<String> statuses = new ArrayList<String>();
        // Collects, in sending order, the STATUS extras of STATUS_CHANGE broadcasts for this URI.
        for (Intent intent : broadcasts(CACHE + "broadcast.STATUS_CHANGE"))
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE")))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    @Test
    public void startRegistersTheThreeReceivers() {

        // Compares receiver class simple names; the registered list may hold other receivers too.
        List<String> receivers = new ArrayList<String>();
        for (Object wrapper : shadowOf(app).getRegisteredReceivers())
            receivers.add(((org.robolectric.shadows.ShadowApplication.Wrapper) wrapper).broadcastReceiver.getClass().getSimpleName());
        assertTrue(receivers.containsAll(List.of("FileDownloaderReceiver", "AudioCacheSaverReceiver", "AudioCacheLoaderReceiver")));
    }

    @Test
    public void boundClientReadsAndSetsEntries() throws Exception {

        // onBind's LocalBinder yields the service itself, which is used here through CacheStore.
        CacheStore store = ((LocalBinder) service().onBind(new Intent(app, AudioCacheService.class))).getService();
        String uri = base + "/song.mp3";
        assertEquals(CacheStatus.NONE, store.getStatus(uri));
        // An unknown URI reads as a blank entry: status NONE, path "", not cached and not
        // contained.
        assertEquals("", store.getFilePath(uri));
        assertFalse(store.isCached(uri) || store.contains(uri));
        // setItemStatus stores the id and status but does not mark the entry downloaded.
        store.setItemStatus(uri, 7, CacheStatus.DOWNLOADED);
        assertEquals(7, store.getItem(uri).downloadId);
        assertFalse(store.isCached(uri));
        // Idling the main looper lets posted work run before the status broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DOWNLOADED"), statusChanges(uri));
        // A taken name is numbered
        File file = cachedFile(service(), uri);
        assertTrue(store.isCached(uri));
        assertEquals(file.getPath(), store.getFilePath(uri));
        assertEquals("song.mp3", store.getDisplayName(file.getPath()));
        // song.mp3 now exists on disk, so the next generated path is song-1.mp3.
        assertEquals(new File(store.getCachePath(), "song-1.mp3").getPath(), store.generatePath(uri));
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCacheUntilTheFileIsGone() throws Exception {

        String uri = base + "/a.mp3";
        File file = cachedFile(service(), uri);
        // The cache answers at once: ALREADY_IN_CACHE with path and AUTOPLAY, status READY and no
        // service started.
        assertTrue(service().download(uri, false, true));
        Intent answer = broadcasts(CACHE + "broadcast.ALREADY_IN_CACHE").get(0);
        assertEquals(file.getPath(), answer.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(answer.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(CacheStatus.READY, service().getStatus(uri));
        assertNull(shadowOf(app).peekNextStartedService());
        // With the file gone, the same URI downloads again to the same path.
        file.delete();
        start("DOWNLOAD", "FROM_URI", uri);
        awaitBroadcasts(CACHE + "broadcast.DOWNLOADED", 1);
        assertArrayEquals("/a.mp3".getBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesTheFileOrResetsTheEntry() throws Exception {

        String uri = base + "/a.mp3";
        File file = cachedFile(service(), uri);
        start("DELETE", "FROM_URI", uri);
        awaitBroadcasts(CACHE + "broadcast.DELETED", 1);
        assertFalse(file.exists() || service().isCached(uri));
        assertEquals(CacheStatus.READY, service().getStatus(uri));
        // An entry whose file is already gone is reset at once
        String gone = base + "/b.mp3";
        // The entry still says downloaded, but its file was removed outside the service.
        cachedFile(service(), gone).delete();
        assertTrue(service().deleteCachedFile(gone));
        assertFalse(service().isCached(gone));
        // An empty URI and an unknown one both give false, and no entry is added.
        assertFalse(service().deleteCachedFile("") || service().deleteCachedFile(base + "/unknown.mp3"));
        assertFalse(service().contains(base + "/unknown.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {

        String uri = base + "/slow.mp3";
        // /slow keeps the response open, leaving time to cancel in the middle of copying.
        start("DOWNLOAD", "FROM_URI", uri);
        await(() -> service().getStatus(uri) == CacheStatus.DOWNLOADING);
        service().cancelDownload(uri);
        await(() -> service().getStatus(uri) == CacheStatus.CANCELLED);
        // The partly written file is deleted on cancel.
        assertFalse(new File(service().getFilePath(uri)).exists());
    }

    @Test
    public void downloadFetchesTwoNewFiles() throws Exception {

        String first = base + "/a.mp3", second = base + "/b.mp3";
        start("DOWNLOAD", "FROM_URI", first);
        // Started without runStartedServices; await picks it up.
        app.startService(new Intent(app, AudioCacheService.class).setAction(CACHE + "action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", second).putExtra(EXTRA + "AUTOPLAY", true));
        awaitBroadcasts(CACHE + "broadcast.DOWNLOADED", 2);
        // Each download reports QUEUED, DOWNLOADING and DOWNLOADED in that order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(first));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(second));
        for (Intent downloaded : broadcasts(CACHE + "broadcast.DOWNLOADED")) {
            String uri = downloaded.getStringExtra(EXTRA + "FROM_URI");
            String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
            assertEquals(service().getFilePath(uri), path);
            assertEquals(uri.equals(second), downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The file's bytes equal its URI path, which the server sends as the body.
            assertArrayEquals(uri.substring(base.length()).getBytes(), Files.readAllBytes(new File(path).toPath()));
            assertTrue(service().isCached(uri));
        }
        assertEquals(2, broadcasts(CACHE + "broadcast.DOWNLOADING").size());
    }

    @Test
    public void downloadOfHtmlOrAMissingFileEndsInError() throws Exception {

        String page = base + "/page.html", missing = base + "/missing.mp3";
        start("DOWNLOAD", "FROM_URI", page);
        start("DOWNLOAD", "FROM_URI", missing);
        awaitBroadcasts(CACHE + "broadcast.ERROR", 2);
        Map<String, String> messages = new HashMap<String, String>();
        for (Intent error : broadcasts(CACHE + "broadcast.ERROR"))
            messages.put(error.getStringExtra(EXTRA + "FILE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The whole Content-Type, parameters included, appears in the message, though only the
        // part before ';' is compared.
        assertEquals(page + ": unacceptable type text/html; charset=utf-8", messages.get(page));
        assertTrue(messages.get(missing).startsWith(missing + ": HTTP 404"));
        for (String uri : List.of(page, missing)) {
            assertEquals(CacheStatus.ERROR, service().getStatus(uri));
            assertFalse(new File(service().getFilePath(uri)).exists());
        }
        // A file that exists is not overwritten unless OVERWRITE says so
        File existing = cachedFile(service(), base + "/a.mp3");
        // FileDownloader is started directly, with an Accept header the server accepts and without
        // OVERWRITE.
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/a.mp3")
                .putExtra(EXTRA + "TO_PATH", existing.getPath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*"));
        // This ERROR is the third, after those for the page and the missing file.
        awaitBroadcasts("com.briravia.chabasouad.FileDownloader.broadcast.ERROR", 3);
        assertTrue(existing.exists());
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {

        String uri = base + "/a.mp3";
        File file = cachedFile(service(), uri);
        service().setStatus(uri, CacheStatus.READY);
        // Without a FILENAME extra the save uses com.briravia.chabasouad_cache.dat, as the SAVED
        // broadcast shows.
        start("SAVE_CACHE");
        awaitBroadcasts(CACHE + "broadcast.SAVED", 1);
        assertEquals("com.briravia.chabasouad_cache.dat", broadcasts(CACHE + "broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // The next start builds a new service instance.
        destroyService();
        start("LOAD_CACHE");
        awaitBroadcasts(CACHE + "broadcast.LOADED", 1);
        assertTrue(service().isCached(uri));
        assertEquals(file.getPath(), service().getFilePath(uri));
        assertEquals(CacheStatus.READY, service().getStatus(uri));
        service().setStatus(uri, CacheStatus.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        // READY was broadcast before the save; QUEUED comes from the loaded map, which shows the
        // loaded cache has a listener again.
        assertEquals(List.of("READY", "QUEUED"), statusChanges(uri));
    }

    @Test
    public void loadOfAnotherFileSavesTheCurrentFileFirst() throws Exception {

        start("LOAD_CACHE", "FILENAME", "one");
        awaitBroadcasts(CACHE + "broadcast.LOADED", 1);
        service().setStatus(base + "/a.mp3", CacheStatus.READY);
        // Loading a second name first saves the current cache under its own name, one.
        start("LOAD_CACHE", "FILENAME", "two");
        awaitBroadcasts(CACHE + "broadcast.LOADED", 2);
        assertEquals("one", broadcasts(CACHE + "broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("two", broadcasts(CACHE + "broadcast.LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
        // The cache now holds file two's entries, and two never had a.mp3.
        assertFalse(service().contains(base + "/a.mp3"));
        // Loading one again brings back the entry it was saved with.
        service().queueLoad("one");
        awaitBroadcasts(CACHE + "broadcast.LOADED", 3);
        assertTrue(service().contains(base + "/a.mp3"));
    }

    @Test
    public void destroyWritesTheLoadedFileBack() throws Exception {

        start("LOAD_CACHE", "FILENAME", "one");
        awaitBroadcasts(CACHE + "broadcast.LOADED", 1);
        service().setStatus(base + "/a.mp3", CacheStatus.READY);
        // Destroying the service writes the loaded file back through AudioCacheSaver.
        destroyService();
        awaitBroadcasts("com.briravia.chabasouad.AudioCacheSaver.broadcast.SAVED", 1);
        start("LOAD_CACHE", "FILENAME", "one");
        awaitBroadcasts(CACHE + "broadcast.LOADED", 2);
        assertEquals(CacheStatus.READY, service().getStatus(base + "/a.mp3"));
    }

    @Test
    public void unreadableCacheOrUnwritableNameEndsInError() throws Exception {

        // An entry whose status no CacheStatus names
        Parcel parcel = Parcel.obtain();
        // Count 1, then key, path and a status name; the remaining ints are never read because
        // valueOf throws first.
        parcel.writeInt(1);
        parcel.writeString(base + "/a.mp3");
        parcel.writeString("");
        parcel.writeString("PLAYING");
        Files.write(app.getFileStreamPath("bad").toPath(), parcel.marshall());
        start("LOAD_CACHE", "FILENAME", "bad");
        // openFileOutput rejects names that contain a path separator, so this save fails.
        start("SAVE_CACHE", "FILENAME", "no/such/folder");
        awaitBroadcasts(CACHE + "broadcast.ERROR", 2);
        // The loading and saving flags are false again after both errors.
        assertFalse(service().loading || service().saving);
        assertTrue(broadcasts(CACHE + "broadcast.LOADED").isEmpty() && broadcasts(CACHE + "broadcast.SAVED").isEmpty());
    }
}
