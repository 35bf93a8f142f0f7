/*
 * Base for the database tasks: subclasses supply doInBackground, and onPostExecute hands the
 * result to an optional listener on the main thread. A null listener means the result is dropped.
 */
package com.renronor.browser.app.data.database;

import android.os.AsyncTask;

import org.jetbrains.annotations.Nullable;

public abstract class AsyncTaskDatabaseExecutor<A, B, C> extends AsyncTask<A, B, C> {

    protected OnResultListener<C> onResultListener;

    public AsyncTaskDatabaseExecutor(@Nullable OnResultListener<C> onResultListener) {
        this.onResultListener = onResultListener;
    }

    @Override
    protected void onPostExecute(C c) {
        super.onPostExecute(c);
        if (onResultListener != null) {
            onResultListener.onResult(c);
        }
    }

    public interface OnResultListener<T> {
        void onResult(T t);
    }
}
