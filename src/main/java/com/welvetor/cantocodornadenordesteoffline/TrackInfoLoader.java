package com.welvetor.cantocodornadenordesteoffline;

import android.os.AsyncTask;

/**
 * Common type of the track info tasks, so a screen can keep whichever one runs and cancel it.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
