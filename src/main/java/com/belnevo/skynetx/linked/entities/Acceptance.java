/*
 * One member's response status to an event, as listed in an event's members_with_status, read from
 * JSON with Gson.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

public class Acceptance extends BaseEntity
{
    public String member;
    public String status;

    public Acceptance(String member, String status)
    {
        this.member = member;
        this.status = status;
    }


    public static Acceptance getFromJson(String s)
    {
        return new Gson().fromJson(s, Acceptance.class);
    }
}
