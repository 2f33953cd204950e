package com.welvetor.cantocodornadenordesteoffline;

final class TrackInfoReadyCallback implements TrackInfoCallback {
  private final Audio203395 owner;
  private final AudioItem item;

  TrackInfoReadyCallback(Audio203395 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo tags) {
    // Closes dialog 3 and clears old values before filling the track info. Dialog 2 opens only
    // after the view has been bound and refreshed.
    owner.removeDialog(3);

    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;

    // Without tags, the artist, album and year show as empty strings rather than null.
    if (tags != null) {
      owner.trackInfoArtist = tags.artist;
      owner.trackInfoAlbum = tags.album;
      owner.trackInfoYear = tags.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.bindTrackInfo();

    owner.showingTrackInfo = true;
    owner.refreshTrackInfoView();
    owner.showDialog(2);
  }
}
