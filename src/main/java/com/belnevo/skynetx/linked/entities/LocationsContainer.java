/*
 * List of locations that Gson writes as a JSON array and reads back into this subclass.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

import java.util.ArrayList;

public class LocationsContainer extends ArrayList<Location>
{
    public String toJsonString()
    {
        return new Gson().toJson(this);
    }

    public static LocationsContainer getFromJson(String json)
    {
        return new Gson().fromJson(json, LocationsContainer.class);
    }
}
