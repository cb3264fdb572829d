package com.beldario.appid0.helper;

import android.os.AsyncTask;
import android.util.Log;

/**
 * AsyncTask whose work may throw: the error is handed to onCatch on the UI thread, a result to
 * onFinish.
 */
public abstract class SaneAsyncTask<T> extends AsyncTask<Void, Integer, T> {

    private static final String TAG = "SaneAsyncTask";

    private Throwable error;

    public abstract T performTask() throws Exception;

    @Override
    protected T doInBackground(Void... params) {
        try {
            return performTask();
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (error != null) {
            onCatch(error);
        } else {
            onFinish(result);
        }
    }

    public void onCatch(Throwable t) {
        Log.e(TAG, "performTask failed", t);
    }

    public void onFinish(T result) {
        Log.d(TAG, "onFinish: " + result);
    }
}
