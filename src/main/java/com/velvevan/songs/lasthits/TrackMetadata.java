package com.velvevan.songs.lasthits;

/**
 * What a metadata task found for a track: a description, and for a live stream its server's
 * status and listener counts.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String description;

    public TrackMetadata(String description) {
        this.description = description;
    }

    /** The one instance that stands for no metadata; callers compare with it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
