/*
 * Opens an app link described by a JSON string, trying weaker and weaker targets until one has a
 * resolvable activity. openApplink parses the JSON into optional fields, then tries the app URL
 * restricted to the named package, the app URL with any handler, the Play Store page for the
 * package, and the fallback web URL. Each attempt builds an ACTION_VIEW intent and starts it
 * through the StackBuilder only if the package manager resolves it. If every attempt fails, the
 * app's main intent is launched instead.
 */
package com.calravik.retail.android.internal.dao.system;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.dao.system.activities.StackBuilder;
import com.calravik.retail.android.internal.model.Applink;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemApplinkDao implements ApplinkDao {

    private static final String LOG_TAG = "Plot/SystemApplinkDao";
    private static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";
    private final Context context;
    private final StackBuilder stackBuilder;

    public SystemApplinkDao(Context context, StackBuilder stackBuilder) {
        this.context = context;
        this.stackBuilder = stackBuilder;
    }

    @Override
    public void openApplink(String appLinkString) {
        // A malformed string gives an Applink with all fields empty, which skips every attempt
        // below and ends at the main intent.
        Applink applink = parseString(appLinkString);

        if (!applink.getAndroidAppUrl().isEmpty() && !applink.getAndroidPackageName().isEmpty() && tryToDeliverIntent(applink.getAndroidAppUrl().get(), applink.getAndroidPackageName().get())) {
            return;
        }

        if (!applink.getAndroidAppUrl().isEmpty() && tryToDeliverIntent(applink.getAndroidAppUrl().get(), null)) {
            return;
        }

        if (!applink.getAndroidPackageName().isEmpty() && tryToOpenPlayStore(applink.getAndroidPackageName().get(), applink.getAndroidReferrer())) {
            return;
        }

        if (!applink.getAndroidFallbackUrl().isEmpty() && tryToOpenFallbackUrl(applink.getAndroidFallbackUrl().get())) {
            return;
        }

        Logger.publicWarn(context, LOG_TAG, "Failed app link. Falling back to opening app");
        Intent intent = stackBuilder.getMainIntent();
        // setFlags replaces any flags already on the intent; NEW_TASK is needed because the
        // context here need not be an Activity, and starting an activity from a non-Activity
        // context requires it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private Intent getIntentForUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Starts the intent only when some activity can handle it, so an unhandled link returns false
     * and lets openApplink move on instead of failing with ActivityNotFoundException.
     */
    private boolean resolveActivity(Intent intent) {
        ComponentName target = intent.resolveActivity(context.getPackageManager());

        if (target != null) {
            stackBuilder.startActivities(intent);
            return true;
        }

        return false;
    }

    /**
     * A null packageName leaves the intent implicit so any matching app may take it; any exception
     * is logged and reported as false so the next fallback runs.
     */
    private boolean tryToDeliverIntent(String url, String packageName) {
        try {
            Intent appLinkIntent = getIntentForUrl(url);
            if (packageName != null) {
                appLinkIntent.setPackage(packageName);
            }

            return resolveActivity(appLinkIntent);
        } catch (Exception e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to deliver AndroidAppUrl Intent", e);
            return false;
        }
    }

    private boolean tryToOpenPlayStore(String packageName, Option<String> referrer) {
        try {
            String referrerUrl = referrer.isEmpty() ? "" : "&referrer=" + referrer.get();
            String url = "market://details?id=" + packageName + referrerUrl;
            Intent intent = getIntentForUrl(url);
            // Restricting to the Play Store package makes this attempt fail when that store app is
            // not installed, rather than opening some other handler.
            intent.setPackage(PLAY_STORE_PACKAGE_NAME);
            return resolveActivity(intent);
        } catch (Exception e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to Open Play Store Intent", e);
            return false;
        }
    }

    private boolean tryToOpenFallbackUrl(String url) {
        try {
            Intent intent = getIntentForUrl(url);
            return resolveActivity(intent);
        } catch (Exception e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to deliver FallbackUrl Intent", e);
            return false;
        }
    }

    private Applink parseString(String appLinkString) {
        try {
            JSONObject applinkJson = new JSONObject(appLinkString);

            // isNull is true both for an absent key and for an explicit JSON null, so either gives
            // None; an empty string still gives Some("") and is attempted.
            Option<String> androidAppUrl =
                    !applinkJson.isNull("androidAppUrl")
                            ? new Some<>(applinkJson.getString("androidAppUrl"))
                            : None.<String>getInstance();

            Option<String> androidPackageName =
                    !applinkJson.isNull("androidPackageName")
                            ? new Some<>(applinkJson.getString("androidPackageName"))
                            : None.<String>getInstance();

            Option<String> androidFallbackUrl =
                    !applinkJson.isNull("androidFallbackUrl")
                            ? new Some<>(applinkJson.getString("androidFallbackUrl"))
                            : None.<String>getInstance();

            Option<String> androidReferrer =
                    !applinkJson.isNull("androidReferrer")
                            ? new Some<>(applinkJson.getString("androidReferrer"))
                            : None.<String>getInstance();

            return new Applink(androidAppUrl, androidPackageName, androidFallbackUrl, androidReferrer);
        } catch (JSONException e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to parse Applink notification", e);
            return new Applink(None.<String>getInstance(), None.<String>getInstance(), None.<String>getInstance(), None.<String>getInstance());
        }
    }
}
