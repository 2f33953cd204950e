/*
 * Fallback display: closes dialog 3, refreshes the list, fills the info fields from the item's own
 * title and description, and opens dialog 2.
 */
package com.welvetor.cantocodornadenordesteoffline;

final class Audio203397_TrackInfoFallbackRunnable implements Runnable {
    final Audio203397 owner;
    final AudioItem item;

    Audio203397_TrackInfoFallbackRunnable(Audio203397 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.refreshList();
        owner.infoTitle = item.title;
        // These fields are cleared so values from an earlier track do not show.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
