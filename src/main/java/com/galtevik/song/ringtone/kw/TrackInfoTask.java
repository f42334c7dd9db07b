package com.galtevik.song.ringtone.kw;

import android.os.AsyncTask;

/**
 * A track-info fetch, held by the screens in one field so that the progress dialog can cancel it.
 * A cancelled task tells its listener nothing: AsyncTask then calls onCancelled in place of
 * onPostExecute.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
