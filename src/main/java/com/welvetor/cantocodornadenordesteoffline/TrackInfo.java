package com.welvetor.cantocodornadenordesteoffline;

/**
 * The tags read from a track. A tag the track lacks is null.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
