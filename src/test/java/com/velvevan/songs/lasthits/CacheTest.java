/*
 * Each test starts a StreamServer on port 8573 serving stubs/media, and registers a local receiver
 * for seven cache broadcasts. The receiver records each broadcast as its action's suffix plus any
 * STATUS extra, and tests compare that list in order. launch keeps the controller so tests can
 * later drive the activity's lifecycle. cache() returns the AudioCacheService that Host has bound,
 * and the menu helpers open a track's context menu through TrackInfoTest. The tests cover the
 * merge of cache files on binding, downloads and downloads with playback, cancels, removals,
 * restarts, refused content, intents from outside callers, the start-up sync, the map's merge and
 * serialisation, the Downloader's progress and stop rules, and stale cancels. Tests that need a
 * different server stop the shared one first, because both want port 8573, and tearDown stops it
 * again.
 */
package com.velvevan.songs.lasthits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads and the audio cache, from the app. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The url behind track 2 of the playlist; the server sends 16044 bytes for it.
     */
    static final String NIGHT_TONE = "http://localhost:8573/music/night_tone.wav";
    /**
     * Every cache broadcast action starts with this prefix, and the receiver strips it off.
     */
    private static final String PREFIX = "com.velvevan.songs.lasthits.AudioCache.broadcast.";
    private Host host;
    private StreamServer server;
    private ActivityController<Audio573403> controller;
    /**
     * Filled by the receiver in arrival order; tests clear it just before the step they check.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new StreamServer(8573, Paths.get("stubs/media"), 100);
        server.start();
        IntentFilter filter = new IntentFilter();
        // Registers the seven action names under the cache's prefix.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + name);
        }
        // Listing CATEGORY_DEFAULT lets the filter match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.velvevan.songs.lasthits.extra.STATUS");
                // For example, STATUS_CHANGE with the status QUEUED is recorded as "STATUS_CHANGE
                // QUEUED", and DOWNLOADED with no status as "DOWNLOADED".
                results.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees port 8573 for the next test.
        server.stop();
    }

    private Audio573403 launch() throws Exception {
        // Kept so that tests can pause, stop and restart the same activity.
        controller = host.launch(null);
        return controller.get();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private List<String> menu(int track) {
        // Returns the entry titles of track's context menu, so tests can check which actions it
        // offers.
        return TrackInfoTest.contextMenu(host, controller.get(), track);
    }

    private void choose(int track, String entry) {
        TrackInfoTest.choose(host, controller.get(), track, entry);
        // Runs pending work so that the chosen action's broadcasts and file changes have finished
        // before the test asserts.
        host.settle();
    }

    @Test
    public void bindingSwitchesToTheSharedCacheAndMergesTheActivitysOwn() throws Exception {
        // Writes an activity-own cache file with one QUEUED entry before launch, so the shared
        // service has something to merge.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(NIGHT_TONE, CacheItem.Status.QUEUED);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(host.app.openFileOutput("Audio573403_cache.dat", 0)))) {
            own.write(out);
        }
        launch();

        // After binding, the cache uses the shared file.
        assertEquals("audio_cache.dat", cache().currentFilename);
        assertEquals(CacheItem.Status.QUEUED, cache().getItem(NIGHT_TONE).status);
        // The own file's entry is now in the shared cache and the file itself is gone; isNotFound
        // reports it as true.
        assertFalse(host.app.getFileStreamPath("Audio573403_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio573403_cache.dat"));

        controller.pause().stop();
        // Stopping the activity unbinds its two service connections.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());

        // Stopped before its connections arrive, an activity lets go of both too.
        Audio573403 early = Robolectric.buildActivity(Audio573403.class, controller.getIntent()).create().get();
        early.onStart();
        early.onStop();
        // The early activity adds two more unbinds, bringing the total from 2 to 4.
        assertEquals(4, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void aDownloadGoesIntoTheCacheAndIsSaved() throws Exception {
        launch();
        // Before downloading, the track offers both download entries.
        assertTrue(menu(2).containsAll(Arrays.asList("Download and play", "Download")));
        results.clear();
        choose(2, "Download");

        // The status moves through QUEUED, DOWNLOADING and DOWNLOADED, then the DOWNLOADED result
        // arrives, then SAVED once the map is written.
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED, SAVED]", results.toString());
        File file = new File(cache().getItemPath(NIGHT_TONE));
        // The file is placed directly in the cache's directory.
        assertEquals(new File(cache().cache.getDirectory()), file.getParentFile());
        assertEquals(16044, file.length());
        // Once the download is over, the service leaves the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // Reading the shared file back from disk shows the entry as cached.
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(NIGHT_TONE));
        // The message prints the whole menu if the check fails.
        assertEquals(menu(2).toString(), true, menu(2).contains("Remove from cache"));

        results.clear();
        // A second download of a url that is already cached only answers ALREADY_IN_CACHE.
        cache().downloadItem(NIGHT_TONE);
        host.settle();
        assertTrue(results.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // An empty url is refused at once with false, and the service stays out of the foreground.
        assertFalse(cache().downloadItem(""));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }
    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, so the source of the last one can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        launch();
        choose(2, "Download and play");

        AudioService service = host.service(AudioService.class);
        assertEquals("Night Tone", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The last player reads the cached file's path rather than the url.
        assertEquals(DataSource.toDataSource(cache().getItemPath(NIGHT_TONE)), players.get(players.size() - 1).getDataSource());
        // Playback from the cached file is not streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void cancelStopsTheTransfer() throws Exception {
        // Frees port 8573 for the slow server.
        server.stop();
        // Held until after the cancel, so the transfer is still mid-way when the cancel arrives.
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8573), 0);
        slow.createContext("/music/night_tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 20000 bytes but sends only 10000, then waits up to 10 seconds on the latch
            // before sending the rest.
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[10000]);
            exchange.getResponseBody().flush();
            try {
                rest.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[10000]);
            } catch (InterruptedException | IOException e) {
                // the client left
            }
            exchange.close();
        });
        slow.start();
        try {
            launch();
            TrackInfoTest.choose(host, controller.get(), 2, "Download");
            // Waits until the status is DOWNLOADING, so the cancel reaches a transfer that is
            // running.
            host.settleUntil(() -> cache().getItem(NIGHT_TONE).status == CacheItem.Status.DOWNLOADING);
            assertTrue(menu(2).contains("Cancel download"));
            TrackInfoTest.choose(host, controller.get(), 2, "Cancel download");
            host.settleUntil(() -> cache().getItem(NIGHT_TONE).status == CacheItem.Status.CANCELLED);
            // Releases the server's handler so it can finish, and settle lets the downloader run
            // its cancel path to the end.
            rest.countDown();
            host.settle();
        } finally {
            // A delay of 0 stops the server at once.
            slow.stop(0);
        }

        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(NIGHT_TONE).status);
        assertFalse(results.contains("DOWNLOADED"));
        // The partial file has been removed, leaving the cache directory empty.
        assertEquals("[]", Arrays.toString(new File(cache().cache.getDirectory()).list()));
    }

    @Test
    public void removeFromCacheDeletesTheFile() throws Exception {
        launch();
        choose(2, "Download");
        File file = new File(cache().getItemPath(NIGHT_TONE));
        results.clear();
        choose(2, "Remove from cache");

        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, cache().getItem(NIGHT_TONE).status);
        // Removal sets the status back to READY first and then broadcasts DELETED.
        assertEquals("[STATUS_CHANGE READY, DELETED]", results.toString());

        // The service ends while the file is being deleted.
        choose(2, "Download");
        AudioCacheService service = cache();
        // deleteItem returns true, and even with onDestroy called straight after, settling still
        // leaves no file.
        assertTrue(service.deleteItem(NIGHT_TONE));
        service.onDestroy();
        host.settle();
        assertFalse(file.exists());
    }

    @Test
    public void restartSeeksToTheStartAndClearsTheProgress() throws Exception {
        launch();
        // Selecting track 2 starts its playback.
        controller.get().onTrackSelected(2);
        host.settle();
        // Moves the main looper ahead 1.5 seconds so playback reaches about 1500 ms.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Records progress of 1500 so that the reset to 0 can be seen.
        cache().setItemProgress(NIGHT_TONE, 1500);
        // While the track is playing, its menu offers playback controls.
        assertTrue(menu(2).containsAll(Arrays.asList("Pause", "Stop", "Restart")));
        choose(2, "Restart");

        // Restart seeks back near the start: below 500 ms after having reached about 1500.
        assertTrue(host.service(AudioService.class).getPosition() < 500);
        assertEquals(0, cache().getItem(NIGHT_TONE).progress);
    }

    @Test
    public void refusedContentEndsInAnErrorWithNoFile() throws Exception {
        launch();
        // An html page is refused by its type and a missing file by the server's answer.
        for (String url : new String[] {"http://localhost:8573/7.html", "http://localhost:8573/music/missing.wav"}) {
            results.clear();
            cache().downloadItem(url);
            host.settle();

            assertEquals(CacheItem.Status.ERROR, cache().getItem(url).status);
            assertTrue(results.toString(), results.contains("ERROR"));
            // Neither refused url leaves a file behind.
            assertFalse(new File(cache().getItemPath(url)).exists());
        }
    }

    @Test
    public void theServiceAnswersOtherCallersIntents() throws Exception {
        // The action names the service accepts all start with this prefix.
        String action = "com.velvevan.songs.lasthits.AudioCache.action.";
        launch();
        host.app.startService(new Intent(action + "START", null, host.app, AudioCacheService.class));
        host.app.startService(new Intent(action + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", NIGHT_TONE));
        host.settle();
        // A DOWNLOAD intent from outside the activity still gets the url cached.
        assertTrue(cache().isCached(NIGHT_TONE));

        results.clear();
        host.app.startService(new Intent(action + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.velvevan.songs.lasthits.extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals("[]", results.toString());
        host.app.startService(new Intent(action + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.app.startService(new Intent(action + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        // Without the flag the cache saves regardless, and the load follows; the broadcasts arrive
        // in the order the intents were sent.
        assertEquals("[SAVED, LOADED]", results.toString());

        host.app.startService(new Intent(action + "DELETE", null, host.app, AudioCacheService.class)
                .putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", NIGHT_TONE));
        host.settle();
        // A DELETE intent removes the cached copy.
        assertFalse(cache().isCached(NIGHT_TONE));

        // A download recorded for another cache file goes there through AudioCacheUpdater.
        String other = "http://localhost:8573/music/radio_tone.wav";
        // AUDIO_CACHE_FILENAME names the cache file that records this download.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", other)
                .putExtra("com.velvevan.songs.lasthits.extra.TO_PATH", cache().cache.getDirectory() + "/radio_tone.wav")
                .putExtra("com.velvevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.settle();
        AudioCacheMap otherCache = AudioCacheLoader.read(host.app, "other_cache.dat");
        assertTrue(otherCache.isCached(other));
        // Read back from the other file, the url is cached with status DOWNLOADED.
        assertEquals(CacheItem.Status.DOWNLOADED, otherCache.getStatus(other));
        assertTrue(results.contains("DOWNLOADED"));

        // A folder as the target takes the file's name from its url.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", NIGHT_TONE)
                .putExtra("com.velvevan.songs.lasthits.extra.TO_PATH", host.app.getCacheDir().getPath()));
        host.settle();
        // The file takes its name from the url's last part and has the full 16044 bytes.
        assertEquals(16044, new File(host.app.getCacheDir(), "night_tone.wav").length());
    }

    @Test
    public void theCacheSyncFixesStatusesAndStartsQueuedDownloadsOnWifi() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(null);
        // One entry is a queued download, another a live stream marked PLAYING, and the third a
        // DOWNLOADED entry whose file does not exist.
        shared.setStatus(NIGHT_TONE, CacheItem.Status.QUEUED);
        shared.setStatus("http://localhost:8573/live", CacheItem.Status.PLAYING);
        shared.setPath("morning_tone.wav", "gone.wav");
        shared.setStatus("morning_tone.wav", CacheItem.Status.DOWNLOADED);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(host.app.openFileOutput("audio_cache.dat", 0)))) {
            shared.write(out);
        }
        launch();

        // At start-up the sync turns DOWNLOADED with a missing file into NONE and PLAYING into
        // STOPPED, and leaves QUEUED waiting for Wi-Fi.
        assertEquals(CacheItem.Status.NONE, cache().getItem("morning_tone.wav").status);
        assertEquals(CacheItem.Status.STOPPED, cache().getItem("http://localhost:8573/live").status);
        assertEquals(CacheItem.Status.QUEUED, cache().getItem(NIGHT_TONE).status);

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A full stop and restart runs the sync again, and now on Wi-Fi it starts the queued
        // download.
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertTrue(cache().isCached(NIGHT_TONE));
    }

    @Test
    public void cacheMapsMergeAndRoundTrip() throws Exception {
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setStatus("a", CacheItem.Status.DOWNLOADED);
        AudioCacheMap memory = new AudioCacheMap(null);
        memory.setStatus("a", CacheItem.Status.QUEUED);
        memory.setProgress("b", 42);
        // In the merge, the loaded map's DOWNLOADED status wins over the in-memory QUEUED one for
        // "a", and "b", which exists only in memory, is added with its progress of 42.
        loaded.mergeFrom(memory);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("a"));
        assertEquals(42, loaded.getItem("b").progress);

        loaded.setPath("a", "a.wav");
        loaded.setFlag("a", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The map makes a round trip through write and read over an in-memory byte array.
        loaded.write(new DataOutputStream(bytes));
        AudioCacheMap read = new AudioCacheMap(null);
        read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(read.isCached("a"));
        // The path is stored as given and read back under the map's directory.
        assertEquals(read.getDirectory() + "/a.wav", read.getPath("a"));
        assertEquals(42, read.getItem("b").progress);
        // An entry that has no path gives the empty string rather than null.
        assertEquals("", read.getPath("b"));
    }

    @Test
    public void theDownloaderReportsChunksAndStopsOnCancelRefusalOrError() throws Exception {
        File target = new File(host.app.getCacheDir(), "night.wav");
        final List<Long> reports = new ArrayList<>();
        // A one-element array so that the listener can see later changes to the limit.
        final long[] stopAfter = {Long.MAX_VALUE};
        Downloader.ProgressListener listener = new Downloader.ProgressListener() {
            @Override
            public void setTotalBytes(long totalBytes) {
                // Stored as a negative number so the total can be told apart from progress in the
                // same list.
                reports.add(-totalBytes);
            }

            @Override
            public int getChunkSize() {
                return 5000;
            }

            @Override
            public boolean onProgress(long bytesTransferred) {
                reports.add(bytesTransferred);
                return bytesTransferred >= stopAfter[0];
            }
        };

        Downloader.download(NIGHT_TONE, target, "audio/*", Collections.singleton("text/html"), listener);
        // The total comes first as -16044, then progress is reported at 8192 and 16044 bytes, even
        // though the chunk size is 5000.
        assertEquals("[-16044, 8192, 16044]", reports.toString());
        assertEquals(16044, target.length());

        target.delete();
        // With a limit of 5000, the first report at 8192 already stops the download, and the
        // partial target is removed; this call passes null as the refused set.
        stopAfter[0] = 5000;
        Downloader.download(NIGHT_TONE, target, "audio/*", null, listener);
        assertFalse(target.exists());

        // Both urls throw IOException and leave no target file.
        for (String refused : new String[] {"http://localhost:8573/7.html", "http://localhost:8573/music/missing.wav"}) {
            try {
                Downloader.download(refused, target, "audio/*", Collections.singleton("text/html"), listener);
                throw new AssertionError("downloaded " + refused);
            } catch (IOException expected) {
                assertFalse(target.exists());
            }
        }
    }

    @Test
    public void aCancelOlderThanTheDownloadIsIgnored() throws Exception {
        // Built directly so the test can call onHandleIntent and onStartCommand itself, in a fixed
        // order.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent download = new Intent().putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", "http://localhost:8573/missing")
                .putExtra("com.velvevan.songs.lasthits.extra.TO_PATH", new File(host.app.getCacheDir(), "x").getPath())
                .putExtra("com.velvevan.songs.lasthits.extra.TIMESTAMP", 1000L);
        // Runs synchronously; the missing url makes this download fail.
        downloader.onHandleIntent(download);
        Intent cancel = new Intent("com.velvevan.songs.lasthits.FileDownloader.action.CANCEL")
                .putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", "http://localhost:8573/missing");

        final int[] cancelled = {0};
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled[0]++;
            }
        }, new IntentFilter("com.velvevan.songs.lasthits.FileDownloader.broadcast.CANCELLED") {
            {
                // An instance initializer adds the category, because the filter must list
                // CATEGORY_DEFAULT to match.
                addCategory(Intent.CATEGORY_DEFAULT);
            }
        });

        // A cancel stamped 999 is older than the download's 1000, so it is ignored and no
        // CANCELLED broadcast is sent.
        downloader.onStartCommand(cancel.putExtra("com.velvevan.songs.lasthits.extra.TIMESTAMP", 999L), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(0, cancelled[0]);
        // A cancel stamped 2000 is newer, so exactly one CANCELLED broadcast arrives.
        downloader.onStartCommand(cancel.putExtra("com.velvevan.songs.lasthits.extra.TIMESTAMP", 2000L), 0, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(1, cancelled[0]);
    }
}
