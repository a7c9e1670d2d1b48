package com.calravik.retail.android.internal.dao.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BeaconUtil {

    /**
     * Built on first successful getInterface; later calls return it and ignore their context.
     */
    private static BeaconInterface beaconInterface;

    private BeaconUtil() {
    }

    /** Static helper for client code to determine if beacon ranging is available on this platform. **/
    public static boolean isBeaconSupported(Context context) {
        // Code that protects against not having the library and, if required, not having bluetooth.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        try {
            // Probes for the optional beacon library so missing classes give false instead of a
            // later crash.
            Class.forName("org.altbeacon.beacon.Beacon");
        } catch (ClassNotFoundException ignored) {
            return false;
        }

        // Bluetooth LE hardware is required as well as API 18 and the library.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        return true;
    }

    /** 
     * Returns an active {@link BeaconInterface} objects for use.
     * Client code should determine first if this method can be called via {@link BeaconUtil#isBeaconSupported(android.content.Context)} first.
     * Any access not checked as such is considered fatal.
     *
     * **/
    public static BeaconInterface getInterface(Context context) {
        // Once cached, the support checks are not repeated.
        if (beaconInterface != null) {
            return beaconInterface;
        }

        if (!isBeaconSupported(context)) {
            throw new IllegalStateException("Beacons not supported");
        }

        // Only create interface if android beacon library is available and we're running on sufficiently new android version and we have bluetooth
        beaconInterface = new BeaconInterfaceImpl(context);
        return beaconInterface;
    }

}
