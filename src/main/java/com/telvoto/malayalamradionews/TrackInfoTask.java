package com.telvoto.malayalamradionews;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks that the screens hold (and cancel) in one field. Params
 * is Object so that a String, an AssetFileDescriptor or an array of either can be passed to
 * execute.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
