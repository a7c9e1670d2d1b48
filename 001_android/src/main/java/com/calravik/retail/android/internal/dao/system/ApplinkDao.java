/*
 * Contract for opening an app link given as a single string.
 */
package com.calravik.retail.android.internal.dao.system;

public interface ApplinkDao {
	void openApplink(String appLinkString);
}
