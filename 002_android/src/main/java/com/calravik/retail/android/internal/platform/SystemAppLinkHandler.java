/*
 * Opens an app link described by a JSON string, trying a chain of targets and stopping at the
 * first one an installed activity can handle. openAppLink parses the JSON into optional fields,
 * then tries the app URL in the named package, the app URL in any package, the store page for the
 * package, and the fallback web URL, each through tryStartActivity. When every step is skipped or
 * fails, it logs a warning and starts the launcher's open-app intent instead. Each attempt catches
 * and logs its own exceptions, so a failing step returns false and the chain moves on.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.model.AppLinkData;
import com.calravik.retail.android.internal.storage.platform.launch.ActivityLauncher;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Some;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemAppLinkHandler implements AppLinkHandler {
    private final Context context;
    private final ActivityLauncher activityLauncher;

    public SystemAppLinkHandler(final Context context, final ActivityLauncher activityLauncher) {
        this.context = context;
        this.activityLauncher = activityLauncher;
    }

    @Override
    public final void openAppLink(final String applinkData) {
        final AppLinkData linkData = parseAppLinkData(applinkData);

        // Each step runs only when its fields are present; a step whose try method returns false
        // lets control reach the next step.
        if (!linkData.getAndroidAppUrl().isEmpty() && !linkData.getAndroidPackageName().isEmpty() &&
                tryOpenApp(linkData.getAndroidAppUrl().get(), linkData.getAndroidPackageName().get())) {
            return;
        }

        // Same URL without a package, so any app that declares a handler for it may open it.
        if (!linkData.getAndroidAppUrl().isEmpty() && tryOpenApp(linkData.getAndroidAppUrl().get(), null)) {
            return;
        }

        if (!linkData.getAndroidPackageName().isEmpty()
                && tryOpenPlayStore(linkData.getAndroidPackageName().get(), linkData.getAndroidReferrer())) {
            return;
        }

        if (!linkData.getAndroidFallbackUrl().isEmpty() && tryOpenFallback(linkData.getAndroidFallbackUrl().get())) {
            return;
        }

        Logger.warn(context, "Plot/SystemApplinkDao", "Failed app link. Falling back to opening app");
        final Intent openAppIntent = activityLauncher.getOpenAppIntent();
        // setFlags replaces any flags already on the intent; NEW_TASK allows the activity to be
        // started from a context that is not an activity.
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openAppIntent);
    }

    private static Intent buildViewIntent(final String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    private boolean tryStartActivity(final Intent intent) {
        // resolveActivity returns null when no installed activity matches; then nothing is
        // launched and the caller falls through to its next option.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // There's an activity
            activityLauncher.launch(intent);
            return true;
        } else {
            return false;
        }
    }

    private boolean tryOpenApp(final String androidAppUrl, final String packageName) {
        try {
            final Intent appIntent = buildViewIntent(androidAppUrl);

            if (packageName != null) {
                appIntent.setPackage(packageName);
            }

            return tryStartActivity(appIntent);
        } catch (Exception e) {
            Logger.error(context, "Plot/SystemApplinkDao", "Failed to deliver AndroidAppUrl Intent", e);
        }
        return false;
    }

    private boolean tryOpenPlayStore(final String packageName, final Optional<String> androidReferrer) {
        try {
            final String referrer = androidReferrer.isEmpty() ? "" : "&referrer=" + androidReferrer.get();
            final Intent playStoreIntent = buildViewIntent("market://details?id=" + packageName + referrer);
            // Restricts the intent to the store app's package, so when that app is not installed
            // resolveActivity finds nothing and this step returns false.
            playStoreIntent.setPackage("com.android.vending");

            return tryStartActivity(playStoreIntent);
        } catch (Exception e) {
            Logger.error(context, "Plot/SystemApplinkDao", "Failed to Open Play Store Intent", e);
        }
        return false;
    }

    private boolean tryOpenFallback(final String androidFallbackUrl) {
        try {
            return tryStartActivity(buildViewIntent(androidFallbackUrl));
        } catch (Exception e) {
            Logger.error(context, "Plot/SystemApplinkDao", "Failed to deliver FallbackUrl Intent", e);
        }

        return false;
    }

    private AppLinkData parseAppLinkData(final String notificationDataString) {
        try {
            final JSONObject json = new JSONObject(notificationDataString);

            final Optional<String> androidAppUrl;
            // isNull is true both for a missing key and for a JSON null, so either case becomes
            // Absent.
            if (!json.isNull("androidAppUrl")) {
                androidAppUrl = new Some<>(json.getString("androidAppUrl"));
            } else {
                androidAppUrl = Absent.instance();
            }

            final Optional<String> androidPackageName;
            if (!json.isNull("androidPackageName")) {
                androidPackageName = new Some<>(json.getString("androidPackageName"));
            } else {
                androidPackageName = Absent.instance();
            }

            final Optional<String> androidFallbackUrl;
            if (!json.isNull("androidFallbackUrl")) {
                androidFallbackUrl = new Some<>(json.getString("androidFallbackUrl"));
            } else {
                androidFallbackUrl = Absent.instance();
            }

            final Optional<String> androidReferrer;
            if (!json.isNull("androidReferrer")) {
                androidReferrer = new Some<>(json.getString("androidReferrer"));
            } else {
                androidReferrer = Absent.instance();
            }

            return new AppLinkData(androidAppUrl, androidPackageName, androidFallbackUrl, androidReferrer);
        } catch (JSONException e) {
            Logger.error(context, "Plot/SystemApplinkDao", "Failed to parse Applink notification", e);
        }
        // Reached only after a parse error; with all four fields Absent, openAppLink skips every
        // step and opens the app.
        return new AppLinkData(Absent.instance(), Absent.instance(), Absent.instance(), Absent.instance());
    }
}
