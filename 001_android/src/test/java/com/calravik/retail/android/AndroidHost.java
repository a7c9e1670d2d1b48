package com.calravik.retail.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part in the tests: hands every Intent the SDK starts to its service, and runs the
 * main looper, AsyncTasks and the SDK's "plot" thread until nothing is left to do.
 */
final class AndroidHost {
    private static final ExecutorService ASYNC_TASK_THREADS = Executors.newCachedThreadPool();
    private static final AtomicInteger RUNNING_ASYNC_TASKS = new AtomicInteger();
    private static ServiceController<PlotBackgroundService> backgroundService;

    private AndroidHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process: Plot keeps its proxy in static fields. AsyncTasks run on threads the host
     * counts, so it can wait for them.
     */
    static void newProcess() throws Exception {
        setStatic(Plot.class, "plot", null);
        setStatic(Plot.class, "initializationComplete", false);
        backgroundService = null;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            RUNNING_ASYNC_TASKS.incrementAndGet();
            ASYNC_TASK_THREADS.execute(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING_ASYNC_TASKS.decrementAndGet();
                }
            });
        });
    }

    /**
     * Delivers started services and runs the loopers until all are idle.
     */
    static void settle() {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedService();
            if (started != null) {
                startCommand(started);
            } else if (RUNNING_ASYNC_TASKS.get() > 0) {
                Thread.yield();
            } else if (!idlePlotThreads()) {
                return;
            }
        }
        throw new AssertionError("The SDK did not settle");
    }

    private static void startCommand(Intent intent) {
        String serviceName = intent.getComponent().getClassName();
        if (!serviceName.equals(PlotBackgroundService.class.getName())) {
            throw new AssertionError("No test runs " + serviceName);
        }
        if (backgroundService == null) {
            backgroundService = Robolectric.buildService(PlotBackgroundService.class).create();
        }
        backgroundService.withIntent(intent).startCommand(0, 1);
    }

    private static boolean idlePlotThreads() {
        boolean worked = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "plot".equals(thread.getName()) && thread.isAlive()) {
                Looper looper = ((HandlerThread) thread).getLooper();
                if (looper != null && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    worked = true;
                }
            }
        }
        return worked;
    }

    /**
     * The value the SDK stored in its settings table, or null.
     */
    static String setting(String key) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("_plot").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT value FROM settings WHERE key = ?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
