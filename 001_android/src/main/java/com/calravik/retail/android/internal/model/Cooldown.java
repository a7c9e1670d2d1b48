/*
 * Value pairing a cooldown group name with a duration in seconds; equality and hashing use both
 * fields.
 */
package com.calravik.retail.android.internal.model;

/**
 * Immutable class holding the POJO representation of a Plot API Cooldown object.
 */
public class Cooldown {

    private final String groupName;
    private final int cooldownSeconds;

    public Cooldown(String groupName, int cooldownSeconds) {
        this.groupName = groupName;
        this.cooldownSeconds = cooldownSeconds;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Cooldown cooldown = (Cooldown) o;

        // equals and hashCode call methods on groupName directly, so both expect a non-null group
        // name on this instance.
        if (!groupName.equals(cooldown.groupName)) return false;
        return cooldownSeconds == cooldown.cooldownSeconds;
    }

    @Override
    public int hashCode() {
        // For example, group "a" (hash 97) with 300 seconds gives 97 * 31 + 300 = 3307.
        int result = groupName.hashCode();
        result = 31 * result + cooldownSeconds;
        return result;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public String toString() {
        // Prints the seconds before the group name.
        return "Cooldown{" +
                "cooldownSeconds=" + cooldownSeconds +
                ", groupName='" + groupName + '\'' +
                '}';
    }

}
