// Stand-in for maps-utils' Cluster: the served library draws through the Google Maps SDK, which
// needs Google Play services on a device. Items that ClusterManager groups at one spot.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
