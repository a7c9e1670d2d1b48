/*
 * Contract for registering and removing Listener objects and reporting activity.
 */
package com.calravik.retail.android.internal.notifications;

public interface ListenerRegistry {
	void addListener(Listener listener);
	boolean isActive();
	void removeListener(Listener listener);
}
