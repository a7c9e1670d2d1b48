/*
 * Declares one method that creates and returns a log File.
 */
package com.calravik.retail.android.internal.dao;

import java.io.File;

public interface PublicLogDao {
	File createLogFile();
}
