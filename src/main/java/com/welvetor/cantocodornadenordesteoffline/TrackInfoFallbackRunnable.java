/*
 * Runnable that closes the owner's track-info progress dialog, clears and redraws the track-info
 * view, fills only title and description from the given item with other fields blank, binds them,
 * then opens the track-info dialog.
 */
package com.welvetor.cantocodornadenordesteoffline;

final class TrackInfoFallbackRunnable
  implements Runnable
{
  private final Audio203395 owner;
  private final AudioItem item;

  TrackInfoFallbackRunnable(Audio203395 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio203395.DIALOG_GETTING_TRACK_INFO);
    owner.resetTrackInfo();
    owner.refreshTrackInfoView();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.bindTrackInfo();
    // The flag is set before the dialog is shown.
    owner.showingTrackInfo = true;
    owner.showDialog(Audio203395.DIALOG_TRACK_INFO);
  }
}
