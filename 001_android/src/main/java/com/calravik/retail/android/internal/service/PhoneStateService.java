/*
 * Declares a single check for changes in phone state.
 */
package com.calravik.retail.android.internal.service;

public interface PhoneStateService {
    void checkForStateChanges();
}
