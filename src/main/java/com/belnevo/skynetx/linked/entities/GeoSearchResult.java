/*
 * Wraps an Android geocoder Address to give display text and map coordinates.
 */
package com.belnevo.skynetx.linked.entities;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

@SuppressWarnings("unused")
public class GeoSearchResult
{
    private Address address;

    public GeoSearchResult(Address _address)
    {
        address = _address;
    }

    public String getAddress()
    {
        String display_address = "";
        display_address += address.getAddressLine(0) + "\n";

        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++)
            display_address += address.getAddressLine(i) + ", ";

        return display_address.substring(0, display_address.length() - (address.getMaxAddressLineIndex() > 0 ? 2 : 1));
    }

    /**
     * Feature name and a comma, then all lines joined with no separator: feature F with lines A
     * and B gives "F, AB".
     */
    @Override
    public String toString()
    {
        String display_address = "";
        if (address.getFeatureName() != null)
            display_address += address.getFeatureName() + ", ";

        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
            display_address += address.getAddressLine(i);

        return display_address;
    }

    public LatLng getLocation()
    {
        return new LatLng(address.getLatitude(), address.getLongitude());
    }
}
