package com.welvetor.cantocodornadenordesteoffline;

/**
 * Gets the result of MetadataTask or AssetMetadataTask on the main thread: null when the track has
 * no tags or could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
