package com.velvevan.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's url is its file name inside the playlist's assets folder;
 * the others are remote urls.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. Stored by name in the saved playlist and in the track types array. */
    public enum Source {
        ASSET,
        FILE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String title;
    public String url;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String title, String url, String description, Source source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        description = in.readString();
        source = Source.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Remote tracks can be streamed, so their url is worth sharing. */
    public boolean isStreamable() {
        return source != Source.ASSET;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only a remote file can be downloaded: an asset is already here and a live stream never ends. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /** An asset's path inside assets: the playlist's folder, then the file name. */
    public String getAssetPath(String folder) {
        return (folder != null && folder.length() > 0 ? folder + "/" + url : url);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return EqualityUtils.equal(a, b);
    }

    /** Trims the url and drops a trailing '/', so "http://host/a/" and "http://host/a" match. */
    public static String normalizeUrl(String url) {
        String result = url.trim();

        return (result.endsWith("/") ? result.substring(0, result.length() - 1) : result);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.equal(title, other.title) && EqualityUtils.equal(url, other.url)
                && EqualityUtils.equal(album, other.album) && EqualityUtils.equal(artist, other.artist)
                && EqualityUtils.equal(year, other.year) && EqualityUtils.equal(description, other.description)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        return (url != null ? url.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
