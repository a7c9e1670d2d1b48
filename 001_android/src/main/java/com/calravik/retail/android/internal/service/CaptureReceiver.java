/*
 * Sends a service intent and blocks the calling thread for up to two seconds until a broadcast
 * with the expected action delivers a list of Parcelables. onReceive stores the "value" extra and
 * signals the condition under the shared lock. waitForValue registers the receiver, sends the
 * intent, waits, then unregisters. It returns the received list, or an empty list on timeout or
 * interruption. Each instance is meant for one request, since it registers and unregisters itself
 * around a single wait.
 */
package com.calravik.retail.android.internal.service;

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

/**
 * Starts a service intent and waits, within a timeout, for the broadcast
 * carrying the response value.
 *
 */
final class CaptureReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "Plot/CaptureReceiver";

	private final Lock lock = new ReentrantLock();
	private final Condition condition = lock.newCondition();
	private final String action;
	private final Intent intent;
	private final Context context;
	/**
	 * Volatile so that the value written by onReceive is visible to the waiting thread, including
	 * after a timeout.
	 */
	private volatile List<Parcelable> value = null;
 
	public CaptureReceiver(Context context, String action, Intent intent)
	{
		this.context = context;
		this.action = action;
		this.intent = intent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Taking the lock is required to call signalAll, and it waits until waitForValue has
		// released the lock inside await.
		this.lock.lock();

		try
		{
			// Need to set class loader, otherwise it will get ClassNotFoundException
			intent.setExtrasClassLoader(this.getClass().getClassLoader());
			// Retrieve from intent
			value = intent.getParcelableArrayListExtra("value");
			// Notify variable that it's set.
			condition.signalAll();
		}
		catch (Exception e)
		{
			Logger.publicErrorWithThrowable(context, LOG_TAG, "Unhandled exception", e);
		}
		finally
		{
			this.lock.unlock();
		}
	}			

	private void assertNotOnMainThread()
	{
		if (Looper.getMainLooper() == Looper.myLooper()) throw new IllegalStateException("Cannot call this method from the main thread. Use a background thread or an AsyncTask to prevent blocking the main thread.");
	}

	/**
	 * Throws IllegalStateException on the main thread, because the blocking wait would otherwise
	 * also hold up delivery of the broadcast.
	 */
	public Object waitForValue()
	{
		assertNotOnMainThread();
		// Register yourself.
		IntentFilter intentFilter = new IntentFilter(action);
		// Registering before the service is started ensures a fast reply is not missed.
		context.registerReceiver(this, intentFilter);
		// Start service and wait till the response comes back.
		this.lock.lock();
		try
		{
			context.startService(this.intent);
			// The return value of await is ignored; a timeout simply leaves value null.
			condition.await(2, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			// Stop waiting and return what has been received so far.
		}
		finally
		{
			this.lock.unlock();
			// Unregister yourself.
			context.unregisterReceiver(this);
		}
		// A null value, from a timeout or a broadcast without the extra, yields an empty list.
		if (value != null)
		{
			return value;
		} else
		{
			return Collections.emptyList();
		}    	
	}
}
