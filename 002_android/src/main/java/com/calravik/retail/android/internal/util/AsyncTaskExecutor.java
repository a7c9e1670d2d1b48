/*
 * Starts an AsyncTask. On API 11 and above it runs on the shared thread pool, so several tasks can
 * run in parallel; on older versions it uses plain execute.
 */
package com.calravik.retail.android.internal.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskExecutor {

    public static <A, B, C> void executeAsyncTask(final AsyncTask<A, B, C> task, final A... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ParallelAsyncTaskExecutor.executeParallel(task, params);
        } else {
            SerialAsyncTaskExecutor.executeSerial(task, params);
        }
    }

    private static class SerialAsyncTaskExecutor {
        static <A, B, C> void executeSerial(final AsyncTask<A, B, C> task, final A... params) {
            task.execute(params);
        }
    }

    /**
     * Kept in its own nested class so the API 11 executor call is only reached after the version
     * check in executeAsyncTask has passed.
     */
    @TargetApi(11)
    private static class ParallelAsyncTaskExecutor {
        static <A, B, C> void executeParallel(final AsyncTask<A, B, C> task, final A... params) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
}
