/*
 * Fills in retrieve for MetadataRetriever, which takes the callback: a MediaMetadataRetriever
 * reads the descriptor's byte range and fromTags turns its tags into TrackMetadata.
 */
package com.velvevan.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track through its asset descriptor.
 */
public class AssetMetadataTask extends MetadataRetriever<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata retrieve(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length pick out the track's bytes within the file that the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return fromTags(retriever);
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
