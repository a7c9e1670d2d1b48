/*
 * Static helper class, with a private constructor to prevent instances, that classifies throwables
 * as common ones.
 */
package com.calravik.retail.android.internal.dao;

import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class LogDaoHelper {
	private LogDaoHelper() {}

	public static boolean isCommonException(Throwable t) {
		// A null throwable returns false. Only SocketException, UnknownHostException, SSLException
		// and their subclasses count, because the check uses instanceof.
		if(t == null) return false;
		return t instanceof SocketException ||
				t instanceof UnknownHostException ||
				t instanceof SSLException;
	}
}
