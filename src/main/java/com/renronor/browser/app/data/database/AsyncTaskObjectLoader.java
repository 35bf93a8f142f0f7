package com.renronor.browser.app.data.database;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that runs loadInBackground on a worker thread and keeps its last result, which it
 * delivers again when restarted instead of loading anew (until the content changes).
 */
public abstract class AsyncTaskObjectLoader<T> extends AsyncTaskLoader<T> {

    private T data;

    public AsyncTaskObjectLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }
}
