package com.belnevo.skynetx.linked.entities;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A member's position on the map with the photo drawn as its marker and the time it was reported.
 */
public class Marker implements ClusterItem
{
    private LatLng mPosition;
    public User user;
    public Drawable profilePhoto;
    public String timestamp;

    public Marker(LatLng position, User user, Drawable profilePhoto, String timestamp)
    {
        mPosition = position;
        this.user = user;
        this.profilePhoto = profilePhoto;
        this.timestamp = timestamp;
    }

    @Override
    public LatLng getPosition()
    {
        return mPosition;
    }
}
