package com.velvevan.songs.lasthits;

/**
 * Receives the result of a metadata task on the main thread. source is what the task read: a url,
 * or the asset's descriptor.
 */
public interface MetadataCallback {
    void onMetadataLoaded(String source, TrackMetadata metadata);

    void onMetadataFailed(String source, String message);
}
