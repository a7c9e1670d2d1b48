/*
 * A parameterless action with no result, passed to the location and watchdog services.
 */
package com.calravik.retail.android.internal.util;

public interface Callback {
    void execute();
}
