// Stand-in for Google Play services' LocationServices: the device service is not here. It hands
// out the FusedLocationProviderClient stand-in, which works on the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
