/*
 * Fans each log call out to every LogDao in a collection, so several log sinks can be used behind
 * one LogDao.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;

public final class CompositeLogDao implements LogDao {
	/**
	 * Stores the caller's collection reference without copying it, so later changes the caller
	 * makes to it are seen here.
	 */
	private final Collection<LogDao> loggers;

	public CompositeLogDao(Collection<LogDao> loggers) {
		// A null collection becomes an empty list, so every log method then does nothing instead
		// of throwing.
		if (loggers == null) {
			this.loggers = new ArrayList<>();
		} else {
			this.loggers = loggers;
		}
	}

	@Override public void debug(String tag, String message, Option<Throwable> error) {
		// Loggers run in the collection's iteration order, and an exception thrown by one stops
		// the loggers after it.
		for (LogDao logger : loggers) {
			logger.debug(tag, message, error);
		}
	}

	@Override public void info(String tag, String message, Option<Throwable> error) {
		for (LogDao logger : loggers) {
			logger.info(tag, message, error);
		}
	}

	@Override public void warn(String tag, String message, Option<Throwable> error) {
		for (LogDao logger : loggers) {
			logger.warn(tag, message, error);
		}
	}

	@Override public void error(String tag, String message, Option<Throwable> error) {
		for (LogDao logger : loggers) {
			logger.error(tag, message, error);
		}
	}
}
