/*
 * Stores the service-enabled flag and the time location services were requested in a named
 * SharedPreferences file. Reads return Option, so an unset key (None) is told apart from a stored
 * false or zero. Keys share the "PLOT_" prefix. Debug logging is not stored here; it is read
 * through DebugSettingsHelper.
 */
package com.calravik.retail.android.internal.dao.system;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.dao.SharedSettingsDao;
import com.calravik.retail.android.internal.util.DebugSettingsHelper;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public final class SystemSharedSettingsDao implements SharedSettingsDao {
    private final Context context;
    private final String filename;

    private static final String PLOT_PREFIX = "PLOT_";

    private static final String SERVICE_ENABLED = PLOT_PREFIX + "SERVICE_ENABLED";
    private static final String DATE_LOCATION_SERVICES_REQUESTED = PLOT_PREFIX + "DATE_LOCATION_SERVICES_REQUESTED";

    public SystemSharedSettingsDao(Context context, String filename) {
        this.context = context;
        this.filename = filename;
    }

    @Override
    public Option<Boolean> isServiceEnabled() {
        return getOptionBoolean(SERVICE_ENABLED);
    }

    @Override
    public void setServiceEnabled(boolean enabled) {
        setBoolean(SERVICE_ENABLED, enabled);
    }

    @Override
    public boolean isDebugLoggingEnabled() {
        return DebugSettingsHelper.isDebugEnabled(context);
    }

    /**
     * The false default is never returned, since absence is checked first; a stored false gives
     * Some(false).
     */
    private Option<Boolean> getOptionBoolean(String name) {
        SharedPreferences preferences = getSharedPreferences();
        if (!preferences.contains(name)) {
            return None.getInstance();
        }
        return new Some<Boolean>(preferences.getBoolean(name, false));
    }

    private Option<Long> getOptionLong(String name) {
        SharedPreferences preferences = getSharedPreferences();
        if (!preferences.contains(name)) {
            return None.getInstance();
        }
        return new Some<Long>(preferences.getLong(name, 0));
    }

    /**
     * MODE_MULTI_PROCESS makes each lookup recheck the file for changes made by other processes.
     * For that reason the preferences are fetched on each use rather than cached in a field.
     */
    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(filename, Context.MODE_MULTI_PROCESS);
    }

    /**
     * apply writes to disk in the background, so a read in this process sees the new value at once
     * while the disk write may finish later.
     */
    private void setBoolean(String name, boolean value) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(name, value);
        e.apply();
    }

    private void setLong(String name, long value) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor e = preferences.edit();
        e.putLong(name, value);
        e.apply();
    }

    @Override
    public Option<Long> getDateLocationServicesRequested() {
        return getOptionLong(DATE_LOCATION_SERVICES_REQUESTED);
    }

    @Override
    public void setDateLocationServicesRequested(long value) {
        setLong(DATE_LOCATION_SERVICES_REQUESTED, value);
    }
}
