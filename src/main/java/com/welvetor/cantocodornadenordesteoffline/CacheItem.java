package com.welvetor.cantocodornadenordesteoffline;

/**
 * One record of the audio cache, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    Status state = Status.NONE;
    /**
     * True once the file at filePath has been downloaded completely.
     */
    boolean downloaded;
    String filePath = "";
    int progress;

    /**
     * The record for a URI that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
