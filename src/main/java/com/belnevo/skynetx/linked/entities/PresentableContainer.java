package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * List mixing users and groups behind the Presentable view.
 */
public class PresentableContainer extends ArrayList<Presentable>
{
    public String toJsonString()
    {
        return new Gson().toJson(this);
    }

    public static PresentableContainer getFromJson(String json)
    {
        return new Gson().fromJson(json, PresentableContainer.class);
    }

    /**
     * Matches by id, not by reference. A null id on either side never matches, and the method
     * returns null when nothing matches.
     */
    public Presentable getContact(Presentable contactToGet)
    {
        Presentable contactToReturn = null;
        for (Presentable contact : this)
        {
            if (contact.getId() != null && contactToGet.getId() != null && contact.getId().equals(contactToGet.getId()))
            {
                contactToReturn = contact;
                break;
            }
        }

        return contactToReturn;
    }
}
