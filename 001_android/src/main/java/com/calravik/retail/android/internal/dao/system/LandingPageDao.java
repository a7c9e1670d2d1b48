/*
 * Contract for opening a landing page given its parsed Uri.
 */
package com.calravik.retail.android.internal.dao.system;

import android.net.Uri;

public interface LandingPageDao {
    void openLandingPage(Uri url);
}
