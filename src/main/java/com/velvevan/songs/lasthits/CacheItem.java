package com.velvevan.songs.lasthits;

/**
 * The cache entry of one url: its download status, the name of its file in the cache directory,
 * whether that file is there (pinned), and the playback progress saved for it.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public String filename = "";
    public Status status = Status.NONE;
    public int progress;

    /** The one entry that stands for no entry. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
