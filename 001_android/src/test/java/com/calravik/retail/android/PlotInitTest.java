/*
 * Checks what Plot.init stores and enables depending on where the public token comes from. The
 * token can come from the app's plotconfig.json asset, or there can be no readable asset at all.
 * In the third case the asset's token is blank and a PlotConfiguration is passed to init.
 * appWithAssets wraps the test application so Plot sees a chosen AssetManager. Results are read
 * after AndroidHost.settle through setting and Plot.isEnabled.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static com.calravik.retail.android.AndroidHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlotInitTest {
    @Before
    public void newProcess() throws Exception {
        AndroidHost.newProcess();
    }

    @Test
    public void initReadsPlotconfigAndEnablesThroughTheBackgroundService() {
        Plot.init(app());
        AndroidHost.settle();

        // The token held by the test application's own plotconfig.json asset.
        assertEquals("test-public-token", setting("PLOT_PUBLIC_KEY"));
        assertEquals("true", setting("PLOT_SERVICE_ENABLED"));
        assertTrue(Plot.isEnabled());
    }

    private static Context appWithAssets(final AssetManager assets) {
        return new ContextWrapper(app()) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself means code that switches to the application context
                // still gets the replaced assets.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void initWithoutAnyConfigurationLeavesPlotDisabled() {
        // With an empty AssetManager no token is found, so Plot must stay disabled.
        Plot.init(appWithAssets(new AssetManager()));
        AndroidHost.settle();

        assertFalse(Plot.isEnabled());
        // No service start may have been requested either.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void aPlotconfigWithABlankTokenGivesWayToThePassedConfiguration() throws Exception {
        // Writes a temporary apk holding only assets/plotconfig.json, whose publicToken is a
        // single space. Adding it as the one asset path makes it the only readable config.
        File apk = File.createTempFile("blank-token", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/plotconfig.json"));
            out.write("{\"publicToken\": \" \"}".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());

        Plot.init(appWithAssets(assets), new PlotConfiguration("passed-token"));
        AndroidHost.settle();

        // The blank token from the asset gives way to the token passed in the PlotConfiguration.
        assertEquals("passed-token", setting("PLOT_PUBLIC_KEY"));
    }
}
