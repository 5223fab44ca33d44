/*
 * Reads the artist, album and year tags of the track at a url in the background, through the
 * platform's MediaMetadataRetriever.
 */
package com.velvevan.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its url.
 */
public class MediaMetadataTask extends MetadataRetriever<String> {

    public MediaMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata retrieve(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The empty header map sends the request with no extra headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return fromTags(retriever);
        } finally {
            // Releasing in finally frees the retriever whether reading the tags succeeds or
            // throws.
            retriever.release();
        }
    }
}
