/*
 * Unpacks the geotriggers carried by a handler intent into a Batch and sends the handler's answer
 * back. getBatch reads the parcelable list and the optional test id, and the Batch keeps the full
 * list. markGeotriggersHandled may run once: with no test id it starts PlotBackgroundService with
 * both the handled list and the full list. With a test id it stores a copy of the handled list
 * through GeotriggerHandlerReceiver.storeTestResult, where a waiting test can read it.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.OptionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods used to implement custom geotrigger handlers.
 */
public final class GeotriggerHandlerUtil {
    private static final String LOG_TAG = "Plot/GeotriggerHandlerUtil";

    private GeotriggerHandlerUtil() {
    }

    /**
     * Returns a {@link Batch} representing the Intent received from Plot. This
     * object can be used to access the geotriggers that should be handled.
     * <p>
     * <p>The {@code context} argument is used to log debug information.</p>
     *
     * @param context context used for logging
     * @throws NullPointerException  if {@code context} is {@code null}
     */
    public static Batch getBatch(Intent intent, Context context) {
        if (context == null) throw new NullPointerException("context");

        // The class loader must be set before any extra is read, so the parcelables can be rebuilt
        // as Geotrigger objects.
        intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());

        ArrayList<Geotrigger> geotriggers = new ArrayList<Geotrigger>();
        // The intent must carry a "geotriggers" list, or this loop throws NullPointerException; an
        // element of another type throws ClassCastException.
        for (Parcelable bundle : intent.getParcelableArrayListExtra("geotriggers")) {
            geotriggers.add((Geotrigger) bundle);
        }

        Logger.developerDebug(context, LOG_TAG,
                String.format("Received %d geotriggers for handling", geotriggers.size()));
        for (Geotrigger t : geotriggers) Logger.developerDebug(context, LOG_TAG, "%s", t.toString());

        // This Option later decides whether markGeotriggersHandled starts the service or stores a
        // test result.
        Option<String> testId = OptionHelper.create(intent.getStringExtra("testId"));
        return new Batch(context, geotriggers, testId);
    }

    // Returns true if the provided Intent is a geotrigger handler intent, false otherwise.
    public static boolean isGeotriggerHandlerIntent(Intent intent) {
        // The constant is the receiver of equals, so a null action gives false instead of an
        // exception.
        return "com.calravik.retail.android.plot.HandleGeotriggers".equals(intent.getAction());
    }

    /**
     * The intent extra API takes an ArrayList: null becomes an empty list, an ArrayList is
     * returned as the same object, and any other List is copied.
     */
    private static <T> ArrayList<T> listToArrayList(List<T> list) {
        if (list == null) {
            return new ArrayList<T>(0);
        } else if (list instanceof ArrayList<?>) {
            return (ArrayList<T>) list;
        } else {
            return new ArrayList<T>(list);
        }
    }

    /**
     * Represents a request from Plot to handle a number of geotriggers.
     */
    public static final class Batch {
        private final Context context;
        private final ArrayList<Geotrigger> allGeotriggers;
        private boolean isHandled = false;
        private final Option<String> testId;

        private Batch(Context context, ArrayList<Geotrigger> allGeotriggers, Option<String> testId) {
            this.context = context;
            this.allGeotriggers = allGeotriggers;
            this.testId = testId;
        }

        /**
         * Returns the geotriggers received from Plot. Implementation must not modify the contents of
         * the geotriggers!
         */
        public List<Geotrigger> getGeotriggers() {
            // A new list on each call, so callers may add or remove entries without changing the
            // batch; the Geotrigger objects themselves are shared.
            return new ArrayList<Geotrigger>(allGeotriggers);
        }

        /**
         * Signifies the geotriggers that have been handled and should not be passed to the app again.
         * An {@link IllegalStateException} is thrown if this method is called twice.
         */
        public void markGeotriggersHandled(final List<Geotrigger> handledGeotriggers) {
            if (isHandled) throw new IllegalStateException("Geotriggers already handled");
            // Set before any other work, so a call that throws partway still counts as the one
            // allowed call.
            isHandled = true;

            final ArrayList<Geotrigger> handledGeotriggersList =
                    GeotriggerHandlerUtil.listToArrayList(handledGeotriggers);

            Logger.developerDebug(context, LOG_TAG,
                    String.format("%s geotriggers passed", handledGeotriggersList.size()));
            for (Geotrigger t : handledGeotriggersList)
                Logger.developerDebug(context, LOG_TAG, "%s", t.toString());

            // An empty id is the normal path; a present one comes from an intent built by
            // createTestHandlerIntent.
            if (testId.isEmpty()) {
                Intent intent = new Intent(context, PlotBackgroundService.class);
                intent.setAction("com.calravik.retail.android.plot.MarkGeotriggersHandled");
                intent.putParcelableArrayListExtra("handled_geotriggers", handledGeotriggersList);
                // The full received list is sent with the handled list, even when the handler
                // returned every geotrigger.
                intent.putParcelableArrayListExtra("all_geotriggers", allGeotriggers);

                context.startService(intent);
            } else {
                // A copy is stored, so later changes to the list the handler returned don't alter
                // the test result.
                GeotriggerHandlerReceiver.storeTestResult(testId.get(),
                        new ArrayList<Geotrigger>(handledGeotriggersList));
            }
        }
    }
}
