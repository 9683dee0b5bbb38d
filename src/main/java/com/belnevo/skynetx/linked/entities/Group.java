/*
 * Gson model of a group with its admin, members and silent flag that also acts as a Presentable in
 * selectable lists. The selection state is a plain field, and nameComparator sorts groups by name,
 * ignoring case.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class Group extends BaseEntity implements Presentable
{
    @SerializedName("_id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("image")
    public String image;
    @SerializedName("admin")
    public String admin;
    @SerializedName("members")
    public UserContainer members;
    /**
     * Always written because it is a primitive, which PresentableContainer relies on to tell
     * groups from users when it reads JSON.
     */
    @SerializedName("isSilent")
    public boolean isSilent = false;

    /**
     * Private but not transient, so Gson still writes and reads it with the rest of the group.
     */
    private boolean selected = false;

    public Group()
    {
    }

    public static Group getFromJson(String json)
    {
        return new Gson().fromJson(json, Group.class);
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public String getImage()
    {
        return this.image;
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    @Override
    public boolean isSelected()
    {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /**
     * Case-insensitive name order; if either name is null, the pair counts as equal.
     */
    public static class nameComparator implements Comparator<Group>
    {
        @Override
        public int compare(Group lhs, Group rhs)
        {
            int compare = 0;

            if (lhs.name != null && rhs.name != null)
                compare = lhs.name.compareToIgnoreCase(rhs.name);

            return compare;
        }
    }
}
