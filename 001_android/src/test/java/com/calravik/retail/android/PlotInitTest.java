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

        assertEquals("test-public-token", setting("PLOT_PUBLIC_KEY"));
        assertEquals("true", setting("PLOT_SERVICE_ENABLED"));
        assertTrue(Plot.isEnabled());
    }

    @Test
    public void initWithoutAnyConfigurationLeavesPlotDisabled() {
        Context appWithoutAssets = new ContextWrapper(app()) {
            private final AssetManager noAssets = new AssetManager();

            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return noAssets;
            }
        };

        Plot.init(appWithoutAssets);
        AndroidHost.settle();

        assertFalse(Plot.isEnabled());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
