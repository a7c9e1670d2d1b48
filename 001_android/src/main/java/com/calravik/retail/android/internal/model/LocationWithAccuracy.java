/*
 * Adds the fix's accuracy to a point and includes it in equality, hashing and the text form.
 */
package com.calravik.retail.android.internal.model;

/**
 * Immutable location fix with its accuracy radius in metres.
 */
public class LocationWithAccuracy extends Location {
    private final float accuracy;

    public LocationWithAccuracy(double latitude, double longitude, float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals already requires the same runtime class, so the cast is reached only for
        // another LocationWithAccuracy. A plain Location with the same coordinates is never equal
        // to one of these.
        return super.equals(o) && Float.compare(((LocationWithAccuracy) o).accuracy, accuracy) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Float.hashCode(accuracy);
    }

    @Override
    public String toString() {
        return "LocationWithAccuracy{" +
                "latitude=" + getLatitude() +
                ", longitude=" + getLongitude() +
                ", accuracy=" + accuracy +
                '}';
    }
}
