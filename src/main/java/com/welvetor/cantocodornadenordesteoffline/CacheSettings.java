package com.welvetor.cantocodornadenordesteoffline;

/**
 * The cache settings. The app has no screen to change them, so they keep these defaults.
 */
public class CacheSettings {
    static boolean enabled = true;
    static boolean autoDownloadEnabled = true;

    /**
     * False turns caching off: nothing is downloaded or deleted, and downloaded marks are cleared.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * True makes the screens request again the downloads left QUEUED.
     */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
