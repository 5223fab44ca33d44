package com.velvevan.songs.lasthits;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by url. Downloaded files live in getDirectory() on external
 * storage; an entry keeps only the file's name. Status changes go to statusListener.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /** Stands for no map; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    MapListener mapListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.velvevan.songs.lasthits/files/AudioCache";
    }

    /** The file name for a url: its own name, made unique by the url's hash. */
    public String generateFileName(String fromUri) {
        return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    private synchronized CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);

        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        obtain(fromUri).status = status;

        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public void setFlag(String fromUri, boolean isSet) {
        obtain(fromUri).pinned = isSet;
    }

    public void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setPath(String fromUri, String filename) {
        obtain(fromUri).filename = filename;
    }

    /** The full path of the url's file, "" when it has none. */
    public String getPath(String fromUri) {
        String filename = getItem(fromUri).filename;
        return (filename != null && filename.length() > 0 ? getDirectory() + "/" + filename : "");
    }

    /** True when the url's file was downloaded and not removed since. */
    public boolean isCached(String fromUri) {
        CacheItem item = getItem(fromUri);
        return (item.pinned && item.filename != null && item.filename.length() > 0);
    }

    /**
     * Adds the other map's entries for urls this one lacks. Where both hold a downloaded file for
     * a url, this map's is kept and the other file is deleted.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());

                if (mine == null) {
                    items.put(entry.getKey(), entry.getValue());
                } else if (isCached(entry.getKey()) && other.isCached(entry.getKey()) && !mine.filename.equals(entry.getValue().filename)) {
                    String path = other.getPath(entry.getKey());
                    boolean deleted = new File(path).delete();

                    if (mapListener != null) {
                        mapListener.onFileDeleted(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.filename != null ? item.filename : "");
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    public synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();

        for (int i = 0; i < count; i++) {
            CacheItem item = obtain(in.readUTF());
            item.pinned = in.readBoolean();
            item.filename = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid cache status: " + e.getMessage());
            }
            item.progress = in.readInt();
        }
    }
}
