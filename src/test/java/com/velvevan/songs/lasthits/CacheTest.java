package com.velvevan.songs.lasthits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads and the audio cache, from the app. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String NIGHT_TONE = "http://localhost:8573/music/night_tone.wav";
    private static final String PREFIX = "com.velvevan.songs.lasthits.AudioCache.broadcast.";
    private Host host;
    private StreamServer server;
    private ActivityController<Audio573403> controller;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new StreamServer(8573, Paths.get("stubs/media"), 100);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.velvevan.songs.lasthits.extra.STATUS");
                results.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Audio573403 launch() throws Exception {
        controller = host.launch(null);
        return controller.get();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private List<String> menu(int track) {
        return TrackInfoTest.contextMenu(host, controller.get(), track);
    }

    private void choose(int track, String entry) {
        TrackInfoTest.choose(host, controller.get(), track, entry);
        host.settle();
    }

    @Test
    public void bindingSwitchesToTheSharedCacheAndMergesTheActivitysOwn() throws Exception {
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(NIGHT_TONE, CacheItem.Status.QUEUED);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(host.app.openFileOutput("Audio573403_cache.dat", 0)))) {
            own.write(out);
        }
        launch();

        assertEquals("audio_cache.dat", cache().currentFilename);
        assertEquals(CacheItem.Status.QUEUED, cache().getItem(NIGHT_TONE).status);
        assertFalse(host.app.getFileStreamPath("Audio573403_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio573403_cache.dat"));

        controller.pause().stop();
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void aDownloadGoesIntoTheCacheAndIsSaved() throws Exception {
        launch();
        assertTrue(menu(2).containsAll(java.util.Arrays.asList("Download and play", "Download")));
        results.clear();
        choose(2, "Download");

        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED, SAVED]", results.toString());
        File file = new File(cache().getItemPath(NIGHT_TONE));
        assertEquals(new File(cache().cache.getDirectory()), file.getParentFile());
        assertEquals(16044, file.length());
        assertTrue(shadowOf(cache()).isForegroundStopped());
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(NIGHT_TONE));
        assertEquals(menu(2).toString(), true, menu(2).contains("Remove from cache"));

        results.clear();
        cache().downloadItem(NIGHT_TONE);
        host.settle();
        assertTrue(results.contains("ALREADY_IN_CACHE"));
    }
}
