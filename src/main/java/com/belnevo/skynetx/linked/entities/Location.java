/*
 * Coordinates with an optional address and timestamp, built from raw values or a Maps LatLng, or
 * read from JSON.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

public class Location extends BaseEntity
{
    public String address;
    public Double lat;
    public Double lng;
    public String timestamp;

    public Location(Double lat, Double lng, String address)
    {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public Location(Double lat, Double lng)
    {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Leaves address and timestamp null; with no no-argument constructor, Gson creates instances
     * without running any constructor.
     */
    public Location(LatLng loc)
    {
        this.lat = loc.latitude;
        this.lng = loc.longitude;
    }

    public static Location getFromJson(String s)
    {
        return new Gson().fromJson(s, Location.class);
    }
}
