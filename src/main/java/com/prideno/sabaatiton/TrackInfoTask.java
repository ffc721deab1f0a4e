package com.prideno.sabaatiton;

import android.os.AsyncTask;

/**
 * The track-info lookups that a screen runs for its info dialog and cancels with cancel(true) when
 * the dialog goes. A cancelled task calls its listener no more.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
