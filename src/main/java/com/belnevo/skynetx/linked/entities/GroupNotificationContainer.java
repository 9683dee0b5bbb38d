/*
 * Payload pairing a member with a group, read with Gson from the JSON keys member and group.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class GroupNotificationContainer extends BaseEntity
{
    @SerializedName("member")
    public User member;
    @SerializedName("group")
    public Group group;

    public static GroupNotificationContainer getFromJson(String s)
    {
        return new Gson().fromJson(s, GroupNotificationContainer.class);
    }
}
