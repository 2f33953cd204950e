/*
 * Runs on the owner's thread handling to close dialog 3 and show a long toast saying the track
 * info could not be retrieved.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.widget.Toast;

final class Audio203397_TrackInfoFailedRunnable implements Runnable {
    final Audio203397 owner;

    Audio203397_TrackInfoFailedRunnable(Audio203397 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
