/*
 * Reads the saved playback type from the app's private preferences, or STREAM when none is saved;
 * a saved name must match a PlaybackType constant.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.content.Context;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlaybackType getPlaybackType(Context context) {
        String name = context.getSharedPreferences("com.welvetor.cantocodornadenordesteoffline.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playbackType", PlaybackType.STREAM.name());
        return PlaybackType.valueOf(name);
    }
}
