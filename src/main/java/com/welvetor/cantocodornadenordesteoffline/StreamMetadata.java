package com.welvetor.cantocodornadenordesteoffline;

/**
 * A live stream's server statistics, as StreamMetadataTask reads them from the stream's status page.
 */
class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * The one "no data" instance. Callers compare with it by identity.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing, or "" when the server names none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
