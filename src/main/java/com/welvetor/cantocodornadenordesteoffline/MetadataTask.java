/*
 * Reads a track's title, artist, album and year tags from a URL and hands them to the callback.
 * doInBackground opens the source with MediaMetadataRetriever and passes it to readTags.
 * onPostExecute then delivers the result, which is null when the source cannot be opened or read,
 * or when it has none of those four tags.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the track at a URL.
 */
class MetadataTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    MetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the request carries no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any RuntimeException from opening the source or reading its tags ends as a null
            // result rather than an exception.
            return null;
        } finally {
            try {
                // Runs on success and on failure, so the retriever is released either way. An
                // IOException here is ignored because the result is already decided.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }

    /**
     * Null when the source has none of the title, artist, album and year tags.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for each tag the source lacks, so a partly tagged track keeps
        // the tags it has and null for the rest.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if ((info.title == null) && (info.artist == null) && (info.album == null) && (info.year == null)) {
            return null;
        }
        return info;
    }
}
