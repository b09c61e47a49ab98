package com.symetix.neoapplib.utils;

import android.os.AsyncTask;

public class AppUtils {

    /**
     * Starts the task on the shared thread pool, so a long download does not hold back the others.
     */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
