/*
 * Immutable value for one recorded event: a local id, an event type, how many seconds ago it
 * happened, and extra string pairs. The extra map is stored as passed, not copied.
 */
package com.calravik.retail.android.internal.model.commands;

import java.util.Map;

public final class EventMessage {
    private final String localId;
    private final String eventType;
    private final int secondsAgo;
    private final Map<String, String> extra;

    public EventMessage(String localId, String eventType, int secondsAgo, Map<String, String> extra) {
        this.localId = localId;
        this.eventType = eventType;
        this.secondsAgo = secondsAgo;
        this.extra = extra;
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public String getLocalId() {
        return localId;
    }

    public int getSecondsAgo() {
        return secondsAgo;
    }
}
