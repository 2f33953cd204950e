package com.welvetor.cantocodornadenordesteoffline;

/**
 * How tracks are played: streamed from their source.
 */
enum PlaybackType {
    STREAM
}
