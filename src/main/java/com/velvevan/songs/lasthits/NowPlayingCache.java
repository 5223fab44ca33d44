package com.velvevan.songs.lasthits;

/**
 * The cache entry of the track that is playing. Audio573403 only holds and clears a reference.
 */
public class NowPlayingCache {
}
