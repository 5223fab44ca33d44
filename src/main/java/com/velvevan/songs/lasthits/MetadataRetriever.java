package com.velvevan.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A task that reads a track's metadata in the background and reports to its callback, unless it
 * was cancelled.
 */
public abstract class MetadataRetriever<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /** A result listener of another version of Audio573403; nothing here calls it. */
    public interface ResultListener {
        void onResult(TrackMetadata result);

        void onFailure(String html, int errorCode);
    }

    private final MetadataCallback callback;
    private String source;
    private String error;

    protected MetadataRetriever(MetadataCallback callback) {
        this.callback = callback;
    }

    protected abstract TrackMetadata retrieve(Params param) throws Exception;

    @Override
    protected final TrackMetadata doInBackground(Params... params) {
        source = String.valueOf(params[0]);

        try {
            return retrieve(params[0]);
        } catch (Exception e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            callback.onMetadataLoaded(source, metadata);
        } else {
            callback.onMetadataFailed(source, error);
        }
    }

    /** The artist, album and year tags, in that order, joined by ", "; none gives the empty metadata. */
    static TrackMetadata fromTags(MediaMetadataRetriever retriever) {
        StringBuilder description = new StringBuilder();
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};

        for (int key : keys) {
            String value = retriever.extractMetadata(key);

            if (value != null && value.length() > 0) {
                description.append(description.length() > 0 ? ", " : "").append(value);
            }
        }
        return description.length() > 0 ? new TrackMetadata(description.toString()) : TrackMetadata.empty();
    }
}
