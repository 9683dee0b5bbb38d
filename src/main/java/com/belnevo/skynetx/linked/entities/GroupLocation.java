/*
 * A user's position as latitude and longitude with a timestamp string, read from JSON with Gson.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

public class GroupLocation extends BaseEntity
{
    public String timestamp;
    public User user;
    public Double lat;
    public Double lng;

    public static GroupLocation getFromJson(String json)
    {
        return new Gson().fromJson(json, GroupLocation.class);
    }
}
