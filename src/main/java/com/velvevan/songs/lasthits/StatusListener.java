/*
 * Receives the uri of an item whose cache status has changed, along with its new status.
 */
package com.velvevan.songs.lasthits;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
