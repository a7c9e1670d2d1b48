/*
 * Package-private contract for builders that take NotificationCompatBase.Action objects one at a
 * time.
 */
package com.calravik.retail.android.internal.dao.system.compat;

interface NotificationBuilderWithActions {
    void addAction(NotificationCompatBase.Action action);
}
