package com.velvevan.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under the intent's file name to that file, and
 * broadcasts SAVED or ERROR with the intent's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    protected AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * It is started with startForegroundService, so it comes to the foreground at once, in the
     * channel AudioCacheService created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NotificationIds.nextId(), new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velvevan.songs.lasthits.extra.FILENAME");

        broadcast(save(filename, AudioCacheService.getCacheMap(filename)) ? "SAVED" : "ERROR", intent);
    }

    final boolean save(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null) {
            return false;
        }

        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));

            try {
                map.write(out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The action is named after the class, so the updater's results are told apart. */
    final void broadcast(String result, Intent request) {
        Intent intent = new Intent("com.velvevan.songs.lasthits." + getClass().getSimpleName() + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
