// Stand-in for maps-utils' ClusterItem: the served library draws through the Google Maps SDK,
// which needs Google Play services on a device. An item placed on the map by a ClusterManager.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
