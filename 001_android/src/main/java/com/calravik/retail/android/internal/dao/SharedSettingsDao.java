/*
 * Declares a small shared settings store: a service-enabled flag, a debug-logging query, and the
 * time location services were requested, with Option getters for the stored values.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.util.Option;

public interface SharedSettingsDao {
	Option<Boolean> isServiceEnabled();
	void setServiceEnabled(boolean value);

	boolean isDebugLoggingEnabled();

	Option<Long> getDateLocationServicesRequested();
	void setDateLocationServicesRequested(long value);
}
