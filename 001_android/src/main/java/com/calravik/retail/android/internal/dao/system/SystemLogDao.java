/*
 * Forwards log calls to android.util.Log at the matching level, passing the optional throwable or
 * null when absent.
 */
package com.calravik.retail.android.internal.dao.system;

import android.util.Log;

import com.calravik.retail.android.internal.dao.LogDao;
import com.calravik.retail.android.internal.util.Option;

public final class SystemLogDao implements LogDao {
	@Override
	public void debug(String tag, String message,
			Option<Throwable> throwable) {
		// Log.d accepts a null throwable and then logs the message alone, so None simply omits a
		// stack trace.
		Log.d(tag, message, throwable.getOrElse(null));
	}

	@Override
	public void info(String tag, String message,
			Option<Throwable> throwable) {
		Log.i(tag, message, throwable.getOrElse(null));
	}

	@Override
	public void warn(String tag, String message,
			Option<Throwable> throwable) {
		Log.w(tag, message, throwable.getOrElse(null));
	}

	@Override
	public void error(String tag, String message,
			Option<Throwable> throwable) {
		Log.e(tag, message, throwable.getOrElse(null));
	}
}
