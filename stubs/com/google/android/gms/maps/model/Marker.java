// Stand-in for the Google Maps SDK's Marker: the served SDK needs Google Play services on a
// device. A marker on a GoogleMap stand-in: position, title, icon and tag kept in memory;
// remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;
    private Object mTag;

    /** Made by GoogleMap.addMarker, which passes its own marker list. */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon();
    }

    public void remove() {
        mMapMarkers.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    @Override
    public String toString() {
        return "Marker{" + mTitle + " at " + mPosition + ", icon=" + mIcon + ", tag=" + mTag + "}";
    }
}
