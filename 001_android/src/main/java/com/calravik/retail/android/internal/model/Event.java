/*
 * Carries a logged event's id, type, time and extra key-value data in final fields. Identity rests
 * on the id alone, so two records with the same id collapse into one in sets and maps, whatever
 * else differs.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

/**
 * Immutable record of one locally logged event. Events are equal when their ids are.
 */
public class Event {
    private final String id;
    private final String type;
    private final Date time;
    private final Map<String, String> extra;

    public Event(String id, String type, Date time, Map<String, String> extra) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.extra = extra;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Date getTime() {
        return time;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Only the ids are compared, so id must be non-null; a null id throws here and in
        // hashCode.
        return id.equals(((Event) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Event{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", time=" + time +
                ", extra=" + extra +
                '}';
    }
}
