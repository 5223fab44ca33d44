/*
 * Finds the target map in this order: the one AudioCacheService holds, then the file on disk, then
 * a new empty map. It marks KEY as a pinned DOWNLOADED entry, then writes the map through the
 * inherited save, reusing AudioCacheSaver's foreground start and broadcast.
 */
package com.velvevan.songs.lasthits;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the service's current one
 * (AUDIO_CACHE_FILENAME), and broadcasts SAVED or ERROR with the intent's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velvevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velvevan.songs.lasthits.extra.KEY");
        String path = intent.getStringExtra("com.velvevan.songs.lasthits.extra.PATH");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        try {
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap(null);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
            return;
        }

        // Only the name is stored, because AudioCacheMap.getPath rebuilds the full path from its
        // own directory.
        map.setPath(key, new File(path).getName());
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        broadcast(save(filename, map) ? "SAVED" : "ERROR", intent);
    }
}
