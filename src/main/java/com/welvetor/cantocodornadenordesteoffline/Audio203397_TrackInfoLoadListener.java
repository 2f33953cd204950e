/*
 * Receives stream metadata results and passes them to the owner together with the item given at
 * construction, and records the URL for the listed error codes.
 */
package com.welvetor.cantocodornadenordesteoffline;

final class Audio203397_TrackInfoLoadListener implements StreamMetadataTask.Listener {
    final Audio203397 owner;
    final AudioItem item;

    Audio203397_TrackInfoLoadListener(Audio203397 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onErrorReported(String url, int code) {
        // Only codes -3 and -1 keep the stream URL in lastBadStreamUrl. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                // The field is overwritten each time, so it holds only the latest matching URL.
                owner.lastBadStreamUrl = url;
                break;
            default:
                break;
        }
    }
}
