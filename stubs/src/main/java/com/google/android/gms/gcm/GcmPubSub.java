/*
 * Stand-in for Google Play services (com.google.android.gms.gcm.GcmPubSub) and the GCM servers
 * behind it: keeps the topics each token of an app is subscribed to, and delivers a topic message
 * to the app's GcmListenerService while a token is subscribed to that topic.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class GcmPubSub {
    private static final Map<Context, GcmPubSub> INSTANCES = new WeakHashMap<>();

    private final Context context;
    private final Map<String, Set<String>> tokensByTopic = new HashMap<>();

    private GcmPubSub(Context context) {
        this.context = context;
    }

    /**
     * One instance for each app.
     */
    public static synchronized GcmPubSub getInstance(Context context) {
        GcmPubSub instance = INSTANCES.get(context.getApplicationContext());
        if (instance == null) {
            instance = new GcmPubSub(context.getApplicationContext());
            INSTANCES.put(context.getApplicationContext(), instance);
        }
        return instance;
    }

    /**
     * Records the subscription in memory and ignores extras; the real call is a blocking network
     * request that can throw IOException.
     */
    public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
        checkTopic(topic);
        Set<String> tokens = tokensByTopic.get(topic);
        if (tokens == null) {
            tokens = new HashSet<>();
            tokensByTopic.put(topic, tokens);
        }
        tokens.add(token);
    }

    /**
     * Only drops the token from the in-memory set; no server call, so no IOException.
     */
    public synchronized void unsubscribe(String token, String topic) throws IOException {
        checkTopic(topic);
        Set<String> tokens = tokensByTopic.get(topic);
        if (tokens != null) {
            tokens.remove(token);
        }
    }

    /**
     * Delivers a message sent to the topic when a token of the app is subscribed to it, with the
     * topic in extra "from" and the data as the other extras. Returns whether it was delivered.
     */
    public synchronized boolean deliver(String topic, Bundle data) {
        Set<String> tokens = tokensByTopic.get(topic);
        Intent message = new Intent(GcmListenerService.ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> listeners = context.getPackageManager().queryIntentServices(message, 0);
        if (tokens == null || tokens.isEmpty() || listeners.isEmpty()) {
            return false;
        }
        message.setClassName(context, listeners.get(0).serviceInfo.name);
        message.putExtras(data);
        message.putExtra("from", topic);
        context.startService(message);
        return true;
    }

    private static void checkTopic(String topic) {
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]+")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
    }
}
