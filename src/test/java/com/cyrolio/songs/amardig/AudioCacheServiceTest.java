/*
 * Runs AudioCacheService the way the host would, against a local HttpServer. The server counts
 * requests, records the Accept header and answers every path with the same bytes, typed text/html
 * for .html paths and audio/mpeg otherwise. Action, extra and broadcast names are built from
 * shared string prefixes. start delivers an intent through startCommand and then runs the helper
 * services it started. Hosts.listen collects broadcasts in order, and last picks the latest one of
 * a given action. The tests cover downloads, cache hits, deletes, saving and loading cache files,
 * downloads that finish after the current cache file has changed, merging, the binder, the offline
 * case and refused HTML.
 */
package com.cyrolio.songs.amardig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cyrolio.songs.amardig.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio cache as the host runs it: start intents, the bound service, the helpers it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * P is the package prefix, and E, A and B are the extra, action and broadcast prefixes; for
     * example A + "DOWNLOAD" gives com.cyrolio.songs.amardig.AudioCache.action.DOWNLOAD.
     */
    private static final String P = "com.cyrolio.songs.amardig.", E = P + "extra.", A = P + "AudioCache.action.", B = P + "AudioCache.broadcast.";
    private static final byte[] SONG = "ID3 a few bytes of sound".getBytes();
    /**
     * KEY is never downloaded in these tests; it only serves as a cache key whose state is set
     * directly.
     */
    private static final String KEY = "http://127.0.0.1:9/none.mp3";

    /**
     * The server's handler runs on its own thread, so the count is atomic and accept is volatile,
     * which lets the test thread see what the handler wrote.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A fixed content length makes the client read exactly the SONG bytes, which the
            // progress check then compares against.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    private void start(Intent intent) {
        // This only queues the intent; the downloads and loaders it starts run in the next step.
        controller.withIntent(intent).startCommand(0, 1);
        Hosts.runStartedServices(service);
    }

    private String download(String name) {
        start(new Intent(A + "DOWNLOAD").putExtra(E + "FROM_URI", base + name));
        return base + name;
    }

    /**
     * The whole list is scanned, so the latest broadcast of the action wins, and null comes back
     * when there is none.
     */
    private static Intent last(List<Intent> got, String action) {
        Intent found = null;
        for (Intent intent : got) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws IOException {
        List<Intent> got = Hosts.listen(B + "STATUS_CHANGE", B + "DOWNLOADING", B + "DOWNLOADED", P + "FileDownloader.broadcast.PROGRESS");
        String key = download("song.mp3");
        List<String> states = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().equals(B + "STATUS_CHANGE") && key.equals(intent.getStringExtra(E + "FILE"))) {
                states.add(intent.getStringExtra(E + "STATUS"));
            }
        }
        // Only status changes for this key are kept, and they must arrive in exactly this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        String path = last(got, B + "DOWNLOADED").getStringExtra(E + "TO_PATH");
        assertEquals(path, last(got, B + "DOWNLOADING").getStringExtra(E + "TO_PATH"));
        // The cached file sits directly in the cache map's directory and holds exactly the served
        // bytes.
        assertEquals(service.cacheMap.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        // The last progress broadcast reports the full length, which here is the size of SONG.
        assertEquals(SONG.length, last(got, P + "FileDownloader.broadcast.PROGRESS").getLongExtra(E + "PROGRESS_BYTES", 0));
        assertTrue(service.isItemCached(key));
    }

    @Test
    public void aCachedKeyIsAnsweredFromTheCache() {
        String key = download("again.mp3");
        List<Intent> got = Hosts.listen(B + "ALREADY_IN_CACHE");
        // Asking again for a cached key still succeeds, but the server count stays at 1, and the
        // service leaves the foreground without downloading.
        assertTrue(service.download(key));
        Hosts.runStartedServices(service);
        assertEquals(service.getItemPath(key), last(got, B + "ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        assertEquals(1, hits.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String key = download("gone.mp3");
        String path = service.getItemPath(key);
        List<Intent> got = Hosts.listen(B + "DELETED");
        start(new Intent(A + "DELETE").putExtra(E + "FROM_URI", key));
        // DELETED is sent asynchronously, so it is polled for rather than expected straight after
        // start.
        Hosts.waitFor("DELETED", () -> !got.isEmpty());
        assertEquals(path, got.get(0).getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(key));
    }

    @Test
    public void saveCacheWritesTheFileOnlyIfChangedSkipsAnUnchangedMap() {
        List<Intent> saved = Hosts.listen(B + "SAVED");
        // Switching to a fresh file leaves the map unchanged, so a save limited to changes writes
        // nothing and sends no SAVED.
        service.switchCacheFile("c4", false);
        Intent save = new Intent(A + "SAVE_CACHE").putExtra(E + "ONLY_IF_CHANGED", true);
        start(save);
        assertTrue(saved.isEmpty());
        assertFalse(app.getFileStreamPath("c4").exists());
        // A single status change marks the map as changed, so the same save intent then writes c4.
        service.setItemStatus(KEY, CacheItemState.READY);
        start(save);
        assertEquals("c4", saved.get(0).getStringExtra(E + "FILENAME"));
        assertTrue(app.getFileStreamPath("c4").exists());
    }

    @Test
    public void switchCacheFileLoadsTheSavedMapAndAMissingFileGivesError() {
        List<Intent> got = Hosts.listen(B + "LOADED", B + "ERROR");
        service.setItemAvailable(KEY, true);
        service.saveCache("c5");
        Hosts.runStartedServices(service);
        // Dropping the registration makes the next switch load c5 from disk; until the loader runs
        // the item is not cached, which the next line checks.
        AudioCacheService.registerCacheMap("c5", null);
        service.switchCacheFile("c5", false);
        assertFalse(service.isItemCached(KEY));
        Hosts.runStartedServices(service);
        assertEquals("c5", last(got, B + "LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(service.isItemCached(KEY));
        // Loading a file that does not exist ends with ERROR as the last broadcast.
        start(new Intent(A + "LOAD_CACHE").putExtra(E + "FILENAME", "c5-missing"));
        assertEquals(B + "ERROR", got.get(got.size() - 1).getAction());
    }

    /** Starts an autoplay download of name while cache file from is current, then switches to file to. */
    private String downloadAcrossASwitch(String name, String from, String to) {
        // The autoplay intent is a broadcast, so it shows up among the app's broadcast intents
        // when the download ends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.switchCacheFile(from, false);
        controller.withIntent(new Intent(A + "DOWNLOAD").putExtra(E + "FROM_URI", base + name)
                .putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        // The download is started but not yet run, so the switch happens before it finishes.
        service.switchCacheFile(to, false);
        return base + name;
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsWrittenIntoItsOwnFile() {
        List<Intent> got = Hosts.listen(B + "DOWNLOADED");
        // The late download is still announced and played, but the new map c6b does not track it;
        // reloading c6a shows the item was written into its own file.
        String key = downloadAcrossASwitch("late.mp3", "c6a", "c6b");
        Hosts.runStartedServices(service);
        assertEquals(key, last(got, B + "DOWNLOADED").getStringExtra(E + "FROM_URI"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(service.isItemTracked(key));
        AudioCacheService.registerCacheMap("c6a", null);
        service.switchCacheFile("c6a", false);
        Hosts.runStartedServices(service);
        assertTrue(service.isItemCached(key));
    }

    @Test
    public void aLateDownloadThatTheLiveMapTracksIsAnnouncedAndPlayedOnce() {
        List<Intent> got = Hosts.listen(B + "DOWNLOADED");
        String key = downloadAcrossASwitch("both.mp3", "c6c", "c6d");
        // Here the live map c6d does track the key, yet DOWNLOADED and the play broadcast each
        // arrive once, not once per map.
        service.setItemStatus(key, CacheItemState.QUEUED);
        Hosts.runStartedServices(service);
        assertEquals(1, got.size());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertTrue(service.isItemCached(key));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() {
        service.setItemAvailable(KEY, true);
        service.saveCache("c7old");
        service.switchCacheFile("c7", false);
        Hosts.runStartedServices(service);
        AudioCacheService.registerCacheMap("c7old", null);
        // c7 now holds base, while KEY lives only in c7old, so the merge must bring KEY across
        // without losing base.
        service.setItemAvailable(base, true);
        assertFalse(service.isItemCached(KEY));
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(E + "FILENAME", "c7old").putExtra(E + "MERGE_AND_DELETE", true));
        Hosts.runStartedServices(service);
        // The loader removes c7old asynchronously, so its disappearance is polled for.
        Hosts.waitFor("c7old deleted", () -> !app.getFileStreamPath("c7old").exists());
        assertTrue(service.isItemCached(KEY) && service.isItemCached(base));
        // The merge fills the map registered for c7 in place, and c7old is then marked as not
        // found.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("c7"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "c7old"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theBoundServiceAnswersAndUpdatesItems() {
        // onBind hands back a ServiceBinder whose getService returns the service itself, so calls
        // on bound reach the same instance.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        List<Intent> got = Hosts.listen(B + "STATUS_CHANGE");
        assertFalse(bound.isItemTracked(KEY));
        bound.setItemStatus(KEY, CacheItemState.DOWNLOADING);
        bound.setItemProgress(KEY, 40);
        bound.setItemAvailable(KEY, true);
        // Status-change broadcasts are posted to the main looper and only arrive once it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItemState.DOWNLOADING, bound.getItem(KEY).status);
        assertEquals(40, bound.getItem(KEY).progress);
        assertTrue(bound.isItemTracked(KEY) && bound.isItemCached(KEY));
        assertEquals(KEY, got.get(0).getStringExtra(E + "FILE"));
        assertEquals("DOWNLOADING", got.get(0).getStringExtra(E + "STATUS"));
    }

    @Test
    public void withoutAConnectionNothingIsQueued() {
        // With no active network info the service sees no connection, so download returns false,
        // never contacts the server and tracks nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "offline.mp3"));
        Hosts.runStartedServices(service);
        assertEquals(0, hits.get());
        assertFalse(service.isItemTracked(base + "offline.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTextHtmlAnswerIsRefused() {
        List<Intent> got = Hosts.listen(P + "FileDownloader.broadcast.ERROR", B + "ERROR");
        String key = download("page.html");
        // The downloader's own error comes first and names the refused text/html type; the cache
        // then reports the same reason for the key and marks the item ERROR.
        assertTrue(got.get(0).getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(key, last(got, B + "ERROR").getStringExtra(E + "FILE"));
        assertTrue(last(got, B + "ERROR").getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItemState.ERROR, service.getItem(key).status);
        // No file is left at the item's path after the refusal.
        assertFalse(new File(service.getItemPath(key)).exists());
    }
}
