package com.welvetor.cantocodornadenordesteoffline;

/**
 * Access to the audio cache records, each kept under the URI of its track.
 */
public interface CacheInfoHolder {
    void setListener(Listener listener);

    boolean hasItem(String fileName);

    boolean isCached(String fileName);

    CacheItem.Status getState(String fileName);

    String getFilePath(String fileName);

    String getTempPath(String fileName);

    String getCacheDirectory();

    CacheItem getItem(String fileName);

    void setProgress(String fileName, int progress);

    void setProgressWithStatus(String fileName, int progress, CacheItem.Status newStatus);

    void setStatus(String fileName, CacheItem.Status newStatus);

    void setFilePath(String fileName, String filePath);

    void setDownloaded(String fileName, boolean downloaded);

    String generatePath(String fileName);

    /**
     * Told of every status set on an item.
     */
    interface Listener {
        void onStatusChanged(String fileName, CacheItem.Status newStatus);
    }
}
