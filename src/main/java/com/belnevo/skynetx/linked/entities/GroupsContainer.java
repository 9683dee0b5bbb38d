/*
 * List of groups that round-trips through JSON, converts to a presentable list and finds groups by
 * id.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

import java.util.ArrayList;

public class GroupsContainer extends ArrayList<Group>
{
    public String toJsonString()
    {
        return new Gson().toJson(this);
    }

    public static GroupsContainer getFromJson(String json)
    {
        return new Gson().fromJson(json, GroupsContainer.class);
    }

    /**
     * Copies the references, not the groups, so selecting an entry in the result marks the same
     * Group held here.
     */
    public PresentableContainer toPresentableContainer()
    {
        PresentableContainer groupsPresentable = new PresentableContainer();
        groupsPresentable.addAll(this);

        return groupsPresentable;
    }

    /**
     * First group with a matching id, or null; each group's id must be non-null.
     */
    public Group getGroup(String groupId)
    {
        Group groupToReturn = null;
        for (Group group : this)
            if (group.id.equals(groupId))
            {
                groupToReturn = group;
                break;
            }

        return groupToReturn;
    }
}
