/*
 * Holds a playlist's tracks and play position, and moves through them by its shuffle and repeat
 * modes. A playlist is made in one of three ways. Builder makes it from the resource track arrays.
 * PlaylistExpander first swaps each .pls or .m3u link for the stream it names, over the network.
 * The third constructor takes the JSON a PlaylistLoader parsed, and PlaylistLoader.write saves the
 * same fields for it to read back. currentIndex, which is -1 when no track is chosen, indexes
 * items, and shuffleItems rebuilds items from originalItems.
 */
package com.velvevan.songs.lasthits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks in play order. The id is the playlist's key, which is also the assets folder of
 * its bundled tracks. originalItems keeps the order from before the first shuffle.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /** MANUAL is a next request; TRACK_END is the end of the current track, where ONE_TRACK repeats. */
    public enum AdvanceType {
        MANUAL,
        TRACK_END
    }

    /**
     * Shared by every playlist and null until initialize runs; shuffleItems calls initialize
     * first.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String description;
    public String artwork;
    public String category;
    public String folder;
    /** The shuffle mode the playlist was built with, by name. */
    public String shuffleSetting;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public Builder.SourceType sourceType = Builder.SourceType.RESOURCES;
    public ArrayList<AudioItem> items;
    public ArrayList<AudioItem> originalItems;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Is -1 when no track is chosen. setCurrentIndex stores any value, so callers go through
     * getItem or isValidIndex.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name, ArrayList<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = id;
        this.items = items;
    }

    /**
     * Builds the playlist a loader read. The version is that of the saved format; 0 is the only
     * one.
     */
    public Playlist(PlaylistLoader loader, Context context, byte version) throws IOException {
        // A missing items array gives an empty list. An item without a url or source, or with an
        // unknown source name, fails the whole load with IOException.
        this(loader.json.optString("id", null), loader.json.optString("name", null), readItems(loader.json.optJSONArray("items")));
        JSONObject json = loader.json;
        title = json.optString("title", null);
        description = json.optString("description", null);
        artwork = json.optString("artwork", null);
        category = json.optString("category", null);
        shuffleSetting = json.optString("shuffleSetting", null);
        // originalItems stays null when none was saved, so the next shuffle takes the saved order
        // as the original one.
        if (json.has("originalItems")) {
            originalItems = readItems(json.optJSONArray("originalItems"));
        }
        // The saved index is taken as it is, and is -1 when absent.
        currentIndex = json.optInt("currentIndex", -1);
    }

    /** Makes sure the shared random source for shuffling exists. */
    public static void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the app's playlist holds an entry that expansion resolves, so its expanded form is
     * saved and reloaded.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // One expandable entry is enough; an empty array gives false.
        for (String file : context.getResources().getStringArray(R.array.Audio573403_track_files)) {
            if (isExpandable(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isExpandable(String url) {
        String lower = url.toLowerCase();
        return (lower.startsWith("http") && (lower.endsWith(".pls") || lower.endsWith(".m3u")));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0 && index < items.size());
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, gives null instead of throwing.
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.url : null);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, so two playlists whose ids are both null count as the same.
        return (other != null && EqualityUtils.equal(id, other.id));
    }

    /** Only the current track can be paused, stopped or restarted. */
    public boolean isEditable(int index) {
        return (isValidIndex(index) && index == currentIndex);
    }

    /** Shuffles the play order from the original order, keeping the current track current. */
    public void shuffleItems() {
        // Called here because a playlist can be shuffled before anyone has called initialize.
        initialize();
        AudioItem current = getCurrentItem();

        // The first shuffle records the unshuffled order. Every later shuffle starts again from
        // that order, so the original order stays available.
        if (originalItems == null) {
            originalItems = new ArrayList<AudioItem>(items);
        }
        items = new ArrayList<AudioItem>(originalItems);
        Collections.shuffle(items, random);

        if (current != null) {
            // indexOf finds the track by equals, and the index becomes -1 if it is not there. With
            // no current track, as in Builder.build, the index keeps its old value.
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves to the previous track; the first wraps to the last only when repeating all tracks. */
    public boolean playPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // Example: index 0 of 5 goes to 4 with ALL_TRACKS and stays at 0 otherwise, and both
        // return true. An index of -1 lands on the same two choices.
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        }
        return true;
    }

    /**
     * Moves to the track to play next. At a track's end ONE_TRACK stays on it; after the last
     * track ALL_TRACKS wraps to the first, and otherwise there is nothing more to play (false).
     */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track keeps the index at a track's end, but a MANUAL advance still moves
        // on.
        if (type == AdvanceType.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Starting from -1, this picks the first track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Example: with 3 tracks at index 2, ALL_TRACKS wraps to 0. OFF and ONE_TRACK return false
        // and leave the index at 2.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** The arrays are parallel; a missing title or description is empty. */
    static ArrayList<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayList<AudioItem> result = new ArrayList<AudioItem>();

        // files sets the number of tracks. types must be at least as long and name
        // AudioItem.Source constants, or the array access or valueOf throws.
        for (int i = 0; i < files.length; i++) {
            result.add(new AudioItem(i < titles.length ? titles[i] : "", files[i],
                    i < descriptions.length ? descriptions[i] : "", AudioItem.Source.valueOf(types[i])));
        }
        return result;
    }

    private static JSONArray writeItems(List<AudioItem> list) throws JSONException {
        JSONArray array = new JSONArray();

        for (AudioItem item : list) {
            // org.json drops a key whose value is null, so unset fields are left out and read back
            // as null.
            array.put(new JSONObject().put("title", item.title).put("url", item.url).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("description", item.description)
                    .put("source", item.source.name()));
        }
        return array;
    }

    private static ArrayList<AudioItem> readItems(JSONArray array) throws IOException {
        ArrayList<AudioItem> result = new ArrayList<AudioItem>();

        try {
            // A null array reads as an empty list.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("title", null), o.getString("url"),
                        o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                result.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // JSON errors and unknown source names both become IOException, so callers handle a
            // single type.
            throw new IOException("Invalid playlist item: " + e.getMessage());
        }
        return result;
    }

    public static class Builder {

        public enum SourceType {
            RESOURCES
        }

        public String key;
        public SourceType sourceType = SourceType.RESOURCES;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        /** Tracks come from arrays the caller reads, so the context is not needed. */
        public Builder(Context context) {
        }

        public Builder tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set before instead of adding to them.
            items = createItems(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            // The key serves as both the id and the name.
            Playlist playlist = new Playlist(key, key, items);

            playlist.sourceType = sourceType;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Records the chosen mode by name so it is saved with the playlist.
            playlist.shuffleSetting = shuffleMode.name();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // No track is current yet, so the shuffle only reorders the tracks and fills
                // originalItems.
                playlist.shuffleItems();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes the saved playlist: one JSON object with the time it was written.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a cancel set on another thread is seen by a load running in the background.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            // write needs a playlist, so a loader made this way is for loading.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it can't be read. */
        public void load(Context context, String filename) throws IOException {
            // openFileInput runs before the try, so a missing file throws FileNotFoundException
            // and leaves the state PENDING.
            InputStream in = context.openFileInput(filename);

            try {
                state = LoaderState.RUNNING;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;

                // Cancelling is checked between reads. Once cancelled, load returns with json
                // unset and the state still CANCELLED.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // The timestamp is required; without it getLong throws, and the file counts as
                // invalid.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // Only a JSON error marks the loader FAILED; a read error passes out with the
                // state unchanged.
                state = LoaderState.FAILED;
                throw new IOException("Invalid playlist file: " + e.getMessage());
            } finally {
                in.close();
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // Writes the fields that the Playlist loader constructor reads, plus the write
                // time as the timestamp.
                JSONObject saved = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("category", playlist.category).put("shuffleSetting", playlist.shuffleSetting)
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", writeItems(playlist.items));
                // originalItems exists only after a shuffle, so only then is it written.
                if (playlist.originalItems != null) {
                    saved.put("originalItems", writeItems(playlist.originalItems));
                }
                // The object is written as bare UTF-8 bytes, matching load, which reads the file
                // to its end.
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each .pls or .m3u link with the stream it
     * names. A link that can't be fetched stays as it was.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * volatile, so a cancel from another thread stops build between items.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title;
        public String description;
        public String artwork;
        public String category;
        private final String id;
        private final String name;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Adds to the tracks already there, so several calls combine their arrays.
            items.addAll(createItems(files, titles, descriptions, types));
            return this;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public Playlist build() {
            // build makes network requests on the calling thread, which on Android must not be the
            // main thread.
            state = ExpanderState.RUNNING;

            for (AudioItem item : items) {
                // Cancelling is checked before each item. A resolve already in progress finishes
                // first, within its timeouts.
                if (isCancelled()) {
                    return null;
                }
                if (isExpandable(item.url)) {
                    String stream = resolve(item.url);

                    if (stream != null) {
                        // Items are changed in place. A link that resolves to nothing keeps its
                        // url.
                        item.url = stream;
                    }
                }
            }

            // A cancel that comes during the last resolve still makes build return null.
            if (isCancelled()) {
                return null;
            }

            // The playlist takes this expander's own list, not a copy.
            Playlist playlist = new Playlist(id, name, items);
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            state = ExpanderState.DONE;
            return playlist;
        }

        /** The first File entry of a .pls, or the first url line of an .m3u; null when there is none. */
        private static String resolve(String link) {
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(link).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // The kind of file is taken from the link's ending; isExpandable admits only .pls
                // and .m3u.
                boolean pls = link.toLowerCase().endsWith(".pls");
                String line;

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (pls && line.toLowerCase().startsWith("file") && line.indexOf('=') > 0) {
                        return line.substring(line.indexOf('=') + 1).trim();
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        return line;
                    }
                }
            } catch (IOException e) {
                // Network errors and malformed urls fall through to null, which leaves the link
                // unchanged.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Also reached when the file has no matching line.
            return null;
        }
    }
}
