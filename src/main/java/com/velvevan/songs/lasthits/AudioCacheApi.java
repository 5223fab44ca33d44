/*
 * Every call is keyed by the track's source url, and either changes one entry's progress, status
 * or flag, starts or deletes a download, or asks about the entry and its file.
 */
package com.velvevan.songs.lasthits;

import android.app.PendingIntent;

/**
 * What clients of the audio cache service call on it once bound.
 */
public interface AudioCacheApi {
    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean isSet);

    boolean deleteItem(String fromUri);

    boolean downloadItem(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean isCached(String fromUri);

    boolean hasItem(String fromUri);

    String getItemPath(String fromUri);

    CacheItem getItem(String fromUri);
}
