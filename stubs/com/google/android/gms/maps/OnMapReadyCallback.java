// Stand-in for the Google Maps SDK's OnMapReadyCallback: the served SDK needs Google Play services
// on a device. MapView.getMapAsync calls it back with the GoogleMap stand-in.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
