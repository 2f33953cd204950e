package com.welvetor.cantocodornadenordesteoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache records, keyed by track URI. It travels as a Parcelable between
 * AudioCacheService, AudioCacheSaver and AudioCacheLoader; the listener does not travel with it.
 */
public class AudioCacheMap implements CacheInfoHolder, Parcelable {
    /**
     * Shared instance that is never used as a live map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final HashMap<String, CacheItem> items = new HashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            CacheItem item = new CacheItem();
            item.state = CacheItem.Status.valueOf(in.readString());
            item.downloaded = in.readInt() != 0;
            item.filePath = in.readString();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    /**
     * The record for the key, created when it is missing, so that a first write starts tracking
     * the URI.
     */
    private CacheItem item(final String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(final String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(final String fileName) {
        return items.containsKey(fileName) && items.get(fileName).downloaded;
    }

    @Override
    public CacheItem.Status getState(final String fileName) {
        return getItem(fileName).state;
    }

    @Override
    public String getFilePath(final String fileName) {
        return getItem(fileName).filePath;
    }

    /**
     * The file the download is written to before it is moved to the file path.
     */
    @Override
    public String getTempPath(final String fileName) {
        String filePath = getFilePath(fileName);
        return filePath.length() > 0 ? filePath + ".tmp" : "";
    }

    /**
     * java.io.tmpdir, which Android sets to the app's cache directory, is the one app folder that
     * can be found without a Context.
     */
    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public CacheItem getItem(final String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setProgress(final String fileName, final int progress) {
        item(fileName).progress = progress;
    }

    @Override
    public void setProgressWithStatus(final String fileName, final int progress, final CacheItem.Status newStatus) {
        item(fileName).progress = progress;
        setStatus(fileName, newStatus);
    }

    @Override
    public void setStatus(final String fileName, final CacheItem.Status newStatus) {
        item(fileName).state = newStatus;
        if (listener != null) {
            listener.onStatusChanged(fileName, newStatus);
        }
    }

    @Override
    public void setFilePath(final String fileName, final String filePath) {
        item(fileName).filePath = filePath;
    }

    @Override
    public void setDownloaded(final String fileName, final boolean downloaded) {
        item(fileName).downloaded = downloaded;
    }

    /**
     * A file in the cache directory named after the URI's hash.
     */
    @Override
    public String generatePath(final String fileName) {
        return new File(getCacheDirectory(), Integer.toHexString(fileName.hashCode())).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue().state.name());
            out.writeInt(entry.getValue().downloaded ? 1 : 0);
            out.writeString(entry.getValue().filePath);
            out.writeInt(entry.getValue().progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
