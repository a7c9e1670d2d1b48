package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.ExceptionFormatter;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for {@link GeotriggerHandler} and {@link GeotriggerHandlerReceiver} implementations.
 */
public final class GeotriggerHandlerUtil {

    private GeotriggerHandlerUtil() {}

    /**
     * Parses an intent and retrieves all of the non-custom data - namely the geotriggers to handle (display)
     * and the test id that tells if the call is from the test handler or not.
     *
     * @param intent the intent to parse
     * @param context the current Context
     */
    public static Batch getBatch(Intent intent, Context context) {
	    // Rejected before the intent is read, because every log call and the later service start
	    // use it.
	    if(context==null) throw new NullPointerException("context");
	    // Must be set before the extras are read, so the Geotrigger parcelables unmarshal with
	    // this class loader.
	    intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
	    
        ArrayList<Geotrigger> geotriggers = new ArrayList<>();
        // Every element is cast to Geotrigger, so the extra must hold only Geotrigger instances.
        for (Parcelable parcelable : intent.<Parcelable>getParcelableArrayListExtra(GEOTRIGGERS_KEY)) {
            geotriggers.add((Geotrigger) parcelable);
        }

        Logger.logDebug(context, "Plot/GeotriggerHandlerUtil", String.format("Received %d geotriggers for handling", geotriggers.size()));
        for (Geotrigger geotrigger : geotriggers) {
            Logger.logDebug(context, "Plot/GeotriggerHandlerUtil", "%s", geotrigger.toString());
        }

        // A present testId marks an intent from createTestHandlerIntent. An absent one means a
        // normal run.
        Optional<String> testId = ExceptionFormatter.toOptional(intent.getStringExtra(TEST_ID_KEY));
        return new Batch(context, geotriggers, testId);
    }

    public static boolean isGeotriggerHandlerIntent(Intent intent) {
	    String action = intent.getAction();
	    return "com.calravik.retail.android.plot.HandleGeotriggers".equals(action);
    }

    /**
     * A batch of geotriggers.
     *
     * @see  #markGeotriggersHandled
     */
    public static final class Batch {
        private final ArrayList<Geotrigger> geotriggers;
        private final Context context;
        private boolean handled = false;
        private final Optional<String> testId;

        private Batch(Context context, ArrayList<Geotrigger> geotriggers, Optional<String> testId) {
            this.context = context;
            this.geotriggers = geotriggers;
            this.testId = testId;
        }

        public List<Geotrigger> getGeotriggers() {
            // Returns a copy, so the handler can change the list without changing the batch's full
            // set.
            return new ArrayList<>(geotriggers);
        }

        /**
         * Marks the given geotriggers as handled and passes them to {@link PlotBackgroundService}, or, for a test
         * intent, to the test handler.
         *
         * <strong>Note:</strong> If this method is called a second time, an {@link IllegalStateException} will be
         * thrown.
         *
         * @see  #getGeotriggers
         *
         * @param handled a list of the geotriggers that have been handled
         */
        public void markGeotriggersHandled(List<Geotrigger> handled) {
            // This is one-shot. The flag is set before any work, so a second call throws even if
            // the first one failed partway.
            if(this.handled)
                throw new IllegalStateException("Geotriggers already handled");
            this.handled = true;

            // Null counts as nothing handled.
            ArrayList<Geotrigger> handledList = toArrayList(handled);

            Logger.logDebug(context, "Plot/GeotriggerHandlerUtil", String.format("%s geotriggers passed", handledList.size()));
            for (Geotrigger geotrigger : handledList) {
                Logger.logDebug(context, "Plot/GeotriggerHandlerUtil", "%s", geotrigger.toString());
            }

            if(testId.isEmpty()) {
                // Normal run.
                Intent intent = new Intent(context, PlotBackgroundService.class);
                intent.setAction("com.calravik.retail.android.plot.MarkGeotriggersHandled");
                // The service gets both the handled subset and the full batch under separate keys.
                intent.putParcelableArrayListExtra(GEOTRIGGERS_HANDLED_KEY, handledList);
                intent.putParcelableArrayListExtra(ALL_GEOTRIGGERS_KEY, geotriggers);
                context.startService(intent);

            } else {
                // TestHandler run.
                GeotriggerHandlerReceiver.putTestedGeotriggers(testId.get(), new ArrayList<>(handledList));
            }

        }
    }

    private static <T> ArrayList<T> toArrayList(List<T> list) {
        if(list==null) return new ArrayList<>(0);
        // An ArrayList is returned as is, not copied.
        if(list instanceof ArrayList) return (ArrayList<T>)list;
        else return new ArrayList<>(list);
    }

    private static final String GEOTRIGGERS_KEY = "geotriggers";
    private static final String GEOTRIGGERS_HANDLED_KEY = "handled_geotriggers";
    private static final String ALL_GEOTRIGGERS_KEY = "all_geotriggers";
    private static final String TEST_ID_KEY = "testId";
}
