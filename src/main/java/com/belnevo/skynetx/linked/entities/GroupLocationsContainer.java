/*
 * List of group locations that Gson writes as a JSON array and reads back, taking the element type
 * from the ArrayList superclass.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

import java.util.ArrayList;

public class GroupLocationsContainer extends ArrayList<GroupLocation>
{
    public String toJsonString()
    {
        return new Gson().toJson(this);
    }

    public static GroupLocationsContainer getFromJson(String json)
    {
        return new Gson().fromJson(json, GroupLocationsContainer.class);
    }
}
