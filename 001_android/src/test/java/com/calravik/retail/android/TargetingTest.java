/*
 * Checks that values set through Plot's advertising-id and segmentation setters appear in the body
 * of the first request the backend receives. Setup runs Plot.init against backend.json before each
 * test. nextRequest moves the device and fires the location_request alarm so that a request goes
 * out. It then returns the body of the earliest recorded request.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravik.retail.backend.BackendReplacement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The advertising id and the segmentation properties reach the backend with the next request.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    private BackendReplacement backend;

    @Before
    public void start() throws Exception {
        AndroidHost.newProcess();
        backend = AndroidHost.startBackend("src/test/resources/backend.json");
        Plot.init(app());
        AndroidHost.settle();
    }

    @After
    public void stop() {
        backend.stop();
    }

    private JSONObject nextRequest() {
        AndroidHost.moveTo(52.3702, 4.8952);
        AndroidHost.fireAlarm("plot.internal.location_request");
        List<BackendReplacement.Request> requests = backend.getRequests();
        assertTrue(requests.size() > 0);
        // Fails through the assertion above when no request was recorded; otherwise returns the
        // earliest request's body.
        return requests.get(0).body;
    }

    @Test
    public void advertisingIdAndOptOutAreSent() throws Exception {
        // Sets the id together with opt-out true; both must come back in the request body.
        Plot.setAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d", true);
        AndroidHost.settle();

        JSONObject request = nextRequest();
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", request.getString("advertisingId"));
        assertTrue(request.getBoolean("advertisingOptOut"));
    }

    @Test
    public void eachKindOfSegmentationPropertyIsSentWithItsPrefix() throws Exception {
        Plot.setStringSegmentationProperty("tier", "gold");
        Plot.setBooleanSegmentationProperty("vip", true);
        Plot.setLongSegmentationProperty("age", 42);
        Plot.setDoubleSegmentationProperty("score", 1.5);
        Plot.setDateSegmentationProperty("since", 1450000000000L);
        AndroidHost.settle();

        // Every value arrives as a string under its name with a type prefix: s_ for strings, b_
        // for booleans, i_ for longs, f_ for doubles and d_ for dates in epoch milliseconds.
        JSONObject properties = nextRequest().getJSONObject("segmentationProperties");
        assertEquals("gold", properties.getString("s_tier"));
        assertEquals("true", properties.getString("b_vip"));
        assertEquals("42", properties.getString("i_age"));
        assertEquals("1.5", properties.getString("f_score"));
        assertEquals("1450000000000", properties.getString("d_since"));
    }
}
