package com.obdaro.android.common;

import android.os.AsyncTask;

/** Runs AsyncTasks on the shared thread pool rather than one after another. */
public enum TaskUtils {
    /**
     * No constants: the enum only holds the static helper and cannot be made.
     */
    ;

    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> T execute(T task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return task;
    }
}
