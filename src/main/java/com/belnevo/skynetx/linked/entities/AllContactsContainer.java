/*
 * Holds two user lists, the contacts in the linked container and the other users, and round-trips
 * both through JSON with Gson.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

public class AllContactsContainer
{
    public UserContainer contactsInLinkedContainer;
    public UserContainer userContainer;

    public AllContactsContainer()
    {
        this.contactsInLinkedContainer = new UserContainer();
        this.userContainer = new UserContainer();
    }

    public String toJsonString()
    {
        return new Gson().toJson(this);
    }

    public static AllContactsContainer getFromJson(String json)
    {
        return new Gson().fromJson(json, AllContactsContainer.class);
    }

    /**
     * Counts entries across both lists; when a key is absent from the JSON, Gson keeps the empty
     * list made by the constructor, so that list is not null.
     */
    public int size()
    {
        return this.userContainer.size() + this.contactsInLinkedContainer.size();
    }
}
