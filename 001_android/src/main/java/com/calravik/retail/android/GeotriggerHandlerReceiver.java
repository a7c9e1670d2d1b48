/*
 * Turns handler intents into calls to the subclass's handleGeotriggers and reports back which
 * geotriggers were handled. onHandleIntent checks the action, unpacks a batch through
 * GeotriggerHandlerUtil.getBatch, passes its geotriggers to the subclass, then gives the returned
 * list to Batch.markGeotriggersHandled. For intents built by createTestHandlerIntent, the batch
 * stores the result under the intent's random test id through storeTestResult.
 * getTestedGeotriggersForIntent waits on a shared lock until that entry appears.
 */
package com.calravik.retail.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A geotrigger handler implementation that relies on {@link IntentService}. May be overridden to
 * provide a better implementation.
 */
public abstract class GeotriggerHandlerReceiver extends IntentService implements GeotriggerHandler {
    private static final String LOG_TAG = "Plot/GeotriggerHandlerReceiver";

    /**
     * Shared by all instances; supplies test ids from 0 to Integer.MAX_VALUE - 1, since nextInt
     * excludes its bound.
     */
    private static final Random random = new Random();

    // Keeps track of test results.
    private static final Map<String, List<Geotrigger>> testResults =
            new HashMap<String, List<Geotrigger>>(0);
    /**
     * Guards testResults and is the monitor that storeTestResult notifies and
     * getTestedGeotriggersForIntent waits on.
     */
    private static final Object testResultsLock = new Object();

    /**
     * Used by getBatch for logging and for starting the service; it is the service itself unless
     * setContext replaces it.
     */
    private Context context;

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public GeotriggerHandlerReceiver() {
        super("GeotriggerHandlerReceiver");
        context = this;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Any exception from unpacking, from the subclass or from marking is logged and swallowed,
        // so the handled list is then never reported for this intent.
        try {
            if (!GeotriggerHandlerUtil.isGeotriggerHandlerIntent(intent)) {
                Logger.info(LOG_TAG, "GeotriggerHandlerReceiver started with unknown action: %s",
                        intent.getAction());
                return;
            }

            GeotriggerHandlerUtil.Batch batch = GeotriggerHandlerUtil.getBatch(intent, context);
            List<Geotrigger> allGeotriggers = batch.getGeotriggers();
            // The subclass gets a fresh copy from getGeotriggers, so removing entries from it
            // leaves the full list sent with the result unchanged.
            List<Geotrigger> handledGeotriggers = handleGeotriggers(allGeotriggers);
            // A batch may be marked only once; each intent builds its own batch, so this single
            // call never trips that guard.
            batch.markGeotriggersHandled(handledGeotriggers);
        } catch (Exception e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Unhandled exception in onHandleIntent",
                    e);
        }
    }

    void setContext(Context context) { // For unit tests.
        this.context = context;
    }

    /**
     * Invoked whenever an intent is received containing the geotriggers passed in by Plot. It
     * should return a list of the handled geotriggers.
     */
    public abstract List<Geotrigger> handleGeotriggers(List<Geotrigger> geotriggers);

    // Only used internally, to test Plot
    public static Intent createTestHandlerIntent(List<Geotrigger> geotriggersToHandle) {
        Intent geotriggerIntent = new Intent();
        geotriggerIntent.setAction("com.calravik.retail.android.plot.HandleGeotriggers");

        ArrayList<Geotrigger> geotriggers = new ArrayList<Geotrigger>(geotriggersToHandle.size());
        for (Geotrigger geotrigger : geotriggersToHandle) {
            geotriggers.add(geotrigger);
        }

        // The batch built from this intent stores its result under this id, which is how the
        // waiting test finds it.
        String testId = Integer.toString(random.nextInt(Integer.MAX_VALUE));
        geotriggerIntent.putExtra("testId", testId);

        geotriggerIntent.putParcelableArrayListExtra("geotriggers", geotriggers);
        return geotriggerIntent;
    }

    // Only used internally, to test Plot
    public static List<Geotrigger> getTestedGeotriggersForIntent(Intent intent) {
        synchronized (testResultsLock) {
            // Up to three checks with at most one second of waiting between them; wait releases
            // the lock so storeTestResult can run, and its notifyAll ends the wait early.
            for (int i = 0; i < 3; i++) {
                List<Geotrigger> result = testResults.get(intent.getStringExtra("testId"));
                if (result != null) return result;
                try {
                    testResultsLock.wait(1000);
                } catch (InterruptedException ignored) {
                    // An interrupt gives up at once and reports no result.
                    return null;
                }
            }
            // Even though the test has gotten 3 seconds to run, it has run for so long that we
            // are going to give up.
            // Because we have recently been waiting 3 seconds for a potential result, we can look at
            // the result of the test one last time. Note that this variable may be null!
            return testResults.get(intent.getStringExtra("testId"));
        }
    }

    // used internally
    static void storeTestResult(String testId, List<Geotrigger> geotriggers) {
        synchronized (testResultsLock) {
            // A second result for the same id replaces the first.
            testResults.put(testId, geotriggers);
            testResultsLock.notifyAll();
        }
    }
}
