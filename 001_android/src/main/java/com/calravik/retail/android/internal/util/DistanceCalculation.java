/*
 * Converts coordinates and speeds for the rest of the code: two points become a distance in metres
 * by the haversine formula, and km/h becomes m/s.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.Location;

public final class DistanceCalculation {

    public static double locationsToDistance(Location start, Location end) {
        return pointsToDistance(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
    }

    /**
     * Great-circle distance in metres, using the equatorial radius. Example: points one degree of
     * latitude apart on the same meridian are about 111,319 m apart.
     */
    public static double pointsToDistance(double lat1, double lng1, double lat2, double lng2) {
        double EARTH_RADIUS = 6378137.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // a is the haversine of the central angle, built from the latitude and longitude
        // differences. c = 2 asin(sqrt(a)) turns it back into radians, and multiplying by the
        // radius gives metres.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return EARTH_RADIUS * c;
    }

    public static double kmPerHourToMeterPerSeconds(double kmPerHour) {
        // Example: 36 km/h / 3.6 = 10 m/s.
        return kmPerHour / 3.6;
    }

}
