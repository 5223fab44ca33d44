/*
 * Each test gets a fresh Host from setUp, and most launch the activity with launch(null).get().
 * They check the first screen: the track list, the idle transport controls, the saved shuffle and
 * repeat modes in the menu and buttons, and the playlist's saved status. The static helpers read
 * the list's playlist, a TextView's text and the toolbar menu, and CacheTest reuses them. Other
 * tests check AspectRatioImageView's measuring, Glide's decode format, and DetachingRecyclerView
 * letting go of its adapter. The pls test starts a StreamServer on port 8573 and stops it in
 * finally, which frees the port for the tests that follow.
 */
package com.velvevan.songs.lasthits;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The first screen, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Created again for each test by setUp, so no state carries from one test to the next.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    static Playlist shownPlaylist(Audio573403 activity) {
        // Reads the adapter's package-visible playlist field, which works because the test is in
        // the same package.
        return ((TrackListAdapter) ((DetachingRecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    static String text(Audio573403 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Menu menu(Audio573403 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void startShowsTheTracksAndIdleControls() throws Exception {
        // launch returns a controller, and get gives the activity after it has started.
        Audio573403 activity = host.<Audio573403>launch(null).get();

        assertEquals("Last Hits", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        DetachingRecyclerView list = (DetachingRecyclerView) activity.findViewById(R.id.recycler);
        // Five tracks, with the pls link at index 4.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Morning Tone", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("A low tone, bundled with the app", ((TextView) list.getChildAt(1).findViewById(R.id.item_description)).getText().toString());
        // All five transport buttons are visible before any track is chosen.
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // With no track chosen, both times are 0 ms, which shows as 0:00 in m:ss form.
        assertEquals("No track selected", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        // Without the stand-in server the link can't be resolved and stays as it was.
        assertEquals("http://localhost:8573/radio.pls", shownPlaylist(activity).getItem(4).url);
        // The playlist counts as saved even though its link could not be resolved.
        assertEquals(PlaylistStatus.SAVED, Audio573403_PlaylistManager.getStatus(activity));
    }

    @Test
    public void startExpandsThePlsLinkThroughTheStandIn() throws Exception {
        // Serves files from stubs/media on port 8573, the host and port that the playlist's links
        // use.
        StreamServer server = new StreamServer(8573, Paths.get("stubs/media"), 100);
        server.start();
        try {
            Audio573403 activity = host.<Audio573403>launch(null).get();

            // With the server running, the pls link at index 4 is replaced by the stream url it
            // lists.
            assertEquals("http://localhost:8573/live", shownPlaylist(activity).getItem(4).url);
            assertEquals(PlaylistStatus.SAVED, Audio573403_PlaylistManager.getStatus(activity));
            // The resolved playlist is written to this file in the app's files folder.
            assertTrue(activity.getFileStreamPath("Audio573403_playlist.json").exists());
        } finally {
            // Stopping in finally frees port 8573 even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void optionsMenuChecksTheSavedModes() throws Exception {
        // Stores the modes in the activity's preferences file before launch, so they are already
        // there when it reads them.
        host.app.getSharedPreferences("com.velvevan.songs.lasthits.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio573403 activity = host.<Audio573403>launch(null).get();
        Menu menu = menu(activity);

        // All four entries exist in the toolbar menu.
        for (int id : new int[] {R.id.share, R.id.stop, R.id.goto_current_track, R.id.refresh}) {
            assertTrue(menu.findItem(id) != null);
        }
        // Both checked entries come from the stored SHUFFLE and ALL_TRACKS values.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheModes() throws Exception {
        Audio573403 activity = host.<Audio573403>launch(null).get();
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        ImageButton play = (ImageButton) activity.findViewById(R.id.play);

        // The play button's filter is the "on" colour; the shuffle button only shares it while
        // shuffle is on.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shownPlaylist(activity).shuffleMode);
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        // Each tap moves repeat from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with one
        // toast per step.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], shownPlaylist(activity).repeatMode);
            // The repeat button matches the play button's filter exactly when the mode is not OFF,
            // so the first two taps are true and the third is false.
            assertEquals(modes[i] != Playlist.RepeatMode.OFF, play.getColorFilter().equals(repeat.getColorFilter()));
        }

        // The menu entries set the modes directly; here repeat goes from OFF to ONE_TRACK without
        // passing ALL_TRACKS.
        menu(activity).performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu(activity).performIdentifierAction(R.id.repeat_mode_single, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shownPlaylist(activity).shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shownPlaylist(activity).repeatMode);
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() throws Exception {
        Audio573403 activity = host.<Audio573403>launch(null).get();

        menu(activity).performIdentifierAction(R.id.goto_current_track, 0);
        // No track has been chosen, so the action only shows a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() throws Exception {
        // A 200 by 100 drawable, giving a 2:1 width-to-height ratio.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        // With an exact 300 by 300 spec, matching width keeps 300 and sets the height to 300/2 =
        // 150, both flags give the same result, and matching height keeps 300 and sets the width
        // to 300*2 = 600.
        int[][] expected = {{300, 150}, {300, 150}, {600, 300}};
        String[] flags = {"width", "width|height", "height"};

        for (int i = 0; i < flags.length; i++) {
            // The flag is given by name, as it would be in a layout file.
            AspectRatioImageView view = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.matchDimension, flags[i]).build());
            view.setImageDrawable(image);
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            assertEquals(flags[i], expected[i][0], view.getMeasuredWidth());
            assertEquals(flags[i], expected[i][1], view.getMeasuredHeight());
        }

        // A reference view that no ancestor is: the walk ends at the window, and the spec size stays.
        Audio573403 activity = host.<Audio573403>launch(null).get();
        // Even with widthRatio 0.5 the measured width stays at the spec's 300.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimension, "width").addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(image);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void glideTakesTheConfigurationFromTheManifest() throws Exception {
        // getDecodeFormat is not public, so the test reads it through reflection with
        // setAccessible.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);

        // Glide.get builds the app's instance, which is expected to prefer ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(host.app)));
    }

    @Test
    public void theRecyclerLetsGoOfItsAdapterWhenDetached() throws Exception {
        Audio573403 activity = host.<Audio573403>launch(null).get();
        DetachingRecyclerView list = (DetachingRecyclerView) activity.findViewById(R.id.recycler);

        ((ViewGroup) list.getParent()).removeView(list);
        // Once the list is removed from its parent, it no longer holds an adapter.
        assertNull(list.getAdapter());
    }
}
