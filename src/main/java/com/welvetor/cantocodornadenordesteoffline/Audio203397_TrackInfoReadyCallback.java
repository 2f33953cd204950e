/*
 * Fills the owner's info fields from the item and the loaded track info, then refreshes the views
 * and list and opens dialog 2 after closing dialog 3.
 */
package com.welvetor.cantocodornadenordesteoffline;

final class Audio203397_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio203397 owner;
    final AudioItem item;

    Audio203397_TrackInfoReadyCallback(Audio203397 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    /**
     * A null trackInfo sets artist, album and year to empty, so values from a previous track are
     * not shown.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        // The title and description always come from the item, not from trackInfo.
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // Always cleared on this path, as no stream metadata is involved.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshList();
        owner.showDialog(2);
    }
}
