package com.calravik.retail.android.internal.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calravik.retail.android.internal.dao.sqlite.SqLiteConnectionHelper;
import com.calravik.retail.android.internal.util.Logger;

import java.util.LinkedList;

/**
 * Service to perform callbacks after db initialization has performed.
 */
public class BasicDatabaseInitializationService implements DatabaseInitializationService {
    private final static String LOG_TAG = "Plot/BasicDatabaseInitializationService";

    private final SqLiteConnectionHelper connectionHelper;
    private final Context context;

    /**
     * Written on the database thread in onLooperPrepared and read from caller threads. It stays
     * null until that looper is ready.
     */
    private Handler handler;
    private final LinkedList<DatabaseInitializationCompleteCallback> todoOnComplete = new LinkedList<>();
    private final Object taskListLock = new Object();
    /**
     * Becomes true the first time the database is closed without error, even if a callback threw,
     * and stays true afterwards.
     */
    private volatile boolean completed = false;
    private HandlerThread handlerThread;

    private void startHandler() {
        if (this.handlerThread != null)
            return;
        this.handlerThread = new DbThread();
        this.handlerThread.start();
    }

    private void activateHandler() {
        // Read into a local once, so the null check and the send use the same value. If it is
        // still null, the message that onLooperPrepared sends picks up the queued callback.
        Handler h = this.handler;
        if (h != null)
            h.sendEmptyMessage(0);
    }

    public BasicDatabaseInitializationService(SqLiteConnectionHelper connectionHelper, Context context) {
        this.context = context;
        this.connectionHelper = connectionHelper;
    }

    @Override
    public void doWhenInitialized(DatabaseInitializationCompleteCallback callback) {
        synchronized (taskListLock) {
            startHandler();
            todoOnComplete.add(callback);
        }
        activateHandler();
    }

    /**
     * This only queues the callback. If no thread has been started yet, the callback waits until a
     * later doWhenInitialized call starts one.
     */
    @Override
    public void doWhenInitializedWithoutStarting(DatabaseInitializationCompleteCallback callback) {
        synchronized (taskListLock) {
            todoOnComplete.add(callback);
        }
        activateHandler();
    }

    public boolean hasPendingWork() {
        synchronized (taskListLock) {
            return !this.completed || !this.todoOnComplete.isEmpty();
        }
    }

    private class DbThread extends HandlerThread {
        public DbThread() {
            super("plot");
        }

        /**
         * A Handler built without a Looper argument binds to the current thread's looper, so this
         * handler runs every callback on the database thread.
         */
        @SuppressLint("HandlerLeak")
        @Override
        protected void onLooperPrepared() {
            //must be called after Looper.prepare()
            BasicDatabaseInitializationService.this.handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    synchronized (taskListLock) {
                        // Several messages can arrive for one batch. After the first message
                        // empties the queue, the rest return here without opening the database.
                        if (todoOnComplete.isEmpty()) {
                            return;
                        }
                    }
                    try {
                        Logger.debug(LOG_TAG, "DB being initialized");
                        SQLiteDatabase db = connectionHelper.open();
                        try {
                            while (true) {
                                DatabaseInitializationCompleteCallback callback;
                                synchronized (taskListLock) {
                                    if (todoOnComplete.isEmpty()) {
                                        break;
                                    }
                                    // Each callback is taken under the lock but run outside it.
                                    // Callbacks can therefore queue more work, and this same loop
                                    // runs it.
                                    callback = todoOnComplete.removeFirst();
                                }
                                Logger.debug(LOG_TAG, "Performing task -> %s", callback.getClass().getName());
                                callback.onUpdateComplete();
                            }
                        } finally {
                            // If a callback throws, the loop stops and the database is still
                            // closed here. The remaining callbacks stay queued until the next
                            // message.
                            if (db != null) {
                                try {
                                    db.close();
                                    completed = true;
                                    Logger.debug(LOG_TAG, "Closing DB");
                                } catch (Exception e) {
                                    Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to close DB connection", e);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        Logger.publicErrorWithThrowable(context, LOG_TAG, "Unhandled exception in onPostExecute", e);
                    }
                }
            };
            handler.sendEmptyMessage(0);
        }
    }
}
