/*
 * Tests the playlist manager service as the app uses it. Each test writes or deletes the saved
 * JSON file, launches the activity or starts LOAD, SAVE or CANCEL intents, and lets the Host
 * settle. It then checks the local broadcasts, recorded in order in results, together with the
 * manager's status and what the activity and AudioService show. The receiver is registered in
 * setUp after the new Host has cleared the LocalBroadcastManager singleton, so it is registered on
 * the instance the app will use in this test. Shared preferences are edited directly to put the
 * manager into EXPANDED or EXPANDING without running those steps.
 */
package com.velvevan.songs.lasthits;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The saved playlist: Audio573403_PlaylistManager's paths, from the app. */
@RunWith(RobolectricTestRunner.class)
public class SavedPlaylistTest {
    /**
     * Ends with a dot so that action and broadcast names can be appended; stripping the dot gives
     * the shared preferences name.
     */
    private static final String PREFIX = "com.velvevan.songs.lasthits.Audio573403.PlaylistManager.";
    private static final String FILENAME = "Audio573403_playlist.json";
    private static final String KEY = "Audio573403/playlist_1013445_833090_573403";
    private Host host;
    /**
     * Each broadcast becomes its name after the prefix, plus its status when present, for example
     * "PLAYLIST_NOT_LOADED STALE".
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter has to list every category an intent carries, so the default category is added
        // in case the broadcasts include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra's key has no "Audio573403." part, unlike the action names.
                String status = intent.getStringExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.STATUS");
                results.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** A saved playlist of one track, written at the given time. */
    private void save(long timestamp, String title) throws Exception {
        // One ASSET track whose title is the given one, with id and name both set to KEY.
        String json = "{\"timestamp\":" + timestamp + ",\"id\":\"" + KEY + "\",\"name\":\"" + KEY + "\",\"items\":[{\"title\":\""
                + title + "\",\"url\":\"morning_tone.wav\",\"source\":\"ASSET\"}]}";
        try (FileOutputStream out = host.app.openFileOutput(FILENAME, 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void load(long maxAge) {
        // Explicit, so Host.settleUntil delivers it to the one manager instance it keeps for that
        // class.
        Intent intent = new Intent(PREFIX + "action.LOAD", null, host.app, Audio573403_PlaylistManager.class);
        intent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.FILENAME", FILENAME);
        // Given in milliseconds; the tests use 86400000 for a day, 1800000 for half an hour and 0
        // for no limit.
        intent.putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        host.settle();
    }

    private PlaylistStatus status() {
        return Audio573403_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndKeepsWhatPlays() throws Exception {
        Audio573403 activity = host.<Audio573403>launch(null).get();
        // Selecting track 1 and pressing the repeat indicator give the refresh a current track and
        // a repeat mode that it has to keep.
        activity.onTrackSelected(1);
        activity.findViewById(R.id.indicator_repeat).performClick();
        host.settle();
        Playlist before = AppStartTest.shownPlaylist(activity);
        MenuItem refresh = AppStartTest.menu(activity).findItem(R.id.refresh);

        // The action view is checked before settling, since the spinner is only expected while the
        // expansion runs.
        assertTrue(AppStartTest.menu(activity).performIdentifierAction(R.id.refresh, 0));
        assertNotNull(refresh.getActionView());
        host.settle();

        assertNull(refresh.getActionView());
        Playlist after = AppStartTest.shownPlaylist(activity);
        // A new playlist object, yet with the repeat mode, current index and playing track carried
        // over from the old one and handed to AudioService.
        assertTrue(after != before);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, after.repeatMode);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.getPlaylist() == after);
        assertEquals("Evening Tone", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, after.getCurrentIndex());
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylist() throws Exception {
        // One minute old, well within the launch's age limit, so the file is loaded and then saved
        // again.
        save(System.currentTimeMillis() - 60000, "Saved Tone");
        Audio573403 activity = host.<Audio573403>launch(null).get();

        assertEquals("Saved Tone", AppStartTest.shownPlaylist(activity).getItem(0).title);
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", results.toString());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aStaleMissingOrUnreadableFileIsExpandedAgain() throws Exception {
        // 25 hours old (90,000,000 ms), which the launch rejects as STALE before expanding the
        // playlist again.
        save(System.currentTimeMillis() - 25 * 3600000L, "Saved Tone");
        Audio573403 activity = host.<Audio573403>launch(null).get();
        assertEquals("Morning Tone", AppStartTest.shownPlaylist(activity).getItem(0).title);
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", results.toString());

        // Without the file the status is NOT_FOUND; with content that is not JSON, it is
        // ERROR_LOADING. Either way the playlist is expanded and saved again.
        host.app.deleteFile(FILENAME);
        results.clear();
        load(86400000);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", results.toString());

        try (FileOutputStream out = host.app.openFileOutput(FILENAME, 0)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        results.clear();
        load(86400000);
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", results.toString());
    }

    @Test
    public void maxAgeRejectsOldAndFutureFilesAndZeroAcceptsAll() throws Exception {
        // Worked through: a file an hour in the future is STALE even under a one-day limit, and an
        // hour-old file is STALE under a 30-minute limit. The same hour-old file loads with 0.
        save(System.currentTimeMillis() + 3600000, "Future Tone");
        load(86400000);
        save(System.currentTimeMillis() - 3600000, "Old Tone");
        load(1800000);
        load(0);

        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED]", results.toString());
        // The playlist loaded by the last LOAD is read back from the manager's static state.
        assertEquals("Old Tone", Audio573403_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void onRestartPicksUpWhatTheManagerFinished() throws Exception {
        ActivityController<Audio573403> controller = host.launch(null);
        // Stopping the activity makes the manager save, which leaves the status at SAVED.
        controller.pause().stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());

        // Replaced while the activity is stopped; with SAVED status the restart is expected to
        // load it from the file.
        save(System.currentTimeMillis(), "Saved Tone");
        controller.restart().start().resume();
        host.settle();
        assertEquals("Saved Tone", AppStartTest.shownPlaylist(controller.get()).getItem(0).title);

        controller.pause().stop();
        host.settle();
        // The preferences name is PREFIX without its final dot; forcing EXPANDED makes the restart
        // show the expanded playlist's first track instead of the file.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        controller.restart().start().resume();
        host.settle();
        assertEquals("Morning Tone", AppStartTest.shownPlaylist(controller.get()).getItem(0).title);
    }

    @Test
    public void stopSavesUnlessTheManagerIsBusy() throws Exception {
        ActivityController<Audio573403> controller = host.launch(null);
        // Deleted first, so the file exists afterwards only if stopping saved it.
        host.app.deleteFile(FILENAME);
        controller.pause().stop();
        host.settle();
        assertTrue(host.app.getFileStreamPath(FILENAME).exists());

        controller.restart().start().resume();
        host.settle();
        host.app.deleteFile(FILENAME);
        // With the status forced to EXPANDING, stopping must not write the file.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        controller.pause().stop();
        host.settle();
        assertFalse(host.app.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The expansion at launch fetches /radio.pls from this fixed port. The handler sends
        // CANCEL to the manager while the expansion waits for its response.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8573), 0);
        server.createContext("/radio.pls", exchange -> {
            Intent cancel = new Intent(PREFIX + "action.CANCEL", null, host.app, Audio573403_PlaylistManager.class);
            // Called directly on the server's thread, so this start is not queued through
            // startService and gets no start id from the Host.
            host.service(Audio573403_PlaylistManager.class).onStartCommand(cancel, 0, 1000);
            byte[] body = "[playlist]\nFile1=http://localhost:8573/live\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            host.launch(null);
        } finally {
            server.stop(0);
        }
        // NOT_FOUND because no file was saved, then the cancellation instead of PLAYLIST_EXPANDED.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR CANCELLED_EXPANDING]", results.toString());
    }

    @Test
    public void aCancelDuringALoadReportsCancelledLoading() throws Exception {
        save(System.currentTimeMillis(), "Saved Tone");
        // Built outside the Host, which neither tracks nor destroys it; CANCEL reaches it before
        // the load runs synchronously on this thread.
        Audio573403_PlaylistManager manager = Robolectric.buildService(Audio573403_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra("com.velvevan.songs.lasthits.PlaylistManager.extra.FILENAME", FILENAME));
        // Lets anything the manager posted run before the broadcasts are checked.
        host.settle();

        assertEquals("[ERROR CANCELLED_LOADING]", results.toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void savingWithoutAFilenameIsAnError() {
        Audio573403_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist(1, Playlist.RepeatMode.OFF));
        // The SAVE intent carries no FILENAME extra, which the manager reports as ERROR_SAVING.
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio573403_PlaylistManager.class));
        host.settle();

        assertEquals("[ERROR ERROR_SAVING]", results.toString());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void aPendingStartPlaysOnceItsPlaylistIsLoaded() throws Exception {
        host.launch(null);
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(PlaylistTest.playlist(1, Playlist.RepeatMode.OFF));
        // Track index 1 of the playlist KEY, which the service does not hold yet, so it is
        // expected to run the load intent and play once the manager has loaded the file.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.velvevan.songs.lasthits.extra.TRACK_INDEX", 1)
                .putExtra("com.velvevan.songs.lasthits.extra.PLAYLIST_ID", KEY)
                .putExtra("com.velvevan.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio573403_PlaylistManager.createLoadIntent(host.app, FILENAME), 0));
        host.app.startService(play);
        host.settle();

        assertEquals(KEY, service.getPlaylist().id);
        assertEquals("Evening Tone", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        Playlist other = PlaylistTest.playlist(3, Playlist.RepeatMode.OFF);
        // The cast picks the Parcelable overload of putExtra, so the load intent is overwritten
        // with null. The same Intent is reused, so TRACK_INDEX stays 1.
        host.app.startService(play.putExtra("com.velvevan.songs.lasthits.extra.PLAYLIST_ID", other.id)
                .putExtra("com.velvevan.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", (PendingIntent) null));
        host.settle();
        // With no load intent, the start waits until this expansion is reported; track 1 of a
        // PlaylistTest playlist has the title "track1.wav".
        AudioService.onPlaylistExpanded(other);
        host.settle();
        assertTrue(service.getPlaylist() == other);
        assertEquals("track1.wav", service.getTrackTitle());

        // Without a saved file the activity expands the playlist, and the start plays from the expanded one.
        host.app.deleteFile(FILENAME);
        // Request code 2 keeps this PendingIntent apart from the first one, which was created with
        // request code 1.
        host.app.startService(play.putExtra("com.velvevan.songs.lasthits.extra.PLAYLIST_ID", KEY)
                .putExtra("com.velvevan.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2,
                        Audio573403_PlaylistManager.createLoadIntent(host.app, FILENAME), 0)));
        host.settle();
        assertEquals("Evening Tone", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
