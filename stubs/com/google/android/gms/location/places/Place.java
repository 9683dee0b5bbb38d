// Stand-in for Google Play services' Place (the old Places API, now shut down): a place picked in
// autocomplete. Serializable so PlaceAutocomplete can carry it in the result Intent.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Place implements Serializable {
    private final String mId;
    private final String mName;
    private final String mAddress;
    private final double mLatitude;
    private final double mLongitude;

    public Place(String id, String name, String address, LatLng latLng) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatitude = latLng.latitude;
        mLongitude = latLng.longitude;
    }

    public String getId() {
        return mId;
    }

    public CharSequence getName() {
        return mName;
    }

    public CharSequence getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }

    @Override
    public String toString() {
        return "Place{" + mId + ", " + mName + ", " + mAddress + ", " + getLatLng() + "}";
    }
}
