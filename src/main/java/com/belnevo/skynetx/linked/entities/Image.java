/*
 * Gson model of an image string tied to a user, an event and coordinates; equality and hashing
 * both use the id.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Image extends BaseEntity
{
    @SerializedName("_id")
    public String id;
    public User user;
    public String image;
    public String timestamp;
    public Event event;
    public Double lat;
    public Double lng;

    /**
     * Leaves id and timestamp null; they are filled when an image is read from JSON.
     */
    public Image(User user, Event event, String image, Double lat, Double lng)
    {
        this.user = user;
        this.event = event;
        this.image = image;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Unboxes lat and lng, so both must be non-null.
     */
    public LatLng getLatLng()
    {
        return new LatLng(this.lat, this.lng);
    }

    public static Image getFromJson(String s)
    {
        return new Gson().fromJson(s, Image.class);
    }

    /**
     * The argument's id must be non-null; hashCode maps a null id to 0, so equal images share a
     * hash.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean equals = false;
        if (o instanceof Image)
        {
            Image img = (Image) o;
            equals = img.id.equals(this.id);
        }
        return equals;
    }

    @Override
    public int hashCode()
    {
        return id == null ? 0 : id.hashCode();
    }
}
