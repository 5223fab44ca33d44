/*
 * Drives a launched activity through the context-menu entries of its tracks and checks the
 * results. It looks at the system's default sound URIs and their MediaStore rows, the permission
 * requests and the system screen the app starts, its toasts, and the text it shares. Each test
 * gets a new Host, so receivers and cache maps from earlier tests are gone. Storage, permissions,
 * app ops and phone type are set through Robolectric shadows before or during a test to choose
 * which path the app takes.
 */
package com.velvevan.songs.lasthits;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as a sound, and sharing one, from a track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio573403 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Mounted storage and a GSM phone are the conditions under which a sound can be set;
        // refusalsShowTheirToasts changes them one at a time to get each refusal toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    private void launch() throws Exception {
        activity = host.<Audio573403>launch(null).get();
    }

    /**
     * The choice is made through TrackInfoTest's helper, and the Host then settles so any dialog,
     * request or file write it starts is finished before the test checks anything.
     */
    private void choose(int track, String entry) {
        TrackInfoTest.choose(host, activity, track, entry);
        host.settle();
    }

    /**
     * The latest dialog has to be a support AlertDialog, or the cast fails; the click's effects
     * are then settled.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /**
     * Returns null while no sound of that type has been set.
     */
    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void aBundledTrackBecomesEachKindOfSound() throws Exception {
        // Granting storage access up front skips the permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

        for (int i = 0; i < 3; i++) {
            // Worked through the loop: i=0 sets track 0 as ringtone, i=1 sets track 1 as
            // notification sound, and i=2 sets track 0 as alarm sound. That is why the file-name
            // check expects evening_tone only when i is 1.
            choose(i == 1 ? 1 : 0, entries[i]);
            // The DATA column comes first and then the three flags in the same order as the types,
            // so flag f is read from column f+1.
            Cursor row = host.app.getContentResolver().query(defaultSound(types[i]), new String[] {MediaStore.MediaColumns.DATA, flags[0], flags[1], flags[2]}, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertTrue(file.getName().startsWith(i == 1 ? "evening_tone" : "morning_tone"));
            // Each kind is saved in its own public folder, for example Alarms for i=2.
            assertEquals(folders[i], file.getParentFile().getName());
            assertEquals(16044, file.length());
            for (int f = 0; f < 3; f++) {
                // Only the row's own kind is flagged: for the alarm, i=2 expects 0, 0, 1.
                assertEquals(f == i ? 1 : 0, row.getInt(f + 1));
            }
            row.close();
        }
    }
    @Test
    public void withoutWriteSettingsTheSystemScreenComesFirst() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With the WRITE_SETTINGS op set to errored, the app cannot change the default, so the
        // positive answer is expected to open the system's settings screen first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        choose(0, "Set as alarm sound");
        answer(DialogInterface.BUTTON_POSITIVE);

        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        // The op is allowed before the result comes back, as if the user had switched it on in
        // that screen; only then is the alarm set.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(defaultSound(RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void theStoragePermissionIsAskedForAndItsAnswerFollowed() throws Exception {
        launch();
        choose(0, "Set as notification sound");
        // Choosing the notification entry requests storage access with request code 2;
        // refusalsShowTheirToasts answers code 1 after choosing the ringtone entry.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial sends result -1 and grants nothing, so no sound may be set.
        host.answerPermissions(activity, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // Choosing again asks again, and granting this time lets the notification sound be set.
        choose(0, "Set as notification sound");
        host.answerPermissions(activity, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(defaultSound(RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void aDeclinedRationaleAsksNothing() throws Exception {
        // With a rationale due, the app shows an explaining dialog instead of requesting the
        // permission directly.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch();
        choose(0, "Set as ringtone");
        assertEquals("Storage access is needed to save the sound.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        launch();
        choose(0, "Set as ringtone");
        // The phone type is changed after the request but before its answer, so the refusal comes
        // once the granted answer arrives.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.answerPermissions(activity, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals("This device has no phone for a ringtone", ShadowToast.getTextOfLatestToast());

        // Track 3 is refused as a live stream, with no storage check in between.
        choose(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm choice for the bundled track is refused with the storage
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());

        // Neither refused kind may have been set once all work has settled.
        host.settle();
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        // A saved playlist with the current time as its timestamp, which the launch loads, so
        // tracks 0 and 1 are these two entries. The first track has album, artist and year, which
        // go in parentheses; the second has none, so its URL follows the title instead.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"Audio573403/playlist_1013445_833090_573403\",\"items\":["
                + "{\"title\":\"Song\",\"url\":\"morning_tone.wav\",\"source\":\"ASSET\",\"album\":\"Live\",\"artist\":\"Band\",\"year\":\"2026\"},"
                + "{\"title\":\"Night Tone\",\"url\":\"http://localhost:8573/music/night_tone.wav\",\"source\":\"FILE\"}]}";
        try (FileOutputStream out = host.app.openFileOutput("Audio573403_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        launch();

        choose(0, "Share");
        assertEquals("Listening to Song (Live, Band, 2026)", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(1, "Share");
        assertEquals("Listening to Night Tone http://localhost:8573/music/night_tone.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
