/*
 * Records a user, held as an id string, with an end date; Event matches this id against User.id.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MemberReached extends BaseEntity
{
    @SerializedName("user")
    public String user;
    @SerializedName("end_date")
    public String endDate;

    public static MemberReached getFromJson(String json)
    {
        return new Gson().fromJson(json, MemberReached.class);
    }
}
