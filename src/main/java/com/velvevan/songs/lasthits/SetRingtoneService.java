/*
 * Reads the track, asset folder and sound type from the intent's extras, then picks the public
 * folder and file name and inserts a MediaStore row describing the sound. It then streams the
 * track's bytes into that row through openTrack and copy, and only afterwards makes the row's uri
 * the default for the type. An IOException or RuntimeException anywhere on this path, including
 * one from a missing track extra, turns the result into an ERROR broadcast with the exception's
 * message. IntentService handles one intent at a time on its worker thread, so the blocking
 * download and copy stay off the main thread.
 */
package com.velvevan.songs.lasthits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Adds a track to MediaStore as a sound of the given type, in the public folder for that type,
 * copies the track there (a bundled asset, the cached download, or else the remote file) and makes
 * it the default sound. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action is this prefix plus a short name, so senders and
     * receivers have to build their strings from the same prefix.
     */
    private static final String PREFIX = "com.velvevan.songs.lasthits.SetRingtoneService.";

    public SetRingtoneService() {
        // IntentService uses this name for the worker thread it starts.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the type defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success intent; the catch replaces it with an ERROR intent, so exactly one
        // of the two is sent per call.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");

        try {
            // Alarm and notification types get their own folders, and any other type value falls
            // to the ringtones folder; for example TYPE_NOTIFICATION gives
            // DIRECTORY_NOTIFICATIONS.
            String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // An asset's name is the last part of its path, while for a remote url URLUtil guesses
            // a name from the url.
            String name = (item.isAsset() ? new File(item.url).getName() : URLUtil.guessFileName(item.url, null, null));
            // Guessed from the name's extension; it is null when the extension is unknown, and
            // then the next line stores audio/mpeg instead.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            File publicFile = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Each flag is true for just one type, so a type outside the three leaves all of them
            // false; IS_MUSIC is always false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // From Android 10 on, MediaStore makes the file in the folder and hands out a stream to
            // it; before, the app writes the file and names it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            } else {
                // Creates the public folder, because before Android 10 the app writes the file
                // there itself.
                publicFile.getParentFile().mkdirs();
                // Gives MediaStore the absolute path of the file that copy will write below.
                values.put(MediaStore.MediaColumns.DATA, publicFile.getAbsolutePath());
            }
            // From Android 10 on, the row goes into the general external audio table; before that,
            // the table is chosen from the file's path.
            Uri uri = getContentResolver().insert(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.getContentUriForPath(publicFile.getAbsolutePath()), values);
            // insert returns null when no row could be added, and throwing here ends the call with
            // the ERROR broadcast.
            if (uri == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }

            try {
                // openTrack runs before the output stream is opened, so a failed download throws
                // before anything is written.
                copy(openTrack(item, folder), Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? getContentResolver().openOutputStream(uri) : new FileOutputStream(publicFile));
            } catch (IOException e) {
                // Removes the row inserted above so a failed copy leaves no entry behind, then
                // rethrows so the outer catch sends ERROR.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            // Reached only after all bytes are written, so the new default never points at an
            // unfilled row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            // The message can be null for exceptions that carry none.
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }

        // With this category set, a receiver's filter must list CATEGORY_DEFAULT to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Added to both outcomes so a receiver can tell which sound type the result is about.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // A local broadcast only reaches receivers registered in this process through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: the bundled asset, the cached download, or else the remote file. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Looked up before the branches even for assets; a non-null result is the path of the
        // cached copy.
        String cachedPath = AudioService.getCachedPath(item.url);

        // A bundled asset wins over the cache, and the folder extra decides the asset's path.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        } else if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }

        // Each call uses the same file name, so a new download overwrites the last one;
        // IntentService handles intents one at a time, so two calls never write it together.
        final File download = new File(getCacheDir(), "ringtone_download");
        // Asks for audio and refuses text/html, so an error page is not stored as a sound; a
        // refusal or failure throws IOException.
        Downloader.download(item.url, download, "audio/*", Collections.singleton("text/html"), new Downloader.ProgressListener() {
            @Override
            public void setTotalBytes(long totalBytes) {
            }

            @Override
            public int getChunkSize() {
                // The largest chunk size an int allows, since this listener has no use for
                // progress reports.
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean onProgress(long bytesTransferred) {
                // Returning false lets the download run to the end.
                return false;
            }
        });
        // Deletes the temporary download when the stream is closed, which copy does in its finally
        // block.
        return new FileInputStream(download) {
            @Override
            public void close() throws IOException {
                super.close();
                download.delete();
            }
        };
    }

    /**
     * Copies in 8 KB blocks until read returns -1; the method takes ownership of both streams and
     * closes the output, then the input, whether or not the copy succeeds.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;

        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
