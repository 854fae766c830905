/*
 * Drives the Audio524036 activity end to end under Robolectric against a real AudioCacheService.
 * launch creates the service by hand and registers its binder, so the activity's bind reaches that
 * same instance. It then runs whatever the cache started through Hosts.runStartedServices, since
 * nothing else would run it. The current playlist and the registered cache maps are static and
 * outlive a test, so @Before resets both before each test. chooseTrack reuses the cache field that
 * launch sets, so every test calls launch before it. Track info arrives asynchronously, so tests
 * poll trackInfoReady with Hosts.waitFor before asserting.
 */
package com.cyrolio.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The app from its launcher, with the track server stand-in (stubs/track_server.py) serving. */
@RunWith(RobolectricTestRunner.class)
public class Audio524036Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;

    @Before
    public void clearProcessState() {
        // Without this, a playlist left by an earlier test would stand in for the one the launch
        // should build or load.
        Audio524036_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(Audio524036.CACHE_FILENAME, null);
    }

    /** Launches the activity and runs what it starts, as the host would. */
    private Audio524036 launch() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // This must come before the activity's setup, because setup is where the activity binds;
        // otherwise the bind would reach no service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audio524036 activity = Robolectric.buildActivity(Audio524036.class).setup().get();
        // Work the cache started while the activity was being created runs only here, so the saved
        // playlist and the cache filename are in place when launch returns.
        Hosts.runStartedServices(cache);
        return activity;
    }

    /** Taps a track, which shows the progress dialog, and runs what the cache starts for it. */
    private void chooseTrack(Audio524036 activity, int position) {
        ListView list = activity.findViewById(R.id.track_list);
        list.performItemClick(null, position, position);
        // The progress dialog is checked before the started work runs, because that work can
        // dismiss it, as the failed-download test shows.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        Hosts.runStartedServices(cache);
    }

    @Test
    public void firstLaunchBuildsAndSavesThePlaylistAndLaterLaunchesLoadIt() {
        Audio524036 activity = launch();
        ListView list = activity.findViewById(R.id.track_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Sunrise", list.getAdapter().getItem(0));
        assertTrue(app.getFileStreamPath(Audio524036.PLAYLIST_FILENAME).exists());
        assertEquals(Audio524036.CACHE_FILENAME, cache.currentFilename);

        // Clearing only the in-memory playlist, while keeping the saved file, makes the second
        // launch read the playlist back from that file.
        Audio524036_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildActivity(Audio524036.class).setup();
        Hosts.runStartedServices(cache);
        // an expand would have ended in SAVED
        assertEquals(PlaylistStatus.FRESH, Audio524036_PlaylistManager.readStatus(app));
        assertEquals("Evening", Audio524036_PlaylistManager.getCurrentPlaylist().tracks.get(2).title);
    }

    @Test
    public void chosenTrackShowsItsInfoAndPlaysAndIsThenServedFromTheCache() {
        Audio524036 activity = launch();
        chooseTrack(activity, 0);
        Hosts.waitFor("track info", () -> activity.trackInfoReady);
        assertEquals("Dawn Chorus", activity.infoArtist);
        assertEquals("First Light", activity.infoAlbum);
        assertEquals("Recorded at six", activity.infoNotes);
        assertTrue(((TextView) activity.findViewById(R.id.track_info)).getText().toString().startsWith("Sunrise\nArtist: Dawn Chorus"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Sunrise", shadowOf(notifications).getNotification(R.id.audio_player_notification).extras.getString("android.title"));

        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player == shadowOf(activity).getDialogById(2) && player.isShowing());
        assertTrue(((TextView) player.findViewById(R.id.player_info)).getText().toString().contains("Album: First Light"));
        // ShadowMediaPlayer only prepares a data source that has media info registered: here a
        // 1500 ms track with no preparation delay, at the path where the cache stored the track.
        String path = cache.getItemPath(activity.getTrackUrl(Audio524036_PlaylistManager.getCurrentPlaylist().tracks.get(0)));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
        player.findViewById(R.id.play).performClick();
        // mediaPlayer is a private field, so it is read by reflection; stop must both release it
        // (state END) and clear the field.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertTrue(mediaPlayer.isPlaying());
        player.findViewById(R.id.stop).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertNull(ReflectionHelpers.getField(activity, "mediaPlayer"));

        chooseTrack(activity, 0);
        // No service is started the second time, which shows the track was answered from the cache
        // and not fetched again.
        assertNull(shadowOf(app).getNextStartedService());
        Hosts.waitFor("track info from the cache", () -> activity.trackInfoReady);
        assertEquals("Dawn Chorus", activity.infoArtist);
    }

    @Test
    public void trackWithoutInfoShowsBlankInfo() {
        Audio524036 activity = launch();
        chooseTrack(activity, 0);
        Hosts.waitFor("first track", () -> activity.trackInfoReady);
        chooseTrack(activity, 1);
        Hosts.waitFor("blank info", () -> activity.trackInfoReady);
        // Track 1 carries no ID3 tag, so artist and notes come out empty, while the title and
        // description still show.
        assertEquals("Rain", activity.infoTitle);
        assertEquals("", activity.infoArtist);
        assertEquals("", activity.infoNotes);
        assertEquals("Field Recordings", activity.infoDescription);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedDownloadClosesTheProgressDialogWithAToast() {
        Audio524036 activity = launch();
        // The one track this playlist holds has no file to download, so the fetch fails.
        Playlist playlist = new Playlist("missing", "Missing");
        playlist.tracks.add(new AudioItem("missing.mp3", "Missing", "Nobody", "audio/mpeg"));
        Audio524036_PlaylistManager.setCurrentPlaylist(playlist);
        chooseTrack(activity, 0);
        Hosts.waitFor("the error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After the failure the progress dialog is removed, not just hidden.
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.trackInfoReady);
    }

    @Test
    public void requestErrorsKeepTheirMessageForTypesMinusOneAndMinusThree() {
        // The activity is only built and never set up; the listener just needs it to store error
        // messages.
        Audio524036 activity = Robolectric.buildActivity(Audio524036.class).get();
        AudioResultListener listener = new AudioResultListener(activity, new AudioItem("a.mp3", "A", "", "audio/mpeg"));
        // A missing file gives error type -3, whose message names the path.
        assertFalse(new TrackResultRequest(new File(app.getFilesDir(), "none.mp3").getPath()).send(listener));
        assertTrue(activity.trackInfoError.contains("none.mp3"));
        // The files directory exists but cannot be opened as a file, so reading it throws and
        // gives type -1 with the exception's message, which replaces the earlier one.
        assertFalse(new TrackResultRequest(app.getFilesDir().getPath()).send(listener));
        String unreadable = activity.trackInfoError;
        assertFalse(unreadable.contains("none.mp3"));
        // Any other error type leaves the stored message unchanged.
        listener.onError("other", -2);
        assertEquals(unreadable, activity.trackInfoError);
    }
}
