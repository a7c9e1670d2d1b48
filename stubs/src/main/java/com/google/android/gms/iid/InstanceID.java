/*
 * Stand-in for Google Play services (com.google.android.gms.iid.InstanceID): hands out a token
 * made from the app, the sender and the scope instead of asking Google's servers.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {
    private final String packageName;

    private InstanceID(String packageName) {
        this.packageName = packageName;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return this.packageName + ":" + authorizedEntity + ":" + scope;
    }
}
