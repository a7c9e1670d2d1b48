package com.calravik.retail.android.internal.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Executes AsyncTasks on the AsyncTask thread pool executor where
 * available (API 11 and up), falling back to a plain execute on
 * older devices.
 */
public class AsyncTaskCompat {
    private static class AsyncTaskOld {
        public static <A, B, C> void execute(AsyncTask<A, B, C> asyncTask, A... args) {
            asyncTask.execute(args);
        }
    }

    /**
     * Kept in its own class so the API 11 method is referenced only when this class is used on API
     * 11 and up.
     */
    @TargetApi(11)
    private static class AsyncTaskOnThreadPool {
        public static <A, B, C> void execute(AsyncTask<A, B, C> asyncTask, A... args) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    public static <A, B, C> void execute(AsyncTask<A, B, C> asyncTask, A... args) {
        // From Honeycomb on, plain execute runs tasks one at a time. The pool executor lets them
        // run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AsyncTaskOnThreadPool.execute(asyncTask, args);
        } else {
            AsyncTaskOld.execute(asyncTask, args);
        }
    }
}
