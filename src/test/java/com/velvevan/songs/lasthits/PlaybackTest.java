/*
 * Tests of playback through AudioService, driven from the activity that Host launches. Each test
 * gets a fresh Host in setUp, and every UI helper ends with host.settle(), so started services,
 * bound connections and background work finish before the asserts run. Time in a track moves only
 * when the main looper is idled for a given number of milliseconds. Every source lasts 2000 ms
 * under Host's default media info, which is why "0:02" and play(2000) mark a track's end.
 */
package com.velvevan.songs.lasthits;

import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing tracks through AudioService, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String NIGHT_TONE = "http://localhost:8573/music/night_tone.wav";
    private Host host;
    private ActivityController<Audio573403> controller;
    private Audio573403 activity;
    /**
     * Filled in creation order by the listener set in setUp, so a test can read a track's player
     * by the order of its taps.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Built first because its constructor clears static state and installs the media info
        // provider and the AsyncTask executor, which launch relies on.
        host = new Host();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void launch(Intent extras) throws Exception {
        controller = host.launch(extras);
        activity = controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return AppStartTest.text(activity, id);
    }

    /**
     * Calls the activity's selection handler with the row index directly instead of clicking a
     * list item.
     */
    private void tap(int row) {
        activity.onTrackSelected(row);
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Idling the main looper by millis advances its clock, so playback moves forward by that
     * amount; settle then runs whatever the elapsed time set going.
     */
    private void play(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    @Test
    public void tappingATrackPlaysItInTheForeground() throws Exception {
        launch(null);
        ((DetachingRecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();

        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Evening Tone", text(R.id.track_title));
        // The seek bar's maximum is the track duration in milliseconds, 2000, which formats as
        // "0:02"; after play(1000) the current time reads "0:01".
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_total));
        play(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(AppStartTest.shownPlaylist(activity).isEditable(1));

        // The foreground notification's content intent must reopen this activity and flag that it
        // came from the notification.
        Intent open = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio573403.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesThere() throws Exception {
        launch(null);
        tap(0);
        play(1000);
        click(R.id.pause);

        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // Visibility is sampled after 500 ms and compared after another 500 ms; the two samples
        // must differ.
        play(500);
        int visibility = time.getVisibility();
        play(500);
        assertTrue(visibility != time.getVisibility());

        int position = service().getPosition();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        // Resuming must continue from the paused point: at least the 1000 ms already played, and
        // less than 100 ms further on.
        assertTrue(position >= 1000 && service().getPosition() - position < 100);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheToolbarClearsTheStatus() throws Exception {
        launch(null);
        tap(0);
        AppStartTest.menu(activity).performIdentifierAction(R.id.stop, 0);
        host.settle();

        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void nextAndPreviousMoveTheServiceOnlyWhileItPlaysThisPlaylist() throws Exception {
        launch(null);
        tap(0);
        click(R.id.next);
        assertEquals("Evening Tone", service().getTrackTitle());
        click(R.id.prev);
        assertEquals("Morning Tone", service().getTrackTitle());

        // Once the service holds a different playlist, next moves only the shown playlist's index,
        // to 1, and the service keeps its track.
        service().setPlaylist(PlaylistTest.playlist(2, Playlist.RepeatMode.OFF));
        click(R.id.next);
        assertEquals(1, AppStartTest.shownPlaylist(activity).getCurrentIndex());
        assertEquals("Morning Tone", service().getTrackTitle());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch(null);
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

        // fromUser is true, as it is for a drag; 1500 ms shows as "0:01" because seconds are
        // truncated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service().getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() throws Exception {
        launch(null);
        click(R.id.indicator_repeat);
        tap(1);
        play(2000);
        assertEquals("Evening Tone", service().getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        click(R.id.indicator_repeat);
        tap(4);
        play(2000);
        assertEquals("Morning Tone", service().getTrackTitle());

        click(R.id.indicator_repeat);
        tap(4);
        play(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotNull(service().getPlaylist().originalItems);
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() throws Exception {
        // Registered before launch so that opening the Night Tone URL throws; row 2 is Night Tone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(NIGHT_TONE), new IOException("unreachable"));
        launch(null);
        tap(2);

        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play Night Tone", text(R.id.track_title));
        tap(0);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
    }

    @Test
    public void shareSendsTheTrackPlaying() throws Exception {
        launch(null);
        tap(2);
        AppStartTest.menu(activity).performIdentifierAction(R.id.share, 0);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Night Tone " + NIGHT_TONE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void assetsPlayFromThePlaylistFolderAndRemoteTracksFromTheirUrl() throws Exception {
        // Turns a file descriptor data source into comparable text, so the expected asset source
        // and the player's source can be compared.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        launch(null);
        tap(0);
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio573403/playlist_1013445_833090_573403/morning_tone.wav");
        assertEquals(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), players.get(0).getDataSource());

        tap(2);
        assertEquals(DataSource.toDataSource(NIGHT_TONE), players.get(1).getDataSource());
        assertTrue(service().isStreaming());
    }

    @Test
    public void autoPlayTrackStartsThatTrack() throws Exception {
        // Host.launch merges these extras into the launcher intent; track 3 is Live Radio.
        launch(new Intent().putExtra("AutoPlayTrack", 3));

        assertEquals("Live Radio", service().getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
    }

    @Test
    public void rotationKeepsTheStatusAndRedrawsFromTheService() throws Exception {
        launch(null);
        tap(0);
        click(R.id.pause);
        // recreate runs the activity's own configuration change, so the status shown comes from
        // the service, not from Host.rotate's dialog handling.
        controller.recreate();
        activity = controller.get();
        host.settle();

        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void timesAreMinutesAndSecondsOrHours() {
        // Negative input gives "0:00"; 61999 ms is 61 whole seconds, so "1:01"; 3723000 ms is 3723
        // s, so 1 h 2 min 3 s, "1:02:03".
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:01", TimeFormatter.format(61999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void aCancelledBlinkStopsReposting() {
        // An array, so the lambda can change the count.
        final int[] runs = {0};
        DelayedBlinker blinker = new DelayedBlinker(() -> runs[0]++);
        // Marking the blinker scheduled and posting its runnable by hand starts the blink without
        // the activity.
        blinker.scheduled = true;
        blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, runs[0]);
        // The runnable already posted still runs once, bringing the count to 3, but it does not
        // post itself again.
        blinker.scheduled = false;
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);
        // Created on the test thread, this handler uses the main looper, so it sees anything the
        // blinker left queued.
        assertFalse(new Handler().hasCallbacks(blinker.runnable));
    }
}
