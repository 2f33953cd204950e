/*
 * Points a MediaMetadataRetriever at the asset's bytes, has MetadataTask.readTags turn them into a
 * TrackInfo, and hands that result, or null on failure, to the callback given at construction.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets. The descriptor is closed when done.
 */
class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset can sit inside the packed app file, so the offset and length pick out its
            // bytes within the shared descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure yields null, which onPostExecute still passes on.
            return null;
        } finally {
            // The retriever is released before the descriptor is closed; an IOException here is
            // dropped, so the return value stands.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
