/*
 * Reads plotconfig.json from the app's assets and turns it into a PlotConfiguration, returning
 * null on any failure. loadConfiguration is the entry point. readConfigBytes picks the asset path
 * by probing the Resources folder, then www, then the assets root, and readAssetBytes copies that
 * asset into memory. The JSON is decoded as UTF-8, publicToken is required, the four other keys
 * fall back to defaults, and every error is logged under the PLOT tag instead of being thrown.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class PlotConfigurationLoader {

    // Checks whether the given asset folder contains plotconfig.json.
    private static boolean hasConfigFile(AssetManager assetManager, String subFolder) throws IOException {
        // Only names directly inside subFolder are compared, so a config file placed in a deeper
        // folder is not matched.
        for(String asset : assetManager.list(subFolder)){
            if("plotconfig.json".equals(asset)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readConfigBytes(Context context) throws IOException {
        AssetManager assetManager = context.getAssets();
        String configPath;

        // Resources wins over www when both contain the file. If neither does, the root path is
        // opened anyway, and a missing root file surfaces from open as FileNotFoundException.
        if(hasConfigFile(assetManager, "Resources")) {
            configPath = "Resources/plotconfig.json";
        } else if(hasConfigFile(assetManager, "www")) { 
            configPath = "www/plotconfig.json";
        } else {
            configPath = "plotconfig.json";
        }

        return readAssetBytes(assetManager, configPath);
    }

    private static byte[] readAssetBytes(AssetManager assetManager, String path) throws IOException {
        InputStream inputStream = assetManager.open(path);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int length;
        // read returns -1 at end of stream, which ends the loop. The 512-byte buffer limits each
        // chunk, not the total size of the file.
        while ((length = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, length);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }

    public static PlotConfiguration loadConfiguration(Context context) {
        byte[] content;
        try {
            content = readConfigBytes(context);
        } catch (FileNotFoundException e) {
            Log.w("PLOT", "No configuration file found, please add a file named 'plotconfig.json' to your assets folder containing your configuration", e);
            return null;
        } catch (IOException e) {
            Log.e("PLOT", "Failed to read configuration file", e);
            return null;
        }

        String publicToken;
        Boolean enableOnFirstRun;
        String notificationSmallIcon;
        String notificationAccentColor;
        int askPermissionAgainAfterDays;
        try {
            JSONObject configuration = new JSONObject(new String(content, "UTF-8"));
            // getString throws JSONException when publicToken is absent, so a config without it
            // produces null.
            publicToken = configuration.getString("publicToken");
            // Absent optional keys get these defaults: enableOnFirstRun false, icon and accent
            // color null, askPermissionAgainAfterDays 1. A key that is present but has an unusable
            // value still throws, e.g. "askPermissionAgainAfterDays": "two" makes getInt fail.
            enableOnFirstRun = configuration.has("enableOnFirstRun") ? configuration.getBoolean("enableOnFirstRun") : false;
            notificationSmallIcon = configuration.has("notificationSmallIcon") ? configuration.getString("notificationSmallIcon") : null;
            notificationAccentColor = configuration.has("notificationAccentColor") ? configuration.getString("notificationAccentColor") : null;
            askPermissionAgainAfterDays = configuration.has("askPermissionAgainAfterDays") ? configuration.getInt("askPermissionAgainAfterDays") : 1;
        } catch (JSONException e) {
            Log.e("PLOT", "Invalid JSON format in configuration file", e);
            return null;
        } catch (UnsupportedEncodingException e) {
            Log.e("PLOT", "Failed to read configuration file", e);
            return null;
        }

        PlotConfiguration plotConfiguration;
        try {
            // If the constructor rejects the token with IllegalArgumentException, that is also
            // turned into a logged null.
            plotConfiguration = new PlotConfiguration(publicToken);
        } catch (IllegalArgumentException e) {
            Log.e("PLOT", "Invalid publicToken in configuration file", e);
            return null;
        }

        // The setters run only after the token has been accepted, so a returned configuration
        // always has its token and all four optional values applied.
        plotConfiguration.setEnableOnFirstRun(enableOnFirstRun);
        plotConfiguration.setNotificationSmallIcon(notificationSmallIcon);
        plotConfiguration.setNotificationAccentColor(notificationAccentColor);
        plotConfiguration.setAskPermissionAgainAfterDays(askPermissionAgainAfterDays);

        return plotConfiguration;
    }
}
