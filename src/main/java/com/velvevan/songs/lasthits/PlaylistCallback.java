package com.velvevan.songs.lasthits;

/**
 * Hands over the details of a track. Only TrackInfoCallback, from another version of the activity,
 * implements it.
 */
interface PlaylistCallback {
    void onTrackInfo(AudioItem trackinfo);
}
