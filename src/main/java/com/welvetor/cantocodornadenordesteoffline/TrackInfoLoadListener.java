package com.welvetor.cantocodornadenordesteoffline;

final class TrackInfoLoadListener implements StreamMetadataTask.Listener {
  private final Audio203395 owner;
  private final AudioItem item;

  TrackInfoLoadListener(Audio203395 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataReady(StreamMetadata trackMetadata) {
    owner.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onErrorReported(String url, int code) {
    // Only failure codes -3 and -1 keep the stream URL in the owner's lastBadStreamUrl. Every other
    // code is ignored.
    switch (code) {
      case -3: case -1:
        owner.lastBadStreamUrl = url;
      break;
    }
  }
}
