/*
 * Performs a blocking request-reply exchange with the background service: requestAndWait registers
 * this receiver for the response action, starts the service with the request, and waits up to 2
 * seconds on a condition that onReceive signals after storing the list from the "value" extra.
 * Unregistering happens in the finally block, and a timeout or interruption yields an empty list.
 */
package com.calravik.retail.android.internal.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Logger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class ServiceResultReceiver extends BroadcastReceiver {
	private final Context context;
	private final Lock lock = new ReentrantLock();
	private final Condition resultReady = lock.newCondition();
	private final String action;
	private final Intent request;
	private volatile List<Parcelable> result = null;

	public ServiceResultReceiver(Context context,
								 String captureAction,
								 Intent request) {

		this.context = context;
		this.action = captureAction;
		this.request = request;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		lock.lock();
		try {
			// Sets the class loader so the parcelables in the extra can be rebuilt from this
			// library's classes.
			intent.setExtrasClassLoader(getClass().getClassLoader());
			result = intent.getParcelableArrayListExtra("value");
			resultReady.signalAll();
		} catch(Exception ex) {
			Logger.logError(context, "Plot/CaptureReceiver", "Unhandled exception", ex);
		} finally {
			lock.unlock();
		}
	}

	private static void ensureBackgroundThread() {
		// A receiver registered without a handler gets onReceive on the main thread, so waiting
		// there would only time out.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			throw new IllegalStateException("Cannot call this method from the main thread. Use a background thread or an AsyncTask to prevent blocking the main thread.");
		}
	}

	public Object requestAndWait() {
		ensureBackgroundThread();

		IntentFilter filter = new IntentFilter(action);
		// Registered before the request is sent so that a fast response cannot be missed.
		context.registerReceiver(this, filter);

		lock.lock();
		try {
			// The lock is held while sending and released by await, so onReceive cannot signal
			// before the wait has begun.
			context.startService(request);
			resultReady.await(2, TimeUnit.SECONDS);
		} catch(InterruptedException ignored) {
		} finally {
			lock.unlock();
			context.unregisterReceiver(this);
		}

		return result != null
				? result
				: Collections.emptyList();
	}
}
