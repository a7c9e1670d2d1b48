/*
 * Reads the settings file bundled in the app's assets and turns it into a PlotConfiguration.
 * getConfiguration drives the flow: readFileContents picks the asset path, getBytesFromFile loads
 * the whole file into memory, and the bytes are decoded as UTF-8 and parsed with org.json. The
 * parsed values are then copied onto a new PlotConfiguration. All methods are static and keep no
 * state, so each call rereads the file, and every failure is logged under the "PLOT" tag.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a PlotConfiguration from plotconfig.json in the app's assets. It returns null if the file
 * is missing, unreadable or not valid JSON, or if its publicToken is empty.
 */
final class ConfigurationReader {
    private static final String TITANIUM_RESOURCES_FOLDER = "Resources";
    private static final String CORDOVA_RESOURCES_FOLDER = "www";

    /**
     * Lists only the direct entries of the given asset directory and compares each name exactly
     * with the configuration file name; an empty listing yields false. Errors from the listing
     * propagate as IOException.
     */
    private static boolean fileExists(AssetManager assetManager, String directory) throws IOException {
        String files[] = assetManager.list(directory);
        for (String f: files) {
            if (Config.CONFIGURATION_FILENAME.equals(f)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readFileContents(Context context) throws IOException {
        AssetManager assetManager = context.getAssets();
        String fileName;
        // Search order is "Resources", then "www", then the asset root, so a copy in "Resources"
        // wins if several exist. The root path is used without a check, so a missing file surfaces
        // as FileNotFoundException from open.
        if (fileExists(assetManager, TITANIUM_RESOURCES_FOLDER)) {
            fileName = TITANIUM_RESOURCES_FOLDER + "/" + Config.CONFIGURATION_FILENAME;
        } else if (fileExists(assetManager, CORDOVA_RESOURCES_FOLDER)) {
            fileName = CORDOVA_RESOURCES_FOLDER + "/" + Config.CONFIGURATION_FILENAME;
        } else {
            fileName = Config.CONFIGURATION_FILENAME;
        }
        return getBytesFromFile(assetManager, fileName);
    }

    private static byte[] getBytesFromFile(AssetManager assetManager, String fileName) throws IOException {
        InputStream fileStream = assetManager.open(fileName);
        ByteArrayOutputStream contentsStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[512];
        int amountRead;
        // Copies 512-byte chunks until read returns -1 at end of stream, so a file of any size
        // ends up whole in the output buffer.
        while ((amountRead = fileStream.read(buffer)) >= 0) {
            contentsStream.write(buffer, 0, amountRead);
        }
        fileStream.close();
        return contentsStream.toByteArray();
    }

    public static PlotConfiguration getConfiguration(Context context) {
        String publicToken;
        Boolean enableOnFirstRun;
        String notificationSmallIcon = null;
        String notificationAccentColor = null;
        // Used when the file has no askPermissionAgainAfterDays key; the icon and colour default
        // to null in the same way.
        int askPermissionAgainAfterDays = 1;

        try {
            byte[] contentsBytes = readFileContents(context);
            JSONObject configurationObject = new JSONObject(new String(contentsBytes, "UTF-8"));
            // getString throws JSONException when publicToken is absent, and the catch below turns
            // that into a null result.
            publicToken = configurationObject.getString(Config.CONFIGURATION_PUBLIC_TOKEN);

            if (configurationObject.has(Config.CONFIGURATION_ENABLE_ON_FIRST_RUN)) {
                enableOnFirstRun = configurationObject.getBoolean(Config.CONFIGURATION_ENABLE_ON_FIRST_RUN);
            } else {
                enableOnFirstRun = false;
            }
            if (configurationObject.has(Config.CONFIGURATION_NOTIFICATION_SMALL_ICON)) {
                notificationSmallIcon = configurationObject.getString(Config.CONFIGURATION_NOTIFICATION_SMALL_ICON);
            }
            if (configurationObject.has(Config.CONFIGURATION_NOTIFICATION_ACCENT_COLOR)) {
                notificationAccentColor = configurationObject.getString(Config.CONFIGURATION_NOTIFICATION_ACCENT_COLOR);
            }
            if (configurationObject.has(Config.CONFIGURATION_NOTIFICATION_ASK_PERMISSION_AFTER_DAYS)) {
                askPermissionAgainAfterDays = configurationObject.getInt(Config.CONFIGURATION_NOTIFICATION_ASK_PERMISSION_AFTER_DAYS);
            }
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass; a missing root-level file lands here and is logged only as a warning.
            Log.w("PLOT",
                  "No configuration file found, please add a file named '"
                      + Config.CONFIGURATION_FILENAME + "' to your assets folder containing your configuration",
                  e);
            return null;
        } catch (IOException e) {
            Log.e("PLOT", "Failed to read configuration file", e);
            return null;
        } catch (JSONException e) {
            Log.e("PLOT", "Invalid JSON format in configuration file", e);
            return null;
        }

        PlotConfiguration configuration;
        try {
            // The constructor may reject the token with IllegalArgumentException; that case also
            // yields null rather than a partly filled configuration.
            configuration = new PlotConfiguration(publicToken);
        } catch (IllegalArgumentException e) {
            Log.e("PLOT", "Invalid publicToken in configuration file", e);
            return null;
        }
        configuration.setEnableOnFirstRun(enableOnFirstRun);
        configuration.setNotificationSmallIcon(notificationSmallIcon);
        configuration.setNotificationAccentColor(notificationAccentColor);
        configuration.setAskPermissionAgainAfterDays(askPermissionAgainAfterDays);

        return configuration;
    }
}
