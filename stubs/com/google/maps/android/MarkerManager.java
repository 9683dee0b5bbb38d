// Stand-in for maps-utils' MarkerManager: the served library draws through the Google Maps SDK,
// which needs Google Play services on a device. It keeps markers in collections and hands a click
// on a marker to the listener of the collection the marker belongs to.
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Only marker clicks and info-window clicks are routed to collections here. The maps-utils class
 * also forwards marker drags and long clicks on info windows, and lets each collection supply its
 * own info-window views.
 */
public class MarkerManager implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private final GoogleMap mMap;
    private final Map<Marker, Collection> mOwners = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        mMap = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection collection = mOwners.get(marker);
        return collection != null && collection.mMarkerClickListener != null
                && collection.mMarkerClickListener.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Collection collection = mOwners.get(marker);
        if (collection != null && collection.mInfoWindowClickListener != null) {
            collection.mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public class Collection {
        private final Set<Marker> mMarkers = new HashSet<>();
        private GoogleMap.OnMarkerClickListener mMarkerClickListener;
        private GoogleMap.OnInfoWindowClickListener mInfoWindowClickListener;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = mMap.addMarker(options);
            mMarkers.add(marker);
            mOwners.put(marker, this);
            return marker;
        }

        public boolean remove(Marker marker) {
            if (!mMarkers.remove(marker)) {
                return false;
            }
            mOwners.remove(marker);
            marker.remove();
            return true;
        }

        public void clear() {
            for (Marker marker : mMarkers) {
                mOwners.remove(marker);
                marker.remove();
            }
            mMarkers.clear();
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            mMarkerClickListener = listener;
        }

        public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            mInfoWindowClickListener = listener;
        }
    }
}
