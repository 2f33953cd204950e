/*
 * Runnable that closes the owner's track-info progress dialog and then shows a long toast saying
 * the track info could not be fetched.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.widget.Toast;

final class TrackInfoFailedRunnable
  implements Runnable
{
  private final Audio203395 owner;

  TrackInfoFailedRunnable(Audio203395 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio203395.DIALOG_GETTING_TRACK_INFO);
    // The progress dialog is closed before the message appears.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
