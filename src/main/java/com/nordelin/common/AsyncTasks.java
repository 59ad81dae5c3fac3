package com.nordelin.common;

import android.os.AsyncTask;

public class AsyncTasks {

    /**
     * Runs the task on the shared thread pool, so several tasks can run at once.
     */
    @SafeVarargs
    public static <P> void safeExecuteOnExecutor(AsyncTask<P, ?, ?> asyncTask, P... params) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
