/*
 * Tests Playlist's rules directly, without starting the app or a Host. They cover how advance and
 * playPrevious move the index under each repeat mode, how shuffling keeps both orders and the
 * current track, how a PlaylistLoader reads back a file it wrote, and how PlaylistExpander
 * replaces a PLS link with the stream it lists. The static playlist helper is also used by
 * SavedPlaylistTest to make small playlists.
 */
package com.velvevan.songs.lasthits;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The playlist rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of the given size with the file name used as both URL and title, an empty
     * third array and type ASSET for every track. For example, playlist(2, OFF) holds track0.wav
     * and track1.wav, and track 1's title is "track1.wav".
     */
    static Playlist playlist(int tracks, Playlist.RepeatMode repeat) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "ASSET";
        }
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = "test/playlist";
        builder.repeatMode = repeat;
        return builder.tracks(files, files, new String[0], types).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        // At the last index with repeat OFF, the end of a track stops playback: advance returns
        // false and the index stays at 1.
        Playlist off = playlist(2, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        assertFalse(off.advance(Playlist.AdvanceType.TRACK_END));
        assertEquals(1, off.getCurrentIndex());

        // ONE_TRACK repeats index 1 at a track's end, but a MANUAL advance from the last track
        // still returns false.
        Playlist one = playlist(2, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceType.TRACK_END));
        assertEquals(1, one.getCurrentIndex());
        assertFalse(one.advance(Playlist.AdvanceType.MANUAL));

        // ALL_TRACKS wraps around in both directions: from 1 forward to 0, then playPrevious from
        // 0 back to 1.
        Playlist all = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        assertTrue(all.advance(Playlist.AdvanceType.TRACK_END));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.playPrevious());
        assertEquals(1, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheOriginalOrderAndTheCurrentTrack() {
        // Twenty tracks make it practically impossible for a shuffle to return the original order,
        // which the assertNotEquals below relies on.
        Playlist p = playlist(20, Playlist.RepeatMode.OFF);
        // A copy taken before shuffling, so the checks compare against the order the builder
        // produced.
        ArrayList<AudioItem> original = new ArrayList<AudioItem>(p.items);
        p.setCurrentIndex(5);

        p.shuffleItems();
        assertEquals(original, p.originalItems);
        assertNotEquals(original, p.items);
        // The current item is the one that was at index 5 before the shuffle, wherever the shuffle
        // moved it.
        assertEquals(original.get(5), p.getCurrentItem());
    }

    @Test
    public void theLoaderReadsBackWhatItWrote() throws Exception {
        Playlist p = playlist(3, Playlist.RepeatMode.OFF);
        // The artist is set after building, so the round trip also covers a field the builder
        // leaves unset.
        p.items.get(2).artist = "Band";
        DataOutputStream out = new DataOutputStream(context.openFileOutput("saved.json", 0));
        new Playlist.PlaylistLoader(p).write(out);
        out.close();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        Playlist read = new Playlist(loader, context, (byte) 0);
        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
        assertTrue(read.isSamePlaylist(p));
        assertEquals(p.items, read.items);
        // The loader's timestamp comes from the write a moment ago, so it must be less than a
        // minute old.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
    }

    @Test
    public void theExpanderResolvesAPlsLink() throws Exception {
        // Port 0 makes the OS choose a free port, which the link below reads back from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.pls", exchange -> {
            byte[] body = "[playlist]\nNumberOfEntries=1\nFile1=http://radio.example/stream\nTitle1=Radio\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.pls";
            // Only the LIVE entry points at the PLS file; the ASSET entry is expected to keep its
            // URL unchanged.
            Playlist p = new Playlist.PlaylistExpander("id", "name")
                    .addTracks(new String[] {"a.wav", link}, new String[] {"A", "Radio"}, new String[0], new String[] {"ASSET", "LIVE"}).build();

            assertEquals("a.wav", p.getItem(0).url);
            assertEquals("http://radio.example/stream", p.getItem(1).url);
        } finally {
            server.stop(0);
        }
    }
}
