// Stand-in for the Google Maps SDK's Polyline: the served SDK needs Google Play services on a
// device. A line on a GoogleMap stand-in, kept in memory with its points, width and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mMapPolylines;
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    /** Made by GoogleMap.addPolyline, which passes its own polyline list. */
    public Polyline(List<Polyline> mapPolylines, PolylineOptions options) {
        mMapPolylines = mapPolylines;
        mPoints = new ArrayList<>(options.getPoints());
        mWidth = options.getWidth();
        mColor = options.getColor();
    }

    public void remove() {
        mMapPolylines.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    @Override
    public String toString() {
        return "Polyline{" + mPoints.size() + " points, width=" + mWidth + ", color=#" + Integer.toHexString(mColor) + "}";
    }
}
