/*
 * Loads the data file through the experiment manager on an AsyncTask run on the shared executor,
 * then reports success through a LoadCallback. The caller may block until the task ends.
 * loaderTask is assigned once and never cleared in this class, so each call to loadData after the
 * first is logged and ignored.
 */
package com.optimizely.runtime;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.optimizely.Optimizely;
import com.optimizely.utils.ExecutorProvider;

import java.util.concurrent.ExecutionException;

public class DataFileLoader {

    private static final String TAG = "DataFileLoader";
    private final Optimizely optimizely;
    private LoaderTask loaderTask;

    public DataFileLoader(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void executeLoader(LoaderTask task, boolean doSync) {
        task.executeOnExecutor(ExecutorProvider.getExecutor());
        // With doSync the calling thread waits in get() until doInBackground returns.
        if (doSync) {
            try {
                // Block until the loader task has finished
                task.get();
            } catch (InterruptedException e) {
                optimizely.log(true, TAG, "Loader tasked interrupted before finishing.");
                // Passing false does not interrupt the worker, but it marks the task cancelled, so
                // the isCancelled check in doInBackground keeps the callback from firing a second
                // time.
                task.cancel(false);
                task.callback.onDataLoaded(false);
            } catch (ExecutionException e) {
                optimizely.logDebugMessage(TAG, "Loader task interrupted with %s", e.getMessage());
                // doInBackground threw, so failure is reported here on the calling thread instead.
                task.callback.onDataLoaded(false);
            }
        }
    }

    public void loadData(LoadCallback callback, boolean doSync) {
        if (loaderTask == null) {
            // Instantiate a new task to perform the loading off the main thread.
            loaderTask = new LoaderTask(callback);
            executeLoader(loaderTask, doSync);
        } else {
            optimizely.logDebugMessage(TAG, "Loading data file already in progress; Skipping this load request.");
        }
    }

    private class LoaderTask extends AsyncTask<Void, Void, Void> {

        final LoadCallback callback;

        public LoaderTask(LoadCallback loadCallback) {
            callback = loadCallback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The callback runs on the executor thread, not the main thread, unless the wait for
            // the task was interrupted and has reported already.
            boolean loaded = optimizely.getExperimentManager().loadDataFile();
            // Skipped when an interrupted wait has already reported failure.
            if (!isCancelled()) {
                callback.onDataLoaded(loaded);
            }
            return null;
        }
    }
}
