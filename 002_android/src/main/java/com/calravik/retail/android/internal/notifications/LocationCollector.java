/*
 * Gathers a location result and a trigger list that may arrive separately and calls the callback
 * once both have been supplied. Both setters store their value and check readiness under one lock,
 * so the callback itself runs while that lock is held.
 */
package com.calravik.retail.android.internal.notifications;

import android.location.Location;

import com.calravik.retail.android.internal.storage.model.Trigger;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

class LocationCollector {
	private final Object lock = new Object();

	private Option<Location> location;
	private List<Trigger> triggers;

	private boolean completed = false;

	private final Callback callback;

	public LocationCollector(Callback callback) {
		this.callback = callback;
	}

	public void setLocation(Option<Location> location) {
		synchronized (lock) {
			this.location = location;
			notifyIfReady();
		}
	}

	public void setTriggers(List<Trigger> triggers) {
		synchronized (lock) {
			this.triggers = triggers;
			notifyIfReady();
		}
	}

	/**
	 * An empty Option still counts as supplied; only null means missing. Any set after the
	 * callback has fired throws.
	 */
	private void notifyIfReady() {
		if(completed) {
			throw new IllegalStateException("Callback already called");
		}

		if (location != null && triggers != null) {
			completed = true;
			callback.onReady(location, triggers);
		}
	}

	interface Callback {
		void onReady(Option<Location> location, List<Trigger> triggers);
	}
}
