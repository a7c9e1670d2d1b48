/*
 * Declares four log levels with the same shape: a tag, a message and an optional Throwable wrapped
 * in Option.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.util.Option;

public interface LogDao {
	void debug(String tag, String message, Option<Throwable> exception);
	void info(String tag, String message, Option<Throwable> exception);
	void warn(String tag, String message, Option<Throwable> exception);
	void error(String tag, String message, Option<Throwable> exception);
}
