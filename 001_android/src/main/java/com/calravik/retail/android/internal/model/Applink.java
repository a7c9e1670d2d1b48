/*
 * Immutable holder for the four Android app-link values: app URL, package name, fallback URL and
 * referrer. Each is an Option<String> fixed in the constructor and returned unchanged by its
 * getter, so a missing value is shown by an empty Option.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

public class Applink {
    private final Option<String> androidAppUrl;
    private final Option<String> androidPackageName;
    private final Option<String> androidFallbackUrl;
    private final Option<String> androidReferrer;

    /**
     * Arguments are stored as given, without null checks; no equals or hashCode is defined, so
     * instances compare by identity.
     */
    public Applink(Option<String> androidAppUrl, Option<String> androidPackageName,
                   Option<String> androidFallbackUrl, Option<String> androidReferrer) {
        this.androidAppUrl = androidAppUrl;
        this.androidPackageName = androidPackageName;
        this.androidFallbackUrl = androidFallbackUrl;
        this.androidReferrer = androidReferrer;
    }

    public Option<String> getAndroidAppUrl() {
        return androidAppUrl;
    }

    public Option<String> getAndroidPackageName() {
        return androidPackageName;
    }

    public Option<String> getAndroidFallbackUrl() {
        return androidFallbackUrl;
    }

    public Option<String> getAndroidReferrer() {
        return androidReferrer;
    }
}
