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
    owner.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the message appears.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
