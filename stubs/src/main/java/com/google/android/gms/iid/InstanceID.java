/*
 * Stand-in for Google Play services (com.google.android.gms.iid.InstanceID): hands out a token
 * made from the app, the sender, the scope and the app's instance, instead of asking Google's
 * servers. deleteInstanceID starts a new instance, so later tokens differ.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public class InstanceID {
    private static final Map<Context, InstanceID> INSTANCES = new WeakHashMap<>();

    private final String packageName;
    private int instance = 1;

    private InstanceID(String packageName) {
        this.packageName = packageName;
    }

    /**
     * One instance for each app.
     */
    public static synchronized InstanceID getInstance(Context context) {
        InstanceID instanceID = INSTANCES.get(context.getApplicationContext());
        if (instanceID == null) {
            instanceID = new InstanceID(context.getPackageName());
            INSTANCES.put(context.getApplicationContext(), instanceID);
        }
        return instanceID;
    }

    /**
     * Builds the token locally; the real method blocks on a server request.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return this.packageName + "-" + authorizedEntity + "-" + scope + "-" + instance;
    }

    /**
     * Only bumps the counter, with no server call.
     */
    public synchronized void deleteInstanceID() throws IOException {
        instance++;
    }
}
