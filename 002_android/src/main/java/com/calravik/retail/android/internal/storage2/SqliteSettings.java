/*
 * Stores the app's settings in an SQLite key/value table named settings, plus a separate
 * properties table for segmentation properties. Typed getters and setters turn numbers and
 * booleans into text rows and parse them back, and a missing row comes back as Absent. Each
 * database access gets a connection from the helper and closes it in a finally block. The
 * constructor registers a migration that builds both tables and, when upgrading from an old
 * schema, copies legacy shared-preference values into the table. The service-enabled flag is also
 * mirrored into a separate flag store.
 */
package com.calravik.retail.android.internal.storage2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.storage.FlagStore;
import com.calravik.retail.android.internal.storage.SettingsStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Every typed value goes through readString or writeString, so all settings share one row format:
 * the key column holds the constant name and the value column holds its text form.
 */
public class SqliteSettings implements SettingsStore {
    /**
     * Supplies a connection for each operation; every method here closes that connection before it
     * returns.
     */
    private final DatabaseHelper database;
    /**
     * Receives a copy of the service-enabled flag whenever setServiceEnabled runs, including
     * during preference migration.
     */
    private final FlagStore sharedSettings;

    /**
     * The context and preferences name are captured by the migration below and used only if an
     * upgrade starts from a schema version under 5.
     */
    public SqliteSettings(DatabaseHelper database, FlagStore sharedSettings, final Context context, final String preferencesName) {
        this.database = database;
        this.sharedSettings = sharedSettings;

        database.addMigration(new DatabaseMigration() {
            @Override
            public final void onCreate(final SQLiteDatabase db) {
                // Each create is preceded by a drop, so onCreate can also be called from onUpgrade
                // over existing tables without failing, at the cost of their contents.
                db.execSQL(String.format("DROP TABLE IF EXISTS %s;", new Object[]{"settings"}));
                db.execSQL(String.format("CREATE TABLE %s ( key TEXT PRIMARY KEY, value TEXT);", new Object[]{"settings"}));
                db.execSQL(String.format("DROP TABLE IF EXISTS %s;", new Object[]{"properties"}));
                db.execSQL(String.format("CREATE TABLE %s ( property TEXT PRIMARY KEY, value TEXT);", new Object[]{"properties"}));
            }

            @Override
            public final void onUpgrade(final SQLiteDatabase db, int oldVersion) {
                // Upgrades starting below version 5 rebuild both tables and then import legacy
                // preferences. Upgrades starting at 5 through 11 rebuild only the properties
                // table, which discards stored segmentation properties but keeps settings. For
                // example, oldVersion 3 runs onCreate and the import, oldVersion 8 only recreates
                // properties, and 12 or later changes nothing.
                if (oldVersion < 5) {
                    onCreate(db);
                    // This runs after onCreate, so the settings table exists when the setters
                    // called by migratePreferences write into it.
                    migratePreferences(context, preferencesName);
                } else if (oldVersion < 12) {
                    db.execSQL(String.format("DROP TABLE IF EXISTS %s;", new Object[]{"properties"}));
                    db.execSQL(String.format("CREATE TABLE %s ( property TEXT PRIMARY KEY, value TEXT);", new Object[]{"properties"}));
                }
            }
        });
    }

    // Copies the values of the legacy shared preferences into the settings table and clears them.
    private void migratePreferences(Context context, String preferencesName) {
        // The legacy values are read from a shared-preferences file opened in multi-process mode.
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);

        // Each key is copied only if it is present. Writing a default instead would create a row,
        // so a getter such as getDeviceId would return a value rather than Absent.
        if (preferences.contains("PLOT_DEVICE_ID")) {
            setDeviceId(preferences.getString("PLOT_DEVICE_ID", null));
        }

        if (preferences.contains("PLOT_PUBLIC_KEY")) {
            setPublicToken(preferences.getString("PLOT_PUBLIC_KEY", null));
        }

        if (preferences.contains("PLOT_NOTIFICATIONS_TIMESTAMP")) {
            // Timestamps are read as longs and stored through writeLong, so readLong can parse
            // them back later.
            setUpdateNotificationsTimestamp(preferences.getLong("PLOT_NOTIFICATIONS_TIMESTAMP", 0));
        }

        if (preferences.contains("PLOT_LOCATION_TIMESTAMP")) {
            setUpdateLocationTimestamp(preferences.getLong("PLOT_LOCATION_TIMESTAMP", 0));
        }

        if (preferences.contains("PLOT_LOCATION_SERVICES_ENABLED")) {
            setLocationServicesEnabled(preferences.getBoolean("PLOT_LOCATION_SERVICES_ENABLED", false));
        }

        if (preferences.contains("PLOT_APP_NAME")) {
            setAppName(preferences.getString("PLOT_APP_NAME", null));
        }

        if (preferences.contains("PLOT_APP_VERSION")) {
            setAppVersion(preferences.getString("PLOT_APP_VERSION", null));
        }

        if (preferences.contains("PLOT_PLATFORM")) {
            setPlatform(preferences.getString("PLOT_PLATFORM", null));
        }

        if (preferences.contains("PLOT_PLATFORM_VERSION")) {
            setPlatformVersion(preferences.getString("PLOT_PLATFORM_VERSION", null));
        }

        if (preferences.contains("PLOT_HARDWARE_MANUFACTURER")) {
            setHardwareManufacturer(preferences.getString("PLOT_HARDWARE_MANUFACTURER", null));
        }

        if (preferences.contains("PLOT_HARDWARE_MODEL")) {
            setHardwareModel(preferences.getString("PLOT_HARDWARE_MODEL", null));
        }

        if (preferences.contains("PLOT_PLOT_VERSION")) {
            setPlotVersion(preferences.getString("PLOT_PLOT_VERSION", null));
        }

        if (preferences.contains("PLOT_COOLDOWN_PERIOD")) {
            // The cooldown is read as an int to match readInt on the way back out.
            setCooldownPeriod(preferences.getInt("PLOT_COOLDOWN_PERIOD", 0));
        }

        if (preferences.contains("PLOT_LAST_MATCH_TIMESTAMP")) {
            setLastMatchTimestamp(preferences.getLong("PLOT_LAST_MATCH_TIMESTAMP", 0));
        }

        // The flag is read before the editor clears the file, because clear() discards it. It is
        // applied last, through setServiceEnabled, which also writes it to the shared settings.
        boolean hasService = preferences.contains("PLOT_SERVICE_ENABLED");
        boolean active = preferences.getBoolean("PLOT_SERVICE_ENABLED", false);

        SharedPreferences.Editor editor = preferences.edit();

        // clear removes every entry in the preferences file, including keys this method never
        // copied. apply writes that change asynchronously.
        editor.clear();
        editor.apply();

        // The flag is applied only if the legacy file had it, so a missing flag leaves both the
        // settings table and the shared settings untouched.
        if (hasService) {
            setServiceEnabled(active);
        }
    }

    @Override
    public final Optional<String> getAppName() {
        return readString("PLOT_APP_NAME");
    }

    /**
     * Looks up the single row for the key; the key is the table's primary key, so there is at most
     * one match. No row yields Absent. All the typed readers build on this method.
     */
    private Optional<String> readString(String string) {
        SQLiteDatabase db = database.getDatabase();

        try {
            Cursor cursor = null;

            try {
                // The key is bound as a selection argument rather than written into the SQL text.
                cursor = db.query("settings", new String[]{"value"}, "key = ?", new String[]{string}, null, null, null);

                if (cursor.moveToFirst()) {
                    return new Some<>(cursor.getString(0));
                } else {
                    return Absent.instance();
                }
            } finally {
                // The inner finally closes the cursor before the outer finally closes the
                // database. The null check covers a query that throws before the cursor is
                // assigned.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.close();
        }
    }

    @Override
    public final void setAppName(String string) {
        writeString("PLOT_APP_NAME", string);
    }

    /**
     * replace inserts a new row, or overwrites the existing one when the key already exists, so
     * repeated writes to one key leave exactly one row.
     */
    private void writeString(String s, String value) {
        SQLiteDatabase db = database.getDatabase();

        try {
            ContentValues values = new ContentValues();

            values.put("key", s);
            values.put("value", value);

            db.replace("settings", null, values);
        } finally {
            db.close();
        }
    }

    @Override
    public final Optional<String> getAppVersion() {
        return readString("PLOT_APP_VERSION");
    }

    @Override
    public final void setAppVersion(String string) {
        writeString("PLOT_APP_VERSION", string);
    }

    @Override
    public final Optional<String> getDeviceId() {
        return readString("PLOT_DEVICE_ID");
    }

    @Override
    public final void setDeviceId(String string) {
        writeString("PLOT_DEVICE_ID", string);
    }

    @Override
    public final Optional<String> getHardwareManufacturer() {
        return readString("PLOT_HARDWARE_MANUFACTURER");
    }

    @Override
    public final void setHardwareManufacturer(String string) {
        writeString("PLOT_HARDWARE_MANUFACTURER", string);
    }

    @Override
    public final Optional<String> getHardwareModel() {
        return readString("PLOT_HARDWARE_MODEL");
    }

    @Override
    public final void setHardwareModel(String string) {
        writeString("PLOT_HARDWARE_MODEL", string);
    }

    @Override
    public final Optional<String> getPlatform() {
        return readString("PLOT_PLATFORM");
    }

    @Override
    public final void setPlatform(String string) {
        writeString("PLOT_PLATFORM", string);
    }

    @Override
    public final Optional<String> getPlatformVersion() {
        return readString("PLOT_PLATFORM_VERSION");
    }

    @Override
    public final void setPlatformVersion(String string) {
        writeString("PLOT_PLATFORM_VERSION", string);
    }

    @Override
    public final Optional<String> getFramework() {
        return readString("PLOT_FRAMEWORK");
    }

    @Override
    public final void setFramework(String string) {
        writeString("PLOT_FRAMEWORK", string);
    }

    @Override
    public final Optional<String> getFrameworkVersion() {
        return readString("PLOT_FRAMEWORK_VERSION");
    }

    @Override
    public final void setFrameworkVersion(String string) {
        writeString("PLOT_FRAMEWORK_VERSION", string);
    }

    @Override
    public final Optional<String> getPublicToken() {
        return readString("PLOT_PUBLIC_KEY");
    }

    @Override
    public final void setPublicToken(String string) {
        writeString("PLOT_PUBLIC_KEY", string);
    }

    @Override
    public final Optional<Long> getUpdateLocationTimestamp() {
        return readLong("PLOT_LOCATION_TIMESTAMP");
    }

    /**
     * Parses the stored text as a long; text that is not a valid long makes Long.parseLong throw
     * NumberFormatException. For example, a stored "1500" returns Some(1500L).
     */
    private Optional<Long> readLong(String string) {
        Optional<String> rawValue = readString(string);

        if (rawValue.isEmpty()) {
            return Absent.instance();
        }

        return new Some<>(Long.parseLong(rawValue.get()));
    }

    @Override
    public final void setUpdateLocationTimestamp(long l) {
        writeLong("PLOT_LOCATION_TIMESTAMP", l);
    }

    private void writeLong(String key, long value) {
        // String.valueOf produces plain decimal text that readLong parses back to the same value.
        writeString(key, String.valueOf(value));
    }

    @Override
    public final Optional<Long> getUpdateNotificationsTimestamp() {
        return readLong("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    @Override
    public final void setUpdateNotificationsTimestamp(long l) {
        writeLong("PLOT_NOTIFICATIONS_TIMESTAMP", l);
    }

    @Override
    public final Optional<Boolean> locationServicesEnabled() {
        return readBoolean("PLOT_LOCATION_SERVICES_ENABLED");
    }

    /**
     * Only the exact text "true" reads as true. Any other stored text, such as "TRUE" or "1",
     * reads as false rather than Absent.
     */
    private Optional<Boolean> readBoolean(String string) {
        Optional<String> rawValue = readString(string);

        if (rawValue.isEmpty()) {
            return Absent.instance();
        }

        return new Some<>("true".equals(rawValue.get()));
    }

    @Override
    public final void setLocationServicesEnabled(boolean enabled) {
        writeBoolean("PLOT_LOCATION_SERVICES_ENABLED", enabled);
    }

    /**
     * Writes exactly "true" or "false", the two forms readBoolean distinguishes.
     */
    private void writeBoolean(String key, boolean value) {
        writeString(key, value ? "true" : "false");
    }

    @Override
    public final Optional<Boolean> isServiceEnabled() {
        return readBoolean("PLOT_SERVICE_ENABLED");
    }

    /**
     * migratePreferences routes the legacy flag through this method, so the imported value also
     * reaches the shared settings.
     */
    @Override
    public final void setServiceEnabled(boolean active) {
        writeBoolean("PLOT_SERVICE_ENABLED", active);
        // The shared settings are written only after the value has been stored.
        sharedSettings.setServiceEnabled(active);
    }

    @Override
    public final Optional<String> getPlotVersion() {
        return readString("PLOT_PLOT_VERSION");
    }

    @Override
    public final void setPlotVersion(String string) {
        writeString("PLOT_PLOT_VERSION", string);
    }

    @Override
    public final Optional<Integer> getCooldownPeriod() {
        return readInt("PLOT_COOLDOWN_PERIOD");
    }

    /**
     * The override is kept under its own key, so setting or clearing it never touches the regular
     * cooldown row.
     */
    private Optional<Integer> getCooldownPeriodOverride() {
        return readInt("PLOT_COOLDOWN_PERIOD_OVERRIDE");
    }

    // A stored override takes precedence over the regular cooldown period.
    @Override
    public final Optional<Integer> getEffectiveCooldownPeriod() {
        // For example, an override of 30 with a regular period of 600 returns 30. With no override
        // row it returns 600, and with neither row it returns Absent.
        Optional<Integer> cooldownPeriodOverride = getCooldownPeriodOverride();

        if (cooldownPeriodOverride.equals(Absent.instance())) {
            return getCooldownPeriod();
        }

        return cooldownPeriodOverride;
    }

    /**
     * Integer.parseInt throws NumberFormatException for text outside the int range, for example
     * "3000000000", as well as for non-numeric text.
     */
    private Optional<Integer> readInt(String string) {
        Optional<String> rawValue = readString(string);

        if (rawValue.isEmpty()) {
            return Absent.instance();
        }

        return new Some<>(Integer.parseInt(rawValue.get()));
    }

    @Override
    public final void setCooldownPeriod(int cooldownPeriod) {
        writeInt("PLOT_COOLDOWN_PERIOD", cooldownPeriod);
    }

    @Override
    public final void setCooldownPeriodOverride(Optional<Integer> override) {
        if (override.isEmpty()) {
            // Deleting the override makes getEffectiveCooldownPeriod fall back to the regular
            // value.
            deleteSetting("PLOT_COOLDOWN_PERIOD_OVERRIDE");
        } else {
            // A present override is stored as text, just like the regular period.
            writeInt("PLOT_COOLDOWN_PERIOD_OVERRIDE", override.get());
        }
    }

    private void writeInt(String key, int value) {
        writeString(key, String.valueOf(value));
    }

    /**
     * Double's string form parses back to the same double, so a stored latitude such as 51.5 reads
     * back unchanged.
     */
    private void writeDouble(String key, double value) {
        writeString(key, String.valueOf(value));
    }

    private Optional<Double> readDouble(String string) {
        Optional<String> rawValue = readString(string);

        if (rawValue.isEmpty()) {
            return Absent.instance();
        }

        return new Some<>(Double.parseDouble(rawValue.get()));
    }

    /**
     * Float values are written and read in float form, so the accuracy is not widened to a double
     * on the way through.
     */
    private void writeFloat(String key, float value) {
        writeString(key, String.valueOf(value));
    }

    private Optional<Float> readFloat(String string) {
        Optional<String> rawValue = readString(string);

        if (rawValue.isEmpty()) {
            return Absent.instance();
        }

        return new Some<>(Float.parseFloat(rawValue.get()));
    }

    @Override
    public final Optional<Long> getLastMatchTimestamp() {
        return readLong("PLOT_LAST_MATCH_TIMESTAMP");
    }

    @Override
    public final void setLastMatchTimestamp(long time) {
        writeLong("PLOT_LAST_MATCH_TIMESTAMP", time);
    }

    @Override
    public final Optional<Long> getBeaconNotificationVersion() {
        return readLong("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    @Override
    public final void setBeaconNotificationVersion(Optional<Long> beaconNotificationVersion) {
        // An empty Optional deletes the row, so the getter then returns Absent; a present value is
        // stored as a long.
        if (beaconNotificationVersion.isEmpty()) {
            deleteSetting("PLOT_BEACON_NOTIFICATION_VERSION");
        } else {
            writeLong("PLOT_BEACON_NOTIFICATION_VERSION", beaconNotificationVersion.get());
        }
    }

    @Override
    public final Optional<String> getBeaconUuid() {
        return readString("PLOT_BEACON_UUID");
    }

    @Override
    public final void setBeaconUuid(Optional<String> beaconUuid) {
        // As with the other Optional setters, Absent removes the row instead of storing a
        // placeholder.
        if (beaconUuid.isEmpty()) {
            deleteSetting("PLOT_BEACON_UUID");
        } else {
            writeString("PLOT_BEACON_UUID", beaconUuid.get());
        }
    }

    @Override
    public final Optional<String> getAdvertisingId() {
        return readString("PLOT_ADVERTISER_ID");
    }

    @Override
    public final void setAdvertisingId(String string) {
        writeString("PLOT_ADVERTISER_ID", string);
    }

    @Override
    public final Optional<Boolean> getAdvertisingOptOut() {
        return readBoolean("PLOT_ADVERTISER_OPT_OUT");
    }

    @Override
    public final void setAdvertisingOptOut(boolean optedOut) {
        writeBoolean("PLOT_ADVERTISER_OPT_OUT", optedOut);
    }

    /**
     * Returns a new map built from every row of the properties table, so callers can change it
     * without affecting storage. An empty table gives an empty map.
     */
    @Override
    public final Map<String, String> getSegmentationProperties() {
        Map<String, String> map = new HashMap<>();
        SQLiteDatabase db = database.getDatabase();

        try {
            Cursor cursor = null;

            try {
                cursor = db.query("properties", new String[]{"property", "value"}, null, null, null, null, null);

                while (cursor.moveToNext()) {
                    // Columns are looked up by name, so the order in the projection does not
                    // matter. Keys are unique because property is the primary key.
                    map.put(cursor.getString(cursor.getColumnIndex("property")), cursor.getString(cursor.getColumnIndex("value")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.close();
        }

        return map;
    }

    // An empty value removes the property.
    @Override
    public final void setSegmentationProperty(String key, String value) {
        SQLiteDatabase db = database.getDatabase();

        try {
            // Only the exact empty string deletes. Any other value, for example "gold", is
            // inserted, or overwrites the existing row for that property.
            if ("".equals(value)) {
                db.delete("properties", "property = ?", new String[]{key});
            } else {
                ContentValues values = new ContentValues();

                values.put("property", key);
                values.put("value", value);

                db.replace("properties", null, values);
            }
        } finally {
            db.close();
        }
    }

    @Override
    public final void clearUpdateNotificationsTimestamp() {
        deleteSetting("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    /**
     * Removes the row for one key; deleting a key that has no row changes nothing. Afterwards the
     * matching getter returns Absent.
     */
    private void deleteSetting(String key) {
        SQLiteDatabase db = database.getDatabase();

        try {
            db.delete("settings", "key = ?", new String[]{key});
        } finally {
            db.close();
        }
    }

    /**
     * All three values must be present to build a fix. If, for example, latitude and longitude
     * exist but accuracy does not, the result is Absent.
     */
    @Override
    public final Optional<LocationFix> getUpdateNotificationsLocation() {
        Optional<Double> latitude = readDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE");
        Optional<Double> longitude = readDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE");
        Optional<Float> accuracy = readFloat("PLOT_NOTIFICATIONS_LOCATION_ACCURACY");

        if (latitude.isEmpty() || longitude.isEmpty() || accuracy.isEmpty()) {
            return Absent.instance();
        } else {
            LocationFix locationFix = new LocationFix(latitude.get(), longitude.get(), accuracy.get());
            return new Some<>(locationFix);
        }
    }

    /**
     * The fix must not be null, because its getters are called directly. The three values are
     * written as separate rows, each through its own connection.
     */
    @Override
    public final void setUpdateNotificationsLocation(LocationFix locationFix) {
        writeDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE", locationFix.getLatitude());
        writeDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE", locationFix.getLongitude());
        writeFloat("PLOT_NOTIFICATIONS_LOCATION_ACCURACY", locationFix.getAccuracy());
    }

    @Override
    public final Optional<Integer> getUpdateNotificationsDisplacementTrigger() {
        return readInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER");
    }

    @Override
    public final void setUpdateNotificationsDisplacementTrigger(int displacementTrigger) {
        writeInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", displacementTrigger);
    }

    @Override
    public final Optional<Integer> getSuspendInterval() {
        return readInt("PLOT_SUSPEND_INTERVAL");
    }

    /**
     * Absent deletes the stored interval, so getSuspendInterval returns Absent afterwards.
     */
    @Override
    public final void setSuspendInterval(Optional<Integer> suspendInterval) {
        if (suspendInterval.isEmpty()) {
            deleteSetting("PLOT_SUSPEND_INTERVAL");
        } else {
            writeInt("PLOT_SUSPEND_INTERVAL", suspendInterval.get());
        }
    }

    @Override
    public final Optional<Integer> getNotificationSmallIcon() {
        return readInt("PLOT_SMALL_ICON");
    }

    @Override
    public final void setNotificationSmallIcon(int smallIcon) {
        writeInt("PLOT_SMALL_ICON", smallIcon);
    }

    @Override
    public final Optional<Integer> getNotificationAccentColor() {
        return readInt("PLOT_ACCENT_COLOR");
    }

    @Override
    public final void setNotificationAccentColor(int accentColor) {
        writeInt("PLOT_ACCENT_COLOR", accentColor);
    }

    @Override
    public final Optional<Boolean> hasNotificationFilter() {
        return readBoolean("PLOT_NOTIFICATION_FILTER");
    }

    @Override
    public final void setNotificationFilter(boolean hasNotificationFilter) {
        writeBoolean("PLOT_NOTIFICATION_FILTER", hasNotificationFilter);
    }

    @Override
    public final Optional<Boolean> hasCustomNotificationHandler() {
        return readBoolean("PLOT_CUSTOM_NOTIFICATION_HANDLER");
    }

    @Override
    public final void setCustomNotificationHandler(boolean hasCustomNotificationHandler) {
        writeBoolean("PLOT_CUSTOM_NOTIFICATION_HANDLER", hasCustomNotificationHandler);
    }

    @Override
    public final Optional<Boolean> hasCustomGeotriggerHandler() {
        return readBoolean("PLOT_CUSTOM_GEOTRIGGER_HANDLER");
    }

    @Override
    public final void setCustomGeotriggerHandler(boolean hasCustomGeotriggerHandler) {
        writeBoolean("PLOT_CUSTOM_GEOTRIGGER_HANDLER", hasCustomGeotriggerHandler);
    }

    @Override
    public final Optional<String> getGcmToken() {
        return readString("PLOT_GCM_TOKEN");
    }

    @Override
    public final void setGcmToken(String string) {
        writeString("PLOT_GCM_TOKEN", string);
    }

    @Override
    public final Optional<Boolean> getStoreEvents() {
        return readBoolean("PLOT_STORE_EVENTS");
    }

    /**
     * Absent removes the stored flag rather than storing false, so the getter can tell "not set"
     * apart from false.
     */
    @Override
    public final void setStoreEvents(Optional<Boolean> storeEvents) {
        if (storeEvents.isEmpty()) {
            deleteSetting("PLOT_STORE_EVENTS");
        } else {
            writeBoolean("PLOT_STORE_EVENTS", storeEvents.get());
        }
    }

    @Override
    public final Optional<Integer> getMinimumUpdateNotificationsInterval() {
        return readInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
    }

    @Override
    public final void setMinimumUpdateNotificationsInterval(int interval) {
        writeInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", interval);
    }

    /**
     * Deleting the row makes getUpdateLocationTimestamp return Absent, not 0.
     */
    @Override
    public final void clearUpdateLocationTimestamp() {
        deleteSetting("PLOT_LOCATION_TIMESTAMP");
    }

    @Override
    public final void clearLastMatchTimestamp() {
        deleteSetting("PLOT_LAST_MATCH_TIMESTAMP");
    }

    /**
     * After this the minimum interval reads as Absent until setMinimumUpdateNotificationsInterval
     * writes it again.
     */
    @Override
    public final void clearMinimumUpdateNotificationsInterval() {
        deleteSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
    }

    @Override
    public final void clearBeaconNotificationVersion() {
        deleteSetting("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    @Override
    public final void setForceDataUpdate(boolean forceUpdate) {
        writeBoolean("PLOT_NOTIFICATIONS_FORCE_UPDATE", forceUpdate);
    }

    @Override
    public final Optional<Boolean> getForceDataUpdate() {
        return readBoolean("PLOT_NOTIFICATIONS_FORCE_UPDATE");
    }

    @Override
    public final void clearSegmentationProperties() {
        SQLiteDatabase db = database.getDatabase();

        try {
            // Removes every property row, so getSegmentationProperties returns an empty map
            // afterwards.
            db.delete("properties", null, null);
        } finally {
            db.close();
        }
    }

    /**
     * Besides the device id, this also deletes the stored app name and app version. Each delete
     * opens and closes its own connection.
     */
    @Override
    public final void clearDeviceId() {
        deleteSetting("PLOT_DEVICE_ID");
        deleteSetting("PLOT_APP_NAME");
        deleteSetting("PLOT_APP_VERSION");
    }
}
