/*
 * Contract for registering the device's push token against a public token.
 */
package com.calravik.retail.android.internal.dao.gcm;

public interface GcmDao {
    void registerGcm(String newPublicToken);
}
