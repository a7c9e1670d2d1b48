/*
 * Keeps a last-match timestamp for each group id, reads it as an Option, and can reset every
 * stored timestamp at once.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.util.Option;

public interface CooldownDao {
	Option<Long> lastMatchTimestamp(String groupId);
	void setLastMatchTimestamp(String groupId, long timestamp);
	void clearLastMatchTimestamps();
}
