/*
 * Declares one package-visible int constant, SIDE_CHANNEL_BIND_FLAGS, and no other members.
 */
package com.calravik.retail.android.internal.dao.system.compat;

class NotificationManagerCompatIceCreamSandwich {
    static final int SIDE_CHANNEL_BIND_FLAGS = 33;
}
