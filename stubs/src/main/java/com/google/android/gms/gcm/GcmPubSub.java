/*
 * Stand-in for Google Play services (com.google.android.gms.gcm.GcmPubSub): keeps the topics each
 * token is subscribed to in this process, in place of Google's servers.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GcmPubSub {
    private static final GcmPubSub INSTANCE = new GcmPubSub();

    private final Map<String, Set<String>> tokensByTopic = new HashMap<>();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
        checkTopic(topic);
        Set<String> tokens = tokensByTopic.get(topic);
        if (tokens == null) {
            tokens = new HashSet<>();
            tokensByTopic.put(topic, tokens);
        }
        tokens.add(token);
    }

    public synchronized void unsubscribe(String token, String topic) throws IOException {
        checkTopic(topic);
        Set<String> tokens = tokensByTopic.get(topic);
        if (tokens != null) {
            tokens.remove(token);
        }
    }

    private static void checkTopic(String topic) {
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]+")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
    }
}
