/*
 * Drives Robolectric so tests can run the SDK as a device would. newProcess resets Plot's statics
 * and routes AsyncTasks to counted threads. settle then loops over the main looper, the
 * started-service queue, the counted tasks and the SDK's HandlerThreads until all of them are
 * quiet. Started intents reach real service instances through startCommand, which keeps one
 * controller per class and records each delivery. The other helpers stand in for the manifest,
 * location, alarms, notifications and the SDK's database, and the ones that trigger work call
 * settle themselves. SERVICES and DELIVERED are shared static state, so newProcess must run before
 * each test.
 */
package com.calravik.retail.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.calravik.retail.backend.BackendReplacement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part in the tests: hands every Intent the SDK starts to its service, and runs the
 * main looper, AsyncTasks and the service threads until nothing is left to do.
 */
final class AndroidHost {
    /**
     * A cached pool gives each AsyncTask a thread at once, so no task waits behind another.
     */
    private static final ExecutorService ASYNC_TASK_THREADS = Executors.newCachedThreadPool();
    /**
     * Number of AsyncTasks handed to ASYNC_TASK_THREADS that have not yet returned; settle reads
     * it to know when they are done.
     */
    private static final AtomicInteger RUNNING_ASYNC_TASKS = new AtomicInteger();
    /**
     * One live controller per service class name, so repeated starts reach the same instance, as
     * they would on a device.
     */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * Every intent that startCommand delivered, in order; deliveredActions reads it.
     */
    private static final List<Intent> DELIVERED = new ArrayList<>();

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
        // Nulls Plot's private static fields through reflection, so the next init starts from
        // scratch.
        setStatic(Plot.class, "plot", null);
        setStatic(Plot.class, "initializationComplete", false);
        // Forgets the services and deliveries of the previous test, so lookups and
        // deliveredActions see only this one.
        SERVICES.clear();
        DELIVERED.clear();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is handed to a thread, so there is no gap in which settle
            // could see zero while the task still waits to start.
            RUNNING_ASYNC_TASKS.incrementAndGet();
            ASYNC_TASK_THREADS.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Runs in finally, so a task that throws still lowers the count and settle can
                    // finish.
                    RUNNING_ASYNC_TASKS.decrementAndGet();
                }
            });
        });
    }

    /**
     * Delivers started services to the app's services and runs the loopers until all are idle.
     */
    static void settle() {
        // Each pass idles the main looper first and then takes at most one step: deliver one
        // started service, wait for AsyncTasks, or check that every source is quiet.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedService();
            if (started != null) {
                startCommand(started);
            } else if (RUNNING_ASYNC_TASKS.get() > 0) {
                // AsyncTasks run on other threads, so this thread only yields until they finish.
                Thread.yield();
            } else if (idlePlotThreads() && shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(app()).peekNextStartedService() == null && RUNNING_ASYNC_TASKS.get() == 0) {
                // Reached only when idlePlotThreads, which runs first and may post new work
                // itself, found nothing to run, and the later checks confirm that nothing new
                // appeared.
                return;
            }
        }
        // Reached after sixty seconds of passes in which some source never became quiet.
        throw new AssertionError("The SDK did not settle");
    }

    /**
     * Makes a call on a thread of the app's own, as Plot's blocking getters require, while the
     * host keeps running the SDK.
     */
    static <T> T offMainThread(Callable<T> call) throws Exception {
        // The call runs on a fresh thread while this thread keeps settling every 10 ms, so the
        // work the call waits on still gets done.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            settle();
            Thread.sleep(10);
        }
        // Returns the call's value, or throws ExecutionException wrapping whatever the call threw.
        return task.get();
    }

    @SuppressWarnings("unchecked")
    private static void startCommand(Intent intent) {
        // The intent must name a component, because its class name is the key into SERVICES.
        String serviceName = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = SERVICES.get(serviceName);
        // Only a controller whose service called stopSelf is replaced; a live one is reused as it
        // is.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            // Android destroys a service that stopped itself; a later start creates it anew.
            service.destroy();
            service = null;
        }
        if (service == null) {
            try {
                // Builds and creates the service by reflection on its name, so only classes on the
                // test classpath can be started.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(serviceName)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError("No service " + serviceName, e);
            }
            SERVICES.put(serviceName, service);
        }
        // Recorded before delivery, so deliveredActions lists the intent even if onStartCommand
        // throws.
        DELIVERED.add(intent);
        // Every delivery uses flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * The actions (without the package namespace) of the intents delivered to PlotBackgroundService
     * since the process started; "none" for a start without one.
     */
    static List<String> deliveredActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : DELIVERED) {
            if (intent.getComponent().getClassName().equals(PlotBackgroundService.class.getName())) {
                String action = intent.getAction();
                // Example: an action ending in ".plot.internal.location_request" becomes
                // "plot.internal.location_request". An action without ".plot." gives index -1, so
                // the whole action is kept.
                actions.add(action == null ? "none" : action.substring(action.indexOf(".plot.") + 1));
            }
        }
        return actions;
    }

    /**
     * The running instance of one of the app's services.
     */
    static Service service(Class<? extends Service> serviceClass) {
        // The class must have been started since newProcess. Otherwise the lookup yields null and
        // this line throws NullPointerException.
        return SERVICES.get(serviceClass.getName()).get();
    }

    /**
     * Declares a service of the app, as its manifest would.
     */
    static void declareService(Class<? extends Service> serviceClass) {
        // Does nothing if the service is already declared.
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(new ComponentName(app(), serviceClass));
    }

    /**
     * Waits until each thread of the SDK ("plot") and of the app's IntentServices has run what is
     * queued on it; true when none had anything to run.
     */
    private static boolean idlePlotThreads() {
        boolean idle = true;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            // Only live HandlerThreads named "plot" or starting with "IntentService[" are drained;
            // all other threads are ignored.
            if (thread instanceof HandlerThread && ("plot".equals(name) || name.startsWith("IntentService[")) && thread.isAlive()) {
                // getLooper waits until the thread has prepared its looper, and returns null once
                // the thread has died.
                Looper looper = ((HandlerThread) thread).getLooper();
                // A looper is idle only while it waits for messages, so one running a message is not.
                if (looper != null && !shadowOf(looper).isIdle()) {
                    // Runs that looper's queue until it is empty. Returning false makes settle
                    // take another pass, because that work may have posted more.
                    shadowOf(looper).idle();
                    idle = false;
                }
            }
        }
        return idle;
    }

    /**
     * Starts a backend replacement with the given data file and points the SDK at it.
     */
    static BackendReplacement startBackend(String dataFile) throws Exception {
        BackendReplacement backend = new BackendReplacement(0, dataFile);
        pointAt(backend.getUrl());
        return backend;
    }

    /**
     * Points the SDK at a backend, as the app's manifest would with meta-data on the service.
     */
    static void pointAt(String backendUrl) throws Exception {
        Bundle metaData = new Bundle();
        // Goes under the key "backendUrl" and is merged with any meta-data already present.
        metaData.putString("backendUrl", backendUrl);
        addServiceMetaData(metaData);
    }

    /**
     * Adds meta-data to PlotBackgroundService's manifest entry, as the app's manifest would.
     */
    static void addServiceMetaData(Bundle metaData) throws Exception {
        ComponentName component = new ComponentName(app(), PlotBackgroundService.class);
        // PlotBackgroundService must be declared in the test manifest; otherwise getServiceInfo
        // throws NameNotFoundException.
        ServiceInfo info = app().getPackageManager().getServiceInfo(component, PackageManager.GET_META_DATA);
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        // putAll merges, so a key given twice keeps the later value and all other keys stay.
        info.metaData.putAll(metaData);
        // Writes the changed entry back, so later lookups of the service see the merged meta-data.
        shadowOf(app().getPackageManager()).addOrUpdateService(info);
    }

    /**
     * Grants the location permission and gives the LocationManager a fresh GPS fix.
     */
    static void moveTo(double latitude, double longitude) {
        moveTo(latitude, longitude, 10);
    }

    static void moveTo(double latitude, double longitude, float accuracy) {
        // Grants the permission and enables GPS on every move, so a test never has to do either
        // first.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Stamped with the current time, so the age of the fix is near zero.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * The pending alarm whose intent has the given action (without the package namespace), or null.
     */
    static ShadowAlarmManager.ScheduledAlarm pendingAlarm(String action) {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Matches the app's package name, a dot and the action against the saved intent, and
            // skips cancelled alarms. The first match wins.
            if ((app().getPackageName() + "." + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())
                    && !shadowOf(alarm.operation).isCanceled()) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Fires the pending alarm for the given action, and runs what it starts.
     */
    static void fireAlarm(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = pendingAlarm(action);
        if (alarm == null) {
            // Fails the test at once, rather than letting it wait for work that was never
            // scheduled.
            throw new AssertionError("No alarm for " + action);
        }
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).fireAlarm(alarm);
        // Runs the service start that the alarm's PendingIntent queued.
        settle();
    }

    /**
     * Starts PlotBackgroundService with an action of its own (without the package namespace), as
     * Android would for a PendingIntent or a component of the app.
     */
    static void startBackgroundService(String action) {
        // Builds an explicit intent: the action is prefixed with the package name, there is no
        // data URI, and the component is PlotBackgroundService.
        app().startService(new Intent(app().getPackageName() + "." + action, null, app(), PlotBackgroundService.class));
        settle();
    }

    /**
     * Moves the device and runs the location cycle the alarm starts.
     */
    static void walkTo(double latitude, double longitude) {
        walkTo(latitude, longitude, 10);
    }

    static void walkTo(double latitude, double longitude, float accuracy) {
        moveTo(latitude, longitude, accuracy);
        fireAlarm("plot.internal.location_request");
    }

    /**
     * The notifications the SDK has posted, oldest first.
     */
    static List<Notification> postedNotifications() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * The texts of the notifications the SDK has posted, oldest first.
     */
    static List<String> postedTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : postedNotifications()) {
            // Every posted notification must carry EXTRA_TEXT; one without it throws
            // NullPointerException here.
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    /**
     * The user taps a posted notification.
     */
    static void click(Notification notification) throws Exception {
        // Throws PendingIntent.CanceledException if the intent was cancelled.
        notification.contentIntent.send();
        settle();
    }

    /**
     * Declares an activity of the app that handles the given intent filter, as its manifest would.
     */
    static void declareActivity(String className, IntentFilter filter) {
        ComponentName component = new ComponentName(app(), className);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        // The filter can only be attached after the activity exists in the package manager.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Changes the SDK's database, as time passing would.
     */
    static void execute(String sql, Object... args) {
        // Opens the SDK's "_plot" database for this one statement, so it must already exist.
        // Closing in finally releases it even when the SQL fails.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("_plot").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
    }

    /**
     * The first column of each row a query on the SDK's database returns.
     */
    static List<String> query(String sql, String... args) {
        List<String> values = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("_plot").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The cursor closes before the database does, because try-with-resources ends before
        // finally runs.
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                // Values come back as strings, whatever their column type.
                values.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return values;
    }

    /**
     * The value the SDK stored in its settings table, or null.
     */
    static String setting(String key) {
        List<String> values = query("SELECT value FROM settings WHERE key = ?", key);
        // Only the first matching row counts, and a missing key gives null.
        return values.isEmpty() ? null : values.get(0);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Lets the test write Plot's private static fields; a null target is correct for a static
        // field.
        field.setAccessible(true);
        field.set(null, value);
    }
}
