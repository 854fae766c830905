/*
 * Tests the playlist manager service by sending it load, expand, save and cancel intents and then
 * checking the stored status, the local broadcasts it sends and the shared current playlist. Most
 * tests start the service through the app and let Hosts run each started intent to its end. The
 * Gated subclass makes a job stop at the point where it opens its file or reads the track files
 * array, so that a test can check the status or cancel while that job is still running. heard()
 * turns the recorded broadcasts into one string and empties the list, so each assertion sees only
 * the newest broadcasts.
 */
package com.cyrolio.songs.amardig;

import static com.cyrolio.songs.amardig.Audio524036_PlaylistManager.*;
import static com.cyrolio.songs.amardig.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.io.*;
import java.util.List;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the service's actions and broadcasts; heard() cuts off this prefix plus the ten
     * characters of "broadcast.", which leaves names such as PLAYLIST_LOADED.
     */
    private static final String P = "com.cyrolio.songs.amardig.Audio524036.PlaylistManager.";
    private static final String X = "com.cyrolio.songs.amardig.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each setUp registers a new listener and sets this field to its list.
     */
    private List<Intent> heard;

    /** The service, its jobs held where they open their file or read the track files array. */
    public static class Gated extends Audio524036_PlaylistManager {
        /**
         * Both semaphores start at zero: the job thread releases reached when it gets to a gate,
         * and the test releases go to let it carry on.
         */
        final Semaphore reached = new Semaphore(0), go = new Semaphore(0);

        /**
         * Each call takes one reached permit, so each call waits for one more gate to be reached.
         */
        void await() throws Exception {
            assertTrue("job reached its gate", reached.tryAcquire(10, TimeUnit.SECONDS));
        }

        private void gate() {
            reached.release();
            // Uninterruptible, so the job stays blocked until the test releases go.
            go.acquireUninterruptibly();
        }

        /**
         * The gate for a load job, which opens the playlist file through this method.
         */
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            gate();
            return super.openFileInput(name);
        }

        @Override
        public Resources getResources() {
            final Resources res = super.getResources();
            // Wraps the real Resources so that only the track_files lookup stops at the gate;
            // every other id is passed straight through.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if(id == R.array.track_files) {
                        gate();
                    }
                    return res.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void setUp() {
        // The current playlist and AudioService.playlist are static, so they are reset here to
        // keep one test's result out of the next.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        String b = P + "broadcast.";
        heard = Hosts.listen(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
    }

    /**
     * Sets every field, and one track with a null description, so that describe() compares all of
     * them.
     */
    private static Playlist sample() {
        Playlist playlist = new Playlist("p1", "Mine");
        playlist.description = "Songs";
        playlist.author = "Ann";
        playlist.created = 1000;
        playlist.modified = 2000;
        playlist.tracks.add(new AudioItem("a.mp3", "A", null, "audio/mpeg"));
        return playlist;
    }

    /**
     * Builds a string from all fields, so assertEquals compares playlists by content rather than
     * by object, e.g. "p1|Mine|Songs|Ann|1000|2000|a.mp3,A,null,audio/mpeg".
     */
    private static String describe(Playlist p) {
        String s = p.id + "|" + p.name + "|" + p.description + "|" + p.author + "|" + p.created + "|" + p.modified;
        for(AudioItem t : p.tracks) {
            s += "|" + t.file + "," + t.title + "," + t.description + "," + t.type;
        }
        return s;
    }

    /** The sample playlist holding the shipped tracks instead of its own. */
    private String expanded() {
        Playlist playlist = sample();
        playlist.tracks.clear();
        Resources r = app.getResources();
        String[] f = r.getStringArray(R.array.track_files), t = r.getStringArray(R.array.track_titles);
        String[] d = r.getStringArray(R.array.track_descriptions), y = r.getStringArray(R.array.track_types);
        // Indexes all four arrays by the position in track_files, so the test expects them to have
        // the same length.
        for(int i = 0; i < f.length; i++) {
            playlist.tracks.add(new AudioItem(f[i], t[i], d[i], y[i]));
        }
        return describe(playlist);
    }

    private void write(Playlist playlist, String filename) throws IOException {
        // Mode 0 writes the file into the app's private files directory, the place where the
        // service's load reads it.
        try(DataOutputStream out = new DataOutputStream(app.openFileOutput(filename, 0))) {
            new Playlist.FileHandler(playlist).write(out);
        }
    }

    private Intent intent(String action, String filename) {
        return new Intent(P + "action." + action, null, app, Audio524036_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.track_files).putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /**
     * Returns only after Hosts has run this intent and any intents it starts, so the assertions
     * that follow see the finished job.
     */
    private void run(Intent intent) {
        app.startService(intent);
        Hosts.runStartedServices();
    }

    /** Action, STATUS, FILENAME and PLAYLIST_ID of each broadcast heard since the last call. */
    private String heard() {
        String s = "";
        for(Intent i : heard) {
            // An extra that is missing prints as "null" and an empty filename leaves two spaces,
            // e.g. "ERROR ERROR_LOADING  null;".
            s += i.getAction().substring(P.length() + 10) + " " + i.getStringExtra(X + "STATUS") + " " + i.getStringExtra(X + "FILENAME") + " " + i.getStringExtra(X + "PLAYLIST_ID") + ";";
        }
        heard.clear();
        return s;
    }

    @Test
    public void loadPublishesTheFilesPlaylist() throws IOException {
        write(sample(), "list");
        run(createLoadIntent(app, "list"));
        assertEquals(FRESH, readStatus(app));
        assertEquals("PLAYLIST_LOADED null list p1;", heard());
        assertEquals(describe(sample()), describe(getCurrentPlaylist()));
        // The load also hands the very same object to the audio service.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromTheShippedArrays() {
        setCurrentPlaylist(sample());
        run(expand(null));
        assertEquals(EXPANDED, readStatus(app));
        assertEquals("PLAYLIST_EXPANDED null null p1;", heard());
        assertEquals(expanded(), describe(getCurrentPlaylist()));
    }

    @Test
    public void saveWritesAFileThatLoadsBackTheSame() throws IOException {
        setCurrentPlaylist(sample());
        // Taken before the save so that the stored timestamp can be checked to fall between this
        // moment and the end of the test.
        long start = System.currentTimeMillis();
        run(intent("SAVE", "saved"));
        assertEquals(SAVED, readStatus(app));
        assertEquals("PLAYLIST_SAVED null saved null;", heard());
        Playlist.FileHandler loader = new Playlist.FileHandler();
        loader.load(app, "saved");
        assertEquals(describe(sample()), describe(new Playlist(loader, app)));
        assertTrue(loader.timestamp >= start && loader.timestamp <= System.currentTimeMillis());
    }

    /** Starts job; at its gate, sends CANCEL or not, then destroys the service as the host does. */
    private void cancelWhileRunning(Intent job, boolean cancelIntent) throws Exception {
        // Built directly instead of through Hosts, so the job waits at its gate until the test
        // lets it go.
        ServiceController<Gated> controller = Robolectric.buildService(Gated.class, job).create().startCommand(0, 1);
        Gated service = controller.get();
        service.await();
        if(cancelIntent) {
            // Start id 2, because the job already running has id 1.
            service.onStartCommand(intent("CANCEL", null), 0, 2);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        // The service is destroyed before the gate opens, so the job carries on only after
        // onDestroy.
        controller.destroy();
        service.go.release();
        // Idles the main looper until the job's final broadcast has been delivered.
        Hosts.waitFor("the job's end", () -> !heard.isEmpty());
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        write(sample(), "list");
        cancelWhileRunning(createLoadIntent(app, "list"), true);
        assertEquals("ERROR CANCELLED_LOADING list null;", heard());
        // the host stopping the service cancels the file handler alone
        cancelWhileRunning(createLoadIntent(app, "list"), false);
        assertEquals("ERROR CANCELLED_LOADING list null;", heard());
        // Neither cancelled load published a playlist.
        assertNull(getCurrentPlaylist());

        Playlist current = new Playlist("p2", "Other");
        setCurrentPlaylist(current);
        cancelWhileRunning(expand(null), true);
        assertEquals("ERROR CANCELLED_EXPANDING null p2;", heard());
        // A cancelled expand leaves the current playlist object in place and does not hand it to
        // the audio service.
        assertSame(current, getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void statusShowsTheRunningJob() throws Exception {
        setCurrentPlaylist(sample());
        Gated service = Robolectric.buildService(Gated.class, expand(null)).create().startCommand(0, 1).get();
        service.await();
        // While the expand is held at its gate, all three status checks report it.
        assertTrue(isExpanding(app) && isLoadingOrExpanding(app) && isSavingOrExpanding(app));
        service.go.release();
        // Queued on the same service after the expand is released, so the next await returns when
        // the load reaches its file open.
        service.onStartCommand(createLoadIntent(app, "list"), 0, 2);
        service.await();
        // By the time the load reaches its gate, the status reports loading and no longer reports
        // expanding.
        assertTrue(!isExpanding(app) && isLoadingOrExpanding(app) && !isSavingOrExpanding(app));
        service.go.release();
        // No file named list is written in this test, so the load ends as NOT_FOUND and all three
        // checks become false.
        Hosts.waitFor("the load", () -> readStatus(app) == NOT_FOUND);
        assertFalse(isExpanding(app) || isLoadingOrExpanding(app) || isSavingOrExpanding(app));
    }

    @Test
    public void loadRejectsAStaleMissingOrUnnamedFile() throws Exception {
        write(sample(), "old");
        // The pause makes the file older than the 1 ms MAX_AGE given below, so the load reports
        // STALE and not NOT_FOUND.
        Thread.sleep(5);
        run(createLoadIntent(app, "old").putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED STALE old null;", heard());
        run(createLoadIntent(app, "none"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND none null;", heard());
        run(createLoadIntent(app, ""));
        assertEquals("ERROR ERROR_LOADING  null;", heard());
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandOrSaveWithoutAPlaylistOrNameFails() {
        // With no current playlist, the expand fails and no playlist id is broadcast.
        run(expand(null));
        assertEquals("ERROR ERROR_EXPANDING null null;", heard());
        run(intent("SAVE", "list"));
        assertEquals("ERROR ERROR_SAVING list null;", heard());
        setCurrentPlaylist(sample());
        run(intent("SAVE", ""));
        assertEquals("ERROR ERROR_SAVING  null;", heard());
        // Neither failed save left a file named list behind.
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void saveAfterExpandingWritesWhatTheNextLaunchLoads() {
        setCurrentPlaylist(sample());
        // Two broadcasts result, expanded and then saved, and the status ends at SAVED.
        run(expand("list").putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertEquals(SAVED, readStatus(app));
        assertEquals("PLAYLIST_EXPANDED null null p1;PLAYLIST_SAVED null list null;", heard());
        // Clears the in-memory playlist, as a fresh launch would, so that the load below can only
        // get the tracks from the saved file.
        setCurrentPlaylist(null);
        run(createLoadIntent(app, "list"));
        assertEquals(expanded(), describe(getCurrentPlaylist()));
    }
}
