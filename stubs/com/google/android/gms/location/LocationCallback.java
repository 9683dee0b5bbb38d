// Stand-in for Google Play services' LocationCallback: the device service is not here. The
// FusedLocationProviderClient stand-in calls it with each fix.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
