/*
 * Records opened notification ids with an open date and checks ids against a received date.
 */
package com.calravik.retail.android.internal.dao;

import java.util.Date;

public interface OpenedNotificationDao {
	void add(String notificationId, Date openDate);
	boolean contains(String notificationId, Date receivedDate);
	void deleteAll();
}
