/*
 * Declares one method that returns a random UUID as a string.
 */
package com.calravik.retail.android.internal.dao;

public interface UUIDDao {
	String randomUUIDAsString();
}
