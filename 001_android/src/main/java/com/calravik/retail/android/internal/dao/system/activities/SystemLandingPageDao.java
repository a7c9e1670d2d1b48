/*
 * Opens a landing page by wrapping the given Uri in an explicit intent for LandingPageActivity and
 * passing it to StackBuilder, which decides how the back stack is built.
 */
package com.calravik.retail.android.internal.dao.system.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.internal.dao.system.LandingPageDao;

public class SystemLandingPageDao implements LandingPageDao {
    private final StackBuilder stackBuilder;
    private final Context context;

    public SystemLandingPageDao(StackBuilder stackBuilder, Context context) {
        this.stackBuilder = stackBuilder;
        this.context = context;
    }

    @Override
    public void openLandingPage(Uri url) {
        // The action is null, and the Uri becomes the intent's data.
        Intent startIntent = new Intent(null, url, context, LandingPageActivity.class);
        stackBuilder.startActivities(startIntent);
    }
}
