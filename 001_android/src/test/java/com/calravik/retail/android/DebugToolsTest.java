/*
 * Exercises the SDK's debug switch, which a test turns on by adding a "debug" boolean to the
 * service meta-data before calling Plot.init. With debug on, init runs an integration check that
 * toasts whatever the manifest lacks. With debug on, mailDebugLog also starts a mailto SENDTO
 * whose stream is a gzipped log, served read-only by the debug log provider. Without debug,
 * mailDebugLog only toasts and the provider serves nothing. Every test starts from
 * AndroidHost.newProcess, and debug() is always called before init().
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * What the debug meta-data on PlotBackgroundService turns on: the integration self-test, mailing
 * the debug log and the provider that serves it.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {
    /**
     * The provider URI that the mail intent must carry and that the tests open. This gzip path in
     * read mode is the only thing the provider is expected to serve.
     */
    private static final Uri LOG = Uri.parse("content://com.calravik.retail.android.plot.debuglogprovider/gzip/plotdebug.log.gz");

    @Before
    public void newProcess() throws Exception {
        AndroidHost.newProcess();
    }

    /**
     * Every test that needs debug calls this before init(), so the meta-data is already present
     * when Plot.init runs.
     */
    private static void debug() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putBoolean("debug", true);
        AndroidHost.addServiceMetaData(metaData);
    }

    private static void init() {
        Plot.init(app());
        AndroidHost.settle();
    }

    @Test
    public void theSelfTestShowsWhatIsMissingAndNothingWhenAllIsDeclared() throws Exception {
        debug();
        init();
        assertNull(ShadowToast.getLatestToast());

        AndroidHost.newProcess();
        // Removing LandingPageActivity from the package manager makes the manifest check fail. The
        // next init then toasts an error naming just that activity.
        shadowOf(app().getPackageManager()).removeActivity(new ComponentName(app(), LandingPageActivity.class));
        init();
        assertEquals("Plot integration error:\nActivity com.calravik.retail.android.LandingPageActivity isn't registered in manifest",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailDebugLogSendsTheGzippedLogThroughTheProvider() throws Exception {
        debug();
        init();
        Plot.mailDebugLog();

        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(LOG, mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Opening in mode r must succeed and yield a gzip stream. Once decompressed, the log must
        // contain the message about missing location permission.
        ParcelFileDescriptor file = app().getContentResolver().openFileDescriptor(LOG, "r");
        try (InputStream log = new GZIPInputStream(new FileInputStream(file.getFileDescriptor()))) {
            assertTrue(new String(log.readAllBytes(), "UTF-8").contains("No permission granted for using location services."));
        }
        // Write modes are refused, and so is any other file under the provider's gzip path, which
        // leaves read access to this one log only.
        assertRefused(LOG, "w");
        assertRefused(LOG, "rw");
        assertRefused(Uri.parse("content://com.calravik.retail.android.plot.debuglogprovider/gzip/plot.log"), "r");
    }

    @Test
    public void withoutDebugThereIsNoLogToMailOrServe() throws Exception {
        init();
        Plot.mailDebugLog();

        assertEquals("This feature is only available when debug set on the PlotBackgroundService.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // A log from a run with debug on is not served either.
        assertTrue(new File(app().getCacheDir(), "plotdebug.log.gz").createNewFile());
        assertRefused(LOG, "r");
    }

    /**
     * Passes only when the resolver throws FileNotFoundException. If a descriptor comes back, the
     * test fails with the URI and mode.
     */
    private static void assertRefused(Uri uri, String mode) {
        try {
            app().getContentResolver().openFileDescriptor(uri, mode);
            fail("Served " + uri + " in mode " + mode);
        } catch (FileNotFoundException expected) {
            // refused
        }
    }
}
