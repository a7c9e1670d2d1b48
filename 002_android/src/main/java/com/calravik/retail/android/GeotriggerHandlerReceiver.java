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
 * IntentService for handling geotriggers triggered in the background. It handles intents with the action
 * "com.calravik.retail.android.plot.HandleGeotriggers".
 * The {@link GeotriggerHandler#handleGeotriggers(List)} method will be called in
 * a background thread when there are geotriggers to handle.
 */
public abstract class GeotriggerHandlerReceiver extends IntentService implements GeotriggerHandler {

	public GeotriggerHandlerReceiver() {
		super("GeotriggerHandlerReceiver");
	}

	/**
	 * Intents with any other action are ignored. Any exception, including one from the subclass
	 * handler, is logged instead of propagating, and in that case no geotriggers are marked
	 * handled.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		try {
			if(!GeotriggerHandlerUtil.isGeotriggerHandlerIntent(intent)) {
				return;
			}

			GeotriggerHandlerUtil.Batch batch = GeotriggerHandlerUtil.getBatch(intent, context);
			batch.markGeotriggersHandled(handleGeotriggers(batch.getGeotriggers()));

		} catch (Exception e) {
			Logger.logError(context, TAG, "Unhandled exception in onHandleIntent", e);
		}

	}

	/**
	 * This method is called in a background thread when there are geotriggers to handle (display). The method should
	 * return the geotriggers that were actually handled.
	 *
	 * @param geotriggers the geotriggers to handle
	 * @return the handled geotriggers
	 */
	@Override
	public abstract List<Geotrigger> handleGeotriggers(List<Geotrigger> geotriggers);

	private static final String TAG = "Plot/GeotriggerHandlerReceiver";
	private static final Random random = new Random();
	/**
	 * Maps the testId extra to the geotriggers the handler returned. Guarded by lock.
	 */
	private static final Map<String, List<Geotrigger>> testedGeotriggers = new HashMap<>(0);

	private static final Object lock = new Object();
	private Context context = this;

	public static Intent createTestHandlerIntent(List<Geotrigger> geotriggers) {
		Intent intent = new Intent();
		intent.setAction("com.calravik.retail.android.plot.HandleGeotriggers");

		ArrayList<Geotrigger> geotriggersArray = new ArrayList<>(geotriggers.size());
		for (Geotrigger t : geotriggers) {
			geotriggersArray.add(t);
		}

		// The bound 2147483647 gives an id from 0 to 2147483646. It is sent as a string extra that
		// getBatch reads to route the result back here.
		int random = GeotriggerHandlerReceiver.random.nextInt(2147483647); // random test id
		intent.putExtra("testId", Integer.toString(random));
		intent.putParcelableArrayListExtra("geotriggers", geotriggersArray);

		return intent;
	}

	public static List<Geotrigger> getTestedGeotriggersForIntent(Intent intent) {
		synchronized (lock) {
			// Waits at most three times for one second each, about three seconds in all. notifyAll
			// in putTestedGeotriggers can wake it early. Returns null on interrupt or when no
			// result has arrived.
			for (int i = 0; i < 3; i++) {
				List<Geotrigger> testedGeotriggers = GeotriggerHandlerReceiver.testedGeotriggers.get(intent.getStringExtra("testId"));

				if (testedGeotriggers != null) {
					return testedGeotriggers;
				}
				try {
					lock.wait(1000);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return GeotriggerHandlerReceiver.testedGeotriggers.get(intent.getStringExtra("testId"));
		}
	}

	static void putTestedGeotriggers(String testId, List<Geotrigger> geotriggers) {
		synchronized (lock) {
			GeotriggerHandlerReceiver.testedGeotriggers.put(testId, geotriggers);
			// Wakes every waiter, and each waiter rechecks its own test id.
			lock.notifyAll();
		}
	}
}
