/*
 * Persists an SDK's internal settings as text key/value rows in a SQLite "settings" table and
 * free-form segmentation properties in a separate "properties" table, both created or rebuilt
 * through an open listener registered on the connection helper. Typed getters and setters convert
 * through text: numbers are written by string concatenation and read back with the matching parse
 * method, and booleans are stored as "true" or "false". Every query or write opens the database
 * itself and closes it in a finally block, so no handle is held between calls. Getters return None
 * when a row is absent, and setters that take an Option delete the row when it is empty. When
 * upgrading from a schema older than 5, values are copied out of SharedPreferences into SQLite and
 * the preferences are cleared.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.SharedSettingsDao;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.HashMap;
import java.util.Map;

public class SqLiteInternalSettingsDao implements InternalSettingsDao {
    /**
     * The same key strings are used both as SQLite row keys and as the SharedPreferences keys read
     * during migration, so renaming a constant's value strands rows already stored under the old
     * key. The stored text is what matters, not the constant's name: PUBLIC_TOKEN is stored as
     * "PLOT_PUBLIC_KEY", and the HAS_ constants drop the HAS part.
     */
    private static final String PLOT_PREFIX = "PLOT_";
    private static final String DEVICE_ID = PLOT_PREFIX + "DEVICE_ID";
    private static final String SERVICE_ENABLED = PLOT_PREFIX + "SERVICE_ENABLED";
    private static final String PUBLIC_TOKEN = PLOT_PREFIX + "PUBLIC_KEY";
    private static final String NOTIFICATIONS_TIMESTAMP = PLOT_PREFIX + "NOTIFICATIONS_TIMESTAMP";
    private static final String NOTIFICATIONS_LOCATION_LATITUDE = PLOT_PREFIX + "NOTIFICATIONS_LOCATION_LATITUDE";
    private static final String NOTIFICATIONS_LOCATION_LONGITUDE = PLOT_PREFIX + "NOTIFICATIONS_LOCATION_LONGITUDE";
    private static final String NOTIFICATIONS_LOCATION_ACCURACY = PLOT_PREFIX + "NOTIFICATIONS_LOCATION_ACCURACY";
    private static final String NOTIFICATIONS_DISTANCE_TRIGGER = PLOT_PREFIX + "NOTIFICATIONS_DISTANCE_TRIGGER";
    private static final String NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL = PLOT_PREFIX + "NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL";
    private static final String NOTIFICATIONS_FORCE_UPDATE = PLOT_PREFIX + "NOTIFICATIONS_FORCE_UPDATE";
    private static final String LOCATION_TIMESTAMP = PLOT_PREFIX + "LOCATION_TIMESTAMP";
    private static final String LOCATION_SERVICES_ENABLED = PLOT_PREFIX + "LOCATION_SERVICES_ENABLED";
    private static final String APP_NAME = PLOT_PREFIX + "APP_NAME";
    private static final String APP_VERSION = PLOT_PREFIX + "APP_VERSION";
    private static final String PLATFORM = PLOT_PREFIX + "PLATFORM";
    private static final String PLATFORM_VERSION = PLOT_PREFIX + "PLATFORM_VERSION";
    private static final String FRAMEWORK = PLOT_PREFIX + "FRAMEWORK";
    private static final String FRAMEWORK_VERSION = PLOT_PREFIX + "FRAMEWORK_VERSION";
    private static final String HARDWARE_MANUFACTURER = PLOT_PREFIX + "HARDWARE_MANUFACTURER";
    private static final String HARDWARE_MODEL = PLOT_PREFIX + "HARDWARE_MODEL";
    private static final String PLOT_VERSION = PLOT_PREFIX + "PLOT_VERSION";
    private static final String COOLDOWN_PERIOD = PLOT_PREFIX + "COOLDOWN_PERIOD";
    private static final String COOLDOWN_PERIOD_OVERRIDE = PLOT_PREFIX + "COOLDOWN_PERIOD_OVERRIDE";
    private static final String LAST_MATCH_TIMESTAMP = PLOT_PREFIX + "LAST_MATCH_TIMESTAMP";
    private static final String BEACON_NOTIFICATION_VERSION = PLOT_PREFIX + "BEACON_NOTIFICATION_VERSION";
    private static final String BEACON_UUID = PLOT_PREFIX + "BEACON_UUID";
    private static final String ADVERTISER_ID = PLOT_PREFIX + "ADVERTISER_ID";
    private static final String ADVERTISER_OPT_OUT = PLOT_PREFIX + "ADVERTISER_OPT_OUT";
    private static final String SUSPEND_INTERVAL = PLOT_PREFIX + "SUSPEND_INTERVAL";
    private static final String SMALL_ICON = PLOT_PREFIX + "SMALL_ICON";
    private static final String ACCENT_COLOR = PLOT_PREFIX + "ACCENT_COLOR";
    private static final String GCM_TOKEN = PLOT_PREFIX + "GCM_TOKEN";
    private static final String STORE_EVENTS = PLOT_PREFIX + "STORE_EVENTS";
    private static final String HAS_NOTIFICATION_FILTER = PLOT_PREFIX + "NOTIFICATION_FILTER";
    private static final String HAS_CUSTOM_NOTIFICATION_HANDLER = PLOT_PREFIX + "CUSTOM_NOTIFICATION_HANDLER";
    private static final String HAS_CUSTOM_GEOTRIGGER_HANDLER = PLOT_PREFIX + "CUSTOM_GEOTRIGGER_HANDLER";

    /**
     * Segmentation properties live apart from settings so they can be dropped on their own during
     * an upgrade without losing the settings rows.
     */
    private static final String PROPERTIES_TABLE_NAME = "properties";
    /**
     * The property column is the primary key, so db.replace in setSegmentationProperty overwrites
     * an existing property instead of adding a second row.
     */
    private static final String PROPERTIES_TABLE_CREATE =
            "CREATE TABLE "+PROPERTIES_TABLE_NAME+" ( "+
                    "property TEXT PRIMARY KEY, value TEXT"+
            ");";

    private static final String LOG_TAG = "Plot/SqLiteInternalSettingsDao";

    private static final String SETTINGS_TABLE_NAME = "settings";

    /**
     * The key column is the primary key, so db.replace in setString acts as an upsert and each key
     * has at most one row, which getOptionString depends on when it reads only the first row.
     */
    private static final String SETTINGS_TABLE_CREATE =
            "CREATE TABLE "+SETTINGS_TABLE_NAME+" ( "+
                    "key TEXT PRIMARY KEY, value TEXT"+
            ");";

    /**
     * The helper is opened anew for every operation, and the returned database is closed again
     * before the method returns.
     */
    private final SqLiteConnectionHelper connection;
    /**
     * Only setServiceEnabled writes here, mirroring the service flag outside SQLite.
     */
    private final SharedSettingsDao sharedSettingsDao;

    /**
     * No tables are created here. The listener only runs when the connection helper reports a
     * create or upgrade, and context and sharedSettingsFilename are captured solely for the
     * migration in onUpgrade.
     */
    public SqLiteInternalSettingsDao(
            SqLiteConnectionHelper connection,
            SharedSettingsDao sharedSettingsDao,
            final Context context,
            final String sharedSettingsFilename) {
        this.connection = connection;
        this.sharedSettingsDao = sharedSettingsDao;

        this.connection.registerOpenListener(new SqLiteOpenListener() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                Logger.debug(LOG_TAG, "Creating table %s", SETTINGS_TABLE_NAME);

                // Each table is dropped before it is created, so onCreate also works as a full
                // reset when onUpgrade calls it on a database whose tables already exist.
                db.execSQL("DROP TABLE IF EXISTS "+SETTINGS_TABLE_NAME+";");
                db.execSQL(SETTINGS_TABLE_CREATE);

                Logger.debug(LOG_TAG, "Creating table %s", PROPERTIES_TABLE_NAME);

                db.execSQL("DROP TABLE IF EXISTS "+PROPERTIES_TABLE_NAME+";");
                db.execSQL(PROPERTIES_TABLE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int from, int to) {
                // Branches by old schema version. For example, from 3 both tables are rebuilt and
                // the preferences are migrated; from 8 only the properties table is rebuilt and
                // settings rows survive; from 12 or later nothing changes.
                if (from < 5) {
                    // Before version 5 the settings were kept in shared preferences,
                    // so recreate the tables and move those values into sqlite
                    onCreate(db);
                    // This runs after onCreate so the settings table exists before the migrated
                    // setters write into it.
                    SqLiteInternalSettingsDao.this.migrateValues(context, sharedSettingsFilename);
                } else if (from < 12) { // drop and recreate if less than 12, not keeping properties
                    Logger.debug(LOG_TAG, "Creating table %s", PROPERTIES_TABLE_NAME);
                    // Dropping the properties table discards every stored segmentation property,
                    // while the settings table is left untouched.
                    db.execSQL("DROP TABLE IF EXISTS "+PROPERTIES_TABLE_NAME+";");
                    db.execSQL(PROPERTIES_TABLE_CREATE);
                }
            }
        });
    }

    /**
     * Migrates all values that were retrieved using SharedPreferences that have already been put
     * into place on the user's device. We migrate all these values and then clear the preferences.
     */
    @SuppressWarnings("deprecation") // using MODE_MULTI_PROCESS, which is deprecated
    @SuppressLint("CommitPrefEdits") // editor is committed through apply(), not detected
    private void migrateValues(Context context, String sharedSettingsFilename) {
        // MODE_MULTI_PROCESS makes the preferences reload from disk, so values written by another
        // process are seen before they are copied.
        SharedPreferences sp = context.getSharedPreferences(
                sharedSettingsFilename, Context.MODE_MULTI_PROCESS);

        // Every key is guarded by contains, so a preference that was never set creates no row and
        // its getter keeps returning None rather than a default such as null or 0.
        if (sp.contains(DEVICE_ID)) {
            setDeviceId(sp.getString(DEVICE_ID, null));
        }

        if (sp.contains(PUBLIC_TOKEN)) {
            setPublicToken(sp.getString(PUBLIC_TOKEN, null));
        }

        if (sp.contains(NOTIFICATIONS_TIMESTAMP)) {
            setUpdateNotificationsTimestamp(sp.getLong(NOTIFICATIONS_TIMESTAMP, 0));
        }

        if (sp.contains(LOCATION_TIMESTAMP)) {
            setUpdateLocationTimestamp(sp.getLong(LOCATION_TIMESTAMP, 0));
        }

        if (sp.contains(LOCATION_SERVICES_ENABLED)) {
            setLocationServicesEnabled(sp.getBoolean(LOCATION_SERVICES_ENABLED, false));
        }

        if (sp.contains(APP_NAME)) {
            setAppName(sp.getString(APP_NAME, null));
        }

        if (sp.contains(APP_VERSION)) {
            setAppVersion(sp.getString(APP_VERSION, null));
        }

        if (sp.contains(PLATFORM)) {
            setPlatform(sp.getString(PLATFORM, null));
        }

        if (sp.contains(PLATFORM_VERSION)) {
            setPlatformVersion(sp.getString(PLATFORM_VERSION, null));
        }

        if (sp.contains(HARDWARE_MANUFACTURER)) {
            setHardwareManufacturer(sp.getString(HARDWARE_MANUFACTURER, null));
        }

        if (sp.contains(HARDWARE_MODEL)) {
            setHardwareModel(sp.getString(HARDWARE_MODEL, null));
        }

        if (sp.contains(PLOT_VERSION)) {
            setPlotVersion(sp.getString(PLOT_VERSION, null));
        }

        if (sp.contains(COOLDOWN_PERIOD)) {
            // The cooldown is read with getInt, so it must have been stored in the preferences as
            // an int. Timestamps use getLong for the same reason.
            setCooldownPeriod(sp.getInt(COOLDOWN_PERIOD, 0));
        }

        if (sp.contains(LAST_MATCH_TIMESTAMP)) {
            setLastMatchTimestamp(sp.getLong(LAST_MATCH_TIMESTAMP, 0));
        }

        // The service flag is read before the preferences are cleared, because it is written only
        // after the clear.
        boolean ranAtLeastOnce = sp.contains(SERVICE_ENABLED);
        // The false default is never stored, because ranAtLeastOnce is false exactly when the key
        // is missing, and then the write is skipped.
        boolean serviceEnabled = sp.getBoolean(SERVICE_ENABLED, false);

        SharedPreferences.Editor editor = sp.edit();
        // apply writes to disk asynchronously, but the in-memory preferences are emptied right
        // away, so every value must already have been read above.
        editor.clear();
        editor.apply();

        if (ranAtLeastOnce) {
            // setServiceEnabled also writes to sharedSettingsDao, so doing it after the clear
            // keeps that write out of the cleared set.
            setServiceEnabled(serviceEnabled);
        }
    }

    @Override
    public Option<String> getAppName() {
        return getOptionString(APP_NAME);
    }

    /**
     * Returns the value of the single row for key, or None when no row exists. A row stored with a
     * null value still counts as present and yields a Some. The typed getters below all build on
     * this method and parse its text.
     */
    private Option<String> getOptionString(String key) {
        final SQLiteDatabase db = this.connection.open();
        try {
            Cursor cursor = null;
            try {
                cursor = db.query(SETTINGS_TABLE_NAME, new String[]{ "value" }, "key = ?", new String[]{key}, null, null, null);

                if(cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    return new Some<>(value);
                } else {
                    return None.getInstance();
                }
            }
            finally {
                // cursor stays null if query throws, and the check keeps the finally block from
                // masking that exception with a NullPointerException.
                if(cursor != null) cursor.close();
            }
        }
        finally {
            // The database is closed even when the query fails, so the next call starts with a
            // freshly opened database.
            db.close();
        }
    }

    @Override
    public void setAppName(String appName) {
        setString(APP_NAME, appName);
    }

    /**
     * Inserts or replaces the row for key. Every typed setter in the class ends here after
     * converting its value to text.
     */
    private void setString(String key, String value) {
        final SQLiteDatabase db = this.connection.open();
        try {
            final ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);

            db.replace(SETTINGS_TABLE_NAME, null, values);
        }
        finally {
            db.close();
        }
    }

    @Override
    public Option<String> getAppVersion() {
        return getOptionString(APP_VERSION);
    }

    @Override
    public void setAppVersion(String appVersion) {
        setString(APP_VERSION, appVersion);
    }

    @Override
    public Option<String> getDeviceId() {
        return getOptionString(DEVICE_ID);
    }

    @Override
    public void setDeviceId(String deviceId) { setString(DEVICE_ID, deviceId); }

    @Override
    public Option<String> getHardwareManufacturer() {
        return getOptionString(HARDWARE_MANUFACTURER);
    }

    @Override
    public void setHardwareManufacturer(String hardwareManufacturer) {
        setString(HARDWARE_MANUFACTURER, hardwareManufacturer);
    }

    @Override
    public Option<String> getHardwareModel() {
        return getOptionString(HARDWARE_MODEL);
    }

    @Override
    public void setHardwareModel(String hardwareModel) {
        setString(HARDWARE_MODEL, hardwareModel);
    }

    @Override
    public Option<String> getPlatform() {
        return getOptionString(PLATFORM);
    }

    @Override
    public void setPlatform(String platform) {
        setString(PLATFORM, platform);
    }

    @Override
    public Option<String> getPlatformVersion() {
        return getOptionString(PLATFORM_VERSION);
    }

    @Override
    public void setPlatformVersion(String platformVersion) {
        setString(PLATFORM_VERSION, platformVersion);
    }

    @Override
    public Option<String> getFramework() {
        return getOptionString(FRAMEWORK);
    }

    @Override
    public void setFramework(String framework) {
        setString(FRAMEWORK, framework);
    }

    @Override
    public Option<String> getFrameworkVersion() {
        return getOptionString(FRAMEWORK_VERSION);
    }

    @Override
    public void setFrameworkVersion(String frameworkVersion) {
        setString(FRAMEWORK_VERSION, frameworkVersion);
    }

    @Override
    public Option<String> getPublicToken() {
        return getOptionString(PUBLIC_TOKEN);
    }

    @Override
    public void setPublicToken(String publicToken) {
        setString(PUBLIC_TOKEN, publicToken);
    }

    @Override
    public Option<Long> getUpdateLocationTimestamp() {
        return getOptionLong(LOCATION_TIMESTAMP);
    }

    /**
     * The parse throws NumberFormatException if the stored text is not a whole number, for example
     * a key that was written with setString. "1500" becomes Some(1500L).
     */
    private Option<Long> getOptionLong(String key) {
        Option<String> optionString = getOptionString(key);
        if(optionString.isEmpty()) {
            return None.getInstance();
        } else {
            return new Some<>(Long.parseLong(optionString.get()));
        }
    }

    @Override
    public void setUpdateLocationTimestamp(long updateLocationTimestamp) {
        setLong(LOCATION_TIMESTAMP, updateLocationTimestamp);
    }

    private void setLong(String key, long value) {
        // Concatenation produces the decimal text that Long.parseLong reads back, so 1500 is
        // stored as "1500".
        setString(key, ""+value);
    }

    @Override
    public Option<Long> getUpdateNotificationsTimestamp() {
        return getOptionLong(NOTIFICATIONS_TIMESTAMP);
    }

    @Override
    public void setUpdateNotificationsTimestamp(long updateNotificationsTimestamp) {
        setLong(NOTIFICATIONS_TIMESTAMP, updateNotificationsTimestamp);
    }

    @Override
    public Option<Boolean> locationServicesEnabled() {
        return getOptionBoolean(LOCATION_SERVICES_ENABLED);
    }

    /**
     * Only the exact text "true" maps to true. Any other stored text, such as "TRUE" or "1",
     * becomes Some(false) rather than None.
     */
    private Option<Boolean> getOptionBoolean(String key) {
        Option<String> optionString = getOptionString(key);
        if(optionString.isEmpty()) {
            return None.getInstance();
        } else {
            return new Some<>("true".equals(optionString.get()));
        }
    }

    @Override
    public void setLocationServicesEnabled(boolean locationServicesEnabled) {
        setBoolean(LOCATION_SERVICES_ENABLED, locationServicesEnabled);
    }

    private void setBoolean(String key, boolean value) {
        setString(key, value ? "true" : "false");
    }

    @Override
    public Option<Boolean> isServiceEnabled() {
        return getOptionBoolean(SERVICE_ENABLED);
    }

    @Override
    public void setServiceEnabled(boolean serviceEnabled) {
        // The SQLite row is written first and the shared settings second. If the SQLite write
        // throws, the shared copy is not updated.
        setBoolean(SERVICE_ENABLED, serviceEnabled);
        sharedSettingsDao.setServiceEnabled(serviceEnabled);
    }

    @Override
    public Option<String> getPlotVersion() {
        return getOptionString(PLOT_VERSION);
    }

    @Override
    public void setPlotVersion(String version) {
        setString(PLOT_VERSION, version);
    }

    @Override
    public Option<Integer> getCooldownPeriod() {
        return getOptionInteger(COOLDOWN_PERIOD);
    }

    @Override
    public Option<Integer> getCooldownPeriodOverride() {
        return getOptionInteger(COOLDOWN_PERIOD_OVERRIDE);
    }

    /**
     * An override, if stored, wins over the regular period. For example, with no override row and
     * a period of 300 the result is Some(300); with an override of 0 the result is Some(0) even
     * though the period is 300.
     */
    @Override
    public Option<Integer> getEffectiveCooldownPeriod() {
        Option<Integer> result = getCooldownPeriodOverride();
        // The check compares against the None singleton, which is what getOptionInteger returns
        // for a missing row.
        if(result.equals(None.getInstance())) {
            return getCooldownPeriod();
        } else {
            return result;
        }
    }

    private Option<Integer> getOptionInteger(String key) {
        Option<String> optionString = getOptionString(key);
        if(optionString.isEmpty()) {
            return None.getInstance();
        } else {
            // Integer.parseInt throws on text outside the int range or on non-numeric text.
            // setInteger only ever writes values that parse back.
            return new Some<>(Integer.parseInt(optionString.get()));
        }
    }

    @Override
    public void setCooldownPeriod(int cooldownPeriod) {
        setInteger(COOLDOWN_PERIOD, cooldownPeriod);
    }

    @Override
    public void setCooldownPeriodOverride(Option<Integer> cooldownPeriodOverride) {
        // An empty Option deletes the override row, so getEffectiveCooldownPeriod falls back to
        // the stored cooldown period.
        if(cooldownPeriodOverride.isEmpty()) {
            deleteKey(COOLDOWN_PERIOD_OVERRIDE);
        } else {
            setInteger(COOLDOWN_PERIOD_OVERRIDE, cooldownPeriodOverride.get());
        }
    }

    private void setInteger(String key, int value) {
        setString(key, value+"");
    }

    /**
     * Double.toString text parses back to the identical double, so latitude and longitude survive
     * the round trip exactly. 51.5 is stored as "51.5".
     */
    private void setDouble(String key, double value) {
        setString(key, value+"");
    }

    private Option<Double> getOptionDouble(String key) {
        Option<String> optionString = getOptionString(key);
        if(optionString.isEmpty()) {
            return None.getInstance();
        } else {
            return new Some<>(Double.parseDouble(optionString.get()));
        }
    }

    /**
     * Float.toString is likewise read back exactly by Float.parseFloat, which keeps accuracy a
     * float rather than widening it to a double in storage.
     */
    private void setFloat(String key, float value) {
        setString(key, value+"");
    }

    private Option<Float> getOptionFloat(String key) {
        Option<String> optionString = getOptionString(key);
        if(optionString.isEmpty()) {
            return None.getInstance();
        } else {
            return new Some<>(Float.parseFloat(optionString.get()));
        }
    }

    @Override
    public Option<Long> getLastMatchTimestamp() {
        return getOptionLong(LAST_MATCH_TIMESTAMP);
    }

    @Override
    public void setLastMatchTimestamp(long lastMatch) {
        setLong(LAST_MATCH_TIMESTAMP, lastMatch);
    }

    @Override
    public Option<Long> getBeaconNotificationVersion() {
        return getOptionLong(BEACON_NOTIFICATION_VERSION);
    }

    @Override
    public void setBeaconNotificationVersion(Option<Long> beaconNotificationVersion) {
        // Clearing through an empty Option has the same effect as clearBeaconNotificationVersion.
        if(beaconNotificationVersion.isEmpty()) {
            deleteKey(BEACON_NOTIFICATION_VERSION);
        } else {
            setLong(BEACON_NOTIFICATION_VERSION, beaconNotificationVersion.get());
        }
    }

    @Override
    public Option<String> getBeaconUuid() {
        return getOptionString(BEACON_UUID);
    }

    @Override
    public void setBeaconUuid(Option<String> uuid) {
        // An empty Option removes the row, and getBeaconUuid then returns None.
        if(uuid.isEmpty()) {
            deleteKey(BEACON_UUID);
        } else {
            setString(BEACON_UUID, uuid.get());
        }
    }

    @Override
    public Option<String> getAdvertisingId() {
        return getOptionString(ADVERTISER_ID);
    }

    @Override
    public void setAdvertisingId(String id) {
        setString(ADVERTISER_ID, id);
    }

    @Override
    public Option<Boolean> getAdvertisingOptOut() {
        return getOptionBoolean(ADVERTISER_OPT_OUT);
    }

    @Override
    public void setAdvertisingOptOut(boolean optOut) {
        setBoolean(ADVERTISER_OPT_OUT, optOut);
    }

    /**
     * Reads every property row into a new map. An empty table gives an empty map, never null, and
     * the row order from the query is not relied on because the result is keyed by property.
     */
    @Override
    public Map<String, String> getSegmentationProperties() {
        HashMap<String, String> properties = new HashMap<>();
        SQLiteDatabase db = this.connection.open();
        try {
            Cursor cursor = null;
            try {
                cursor = db.query(PROPERTIES_TABLE_NAME, new String[]{"property", "value"}, null, null, null, null, null);

                while(cursor.moveToNext()) {
                    // Columns are looked up by name, because the query lists them explicitly and
                    // the values are read from the matching index.
                    String key = cursor.getString(cursor.getColumnIndex("property"));
                    String value = cursor.getString(cursor.getColumnIndex("value"));

                    properties.put(key, value);
                }
            } finally {
                if(cursor != null) cursor.close();
            }
        } finally {
            db.close();
        }
        return properties;
    }

    @Override
    public void setSegmentationProperty(String property, String value) {
        SQLiteDatabase db = this.connection.open();
        try {
            // An empty string means remove the property. Any other value, including null, is
            // written through replace and overwrites a previous value for the same property.
            if("".equals(value)) {
                db.delete(PROPERTIES_TABLE_NAME, "property = ?", new String[]{property});
            } else {
                final ContentValues values = new ContentValues();
                values.put("property", property);
                values.put("value", value);

                db.replace(PROPERTIES_TABLE_NAME, null, values);
            }
        }
        finally {
            db.close();
        }
    }

    @Override
    public void clearUpdateNotificationsTimestamp() {
        // Deleting the row makes getUpdateNotificationsTimestamp return None instead of an older
        // value.
        deleteKey(NOTIFICATIONS_TIMESTAMP);
    }

    /**
     * Removes the row for key, if there is one. Deleting a key that is absent changes nothing.
     */
    private void deleteKey(String key) {
        SQLiteDatabase db = this.connection.open();
        try {
            db.delete(SETTINGS_TABLE_NAME, "key = ?", new String[]{key});
        } finally {
            db.close();
        }
    }

    @Override
    public Option<LocationWithAccuracy> getUpdateNotificationsLocation() {
        Option<Double> latitude = getOptionDouble(NOTIFICATIONS_LOCATION_LATITUDE);
        Option<Double> longitude = getOptionDouble(NOTIFICATIONS_LOCATION_LONGITUDE);
        Option<Float> accuracy = getOptionFloat(NOTIFICATIONS_LOCATION_ACCURACY);

        if(latitude.isEmpty() || longitude.isEmpty() || accuracy.isEmpty()) {
            return None.getInstance();
        } else {
            LocationWithAccuracy location = new LocationWithAccuracy(latitude.get(), longitude.get(), accuracy.get());
            return new Some<>(location);
        }
    }

    @Override
    public void setUpdateNotificationsLocation(LocationWithAccuracy location) {
        // Each component is a separate write with its own open and close, and the three rows are
        // always replaced together by this method.
        setDouble(NOTIFICATIONS_LOCATION_LATITUDE, location.getLatitude());
        setDouble(NOTIFICATIONS_LOCATION_LONGITUDE, location.getLongitude());
        setFloat(NOTIFICATIONS_LOCATION_ACCURACY, location.getAccuracy());
    }

    @Override
    public Option<Integer> getUpdateNotificationsDisplacementTrigger() {
        return getOptionInteger(NOTIFICATIONS_DISTANCE_TRIGGER);
    }

    @Override
    public void setUpdateNotificationsDisplacementTrigger(int meters) {
        // The trigger is stored as a whole number of meters, taken from the parameter name.
        setInteger(NOTIFICATIONS_DISTANCE_TRIGGER, meters);
    }

    @Override
    public Option<Integer> getSuspendInterval() {
        return getOptionInteger(SUSPEND_INTERVAL);
    }

    @Override
    public void setSuspendInterval(Option<Integer> interval) {
        // Same empty-Option rule as the other Option setters: an empty interval deletes the row so
        // getSuspendInterval returns None.
        if(interval.isEmpty()) {
            deleteKey(SUSPEND_INTERVAL);
        } else {
            setInteger(SUSPEND_INTERVAL, interval.get());
        }
    }

    @Override
    public Option<Integer> getNotificationSmallIcon() {
        return getOptionInteger(SMALL_ICON);
    }

    @Override
    public void setNotificationSmallIcon(int smallIcon) {
        // The icon is stored as an int and read back with getOptionInteger, so it keeps its exact
        // int value.
        setInteger(SMALL_ICON, smallIcon);
    }

    @Override
    public Option<Integer> getNotificationAccentColor() {
        return getOptionInteger(ACCENT_COLOR);
    }

    @Override
    public void setNotificationAccentColor(int notificationAccentColor) {
        setInteger(ACCENT_COLOR, notificationAccentColor);
    }

    @Override
    public Option<Boolean> hasNotificationFilter() {
        return getOptionBoolean(HAS_NOTIFICATION_FILTER);
    }

    @Override
    public void setNotificationFilter(boolean notificationFilter) {
        setBoolean(HAS_NOTIFICATION_FILTER, notificationFilter);
    }

    @Override
    public Option<Boolean> hasCustomNotificationHandler() {
        return getOptionBoolean(HAS_CUSTOM_NOTIFICATION_HANDLER);
    }

    @Override
    public void setCustomNotificationHandler(boolean customNotificationHandler) {
        setBoolean(HAS_CUSTOM_NOTIFICATION_HANDLER, customNotificationHandler);
    }

    @Override
    public Option<Boolean> hasCustomGeotriggerHandler() {
        return getOptionBoolean(HAS_CUSTOM_GEOTRIGGER_HANDLER);
    }

    @Override
    public void setCustomGeotriggerHandler(boolean customGeotriggerHandler) {
        setBoolean(HAS_CUSTOM_GEOTRIGGER_HANDLER, customGeotriggerHandler);
    }

    @Override
    public Option<String> getGcmToken() {
        return getOptionString(GCM_TOKEN);
    }

    @Override
    public void setGcmToken(String gcmToken) {
        setString(GCM_TOKEN, gcmToken);
    }

    @Override
    public Option<Boolean> getStoreEvents() {
        return getOptionBoolean(STORE_EVENTS);
    }

    @Override
    public void setStoreEvents(Option<Boolean> store) {
        // An empty Option deletes the row, so getStoreEvents then returns None rather than
        // Some(false).
        if(store.isEmpty()) {
            deleteKey(STORE_EVENTS);
        } else {
            setBoolean(STORE_EVENTS, store.get());
        }
    }

    @Override
    public Option<Integer> getMinimumUpdateNotificationsInterval() {
        return getOptionInteger(NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL);
    }

    @Override
    public void setMinimumUpdateNotificationsInterval(int seconds) {
        // Read back through getOptionInteger under the same key, and removed by
        // clearMinimumUpdateNotificationsInterval.
        setInteger(NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL, seconds);
    }

    @Override
    public void clearUpdateLocationTimestamp() {
        deleteKey(LOCATION_TIMESTAMP);
    }

    @Override
    public void clearLastMatchTimestamp() {
        deleteKey(LAST_MATCH_TIMESTAMP);
    }

    @Override
    public void clearMinimumUpdateNotificationsInterval() {
        deleteKey(NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL);
    }

    @Override
    public void clearBeaconNotificationVersion() {
        deleteKey(BEACON_NOTIFICATION_VERSION);
    }

    @Override
    public void setForceDataUpdate(boolean forceDataUpdate) {
        // Stored as "true" or "false". No method here deletes this row, so it can only be
        // overwritten.
        setBoolean(NOTIFICATIONS_FORCE_UPDATE, forceDataUpdate);
    }

    @Override
    public Option<Boolean> getForceDataUpdate() {
        return getOptionBoolean(NOTIFICATIONS_FORCE_UPDATE);
    }

    @Override
    public void clearSegmentationProperties() {
        final SQLiteDatabase db = this.connection.open();
        try {
            // A null where clause deletes every row in the properties table, while the settings
            // table is not touched.
            db.delete(PROPERTIES_TABLE_NAME, null, null);
        }
        finally {
            db.close();
        }
    }

    @Override
    public void clearDeviceId() {
        // Besides the device id, this also deletes the app name and version rows, so all three
        // getters return None afterwards.
        deleteKey(DEVICE_ID);
        deleteKey(APP_NAME);
        deleteKey(APP_VERSION);
    }
}
