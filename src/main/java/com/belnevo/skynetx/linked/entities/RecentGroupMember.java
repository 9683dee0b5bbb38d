/*
 * A member id string with a date string, read from JSON with Gson.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

public class RecentGroupMember extends BaseEntity
{
    public String member;
    public String date;

    public static RecentGroupMember getFromJson(String json)
    {
        return new Gson().fromJson(json, RecentGroupMember.class);
    }
}
