/*
 * Stores two values in a named SharedPreferences file: whether the service is enabled, and a long
 * recorded when location services were requested. Reads return Absent when a key was never
 * written, so callers can tell "unset" apart from false or 0. Writes go through apply. The
 * debug-logging flag is not stored and follows the build instead.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.DebugSettings;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.storage.FlagStore;

public final class SharedPreferencesSettings implements FlagStore {
    private final String prefsName;
    private final Context context;

    public SharedPreferencesSettings(Context context, String prefName) {
        this.context = context;
        this.prefsName = prefName;
    }

    @Override
    public final Optional<Boolean> isServiceEnabled() {
        // The key string must match the one written in setServiceEnabled, or reads will always
        // come back Absent.
        return getBooleanPref("PLOT_SERVICE_ENABLED");
    }

    @Override
    public final void setServiceEnabled(boolean active) {
        putBooleanPref("PLOT_SERVICE_ENABLED", active);
    }

    @Override
    public final boolean isDebugLoggingEnabled() {
        // Debug logging follows the build type, not stored preferences.
        return DebugSettings.isDebugBuild(context);
    }

    private Optional<Boolean> getBooleanPref(String name) {
        final SharedPreferences prefs = getPreferences();
        // The contains check comes first because getBoolean alone would return the default false
        // for a missing key, hiding that nothing was stored.
        if (!prefs.contains(name)) {
            return Absent.instance();
        }
        return new Some<>(prefs.getBoolean(name, false));
    }

    private Optional<Long> getLongPref(String name) {
        final SharedPreferences prefs = getPreferences();
        if (!prefs.contains(name)) {
            return Absent.instance();
        }
        return new Some<>(prefs.getLong(name, 0));
    }

    private SharedPreferences getPreferences() {
        // The preferences are looked up on every read and write rather than held in a field; the
        // platform hands back the same instance for a given name within a process.
        return context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
    }

    private void putBooleanPref(final String name, final boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(name, value);
        // apply changes the in-memory copy at once, so a following read in this process sees the
        // new value; the disk write happens in the background and reports no errors.
        editor.apply();
    }

    private void putLongPref(final String name, final long value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(name, value);
        editor.apply();
    }

    @Override
    public final Optional<Long> getDateLocationServicesRequested() {
        // The value is returned exactly as the caller stored it, with no unit conversion.
        return getLongPref("PLOT_DATE_LOCATION_SERVICES_REQUESTED");
    }

    @Override
    public final void setDateLocationServicesRequested(long timestamp) {
        putLongPref("PLOT_DATE_LOCATION_SERVICES_REQUESTED", timestamp);
    }
}
