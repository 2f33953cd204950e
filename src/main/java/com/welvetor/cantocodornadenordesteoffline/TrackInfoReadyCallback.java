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
    // Closes the progress dialog and clears old values before filling the track info. The info
    // dialog opens only after the view has been bound and refreshed.
    owner.removeDialog(Audio203395.DIALOG_GETTING_TRACK_INFO);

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
    owner.showDialog(Audio203395.DIALOG_TRACK_INFO);
  }
}
