/*
 * Mixed list of users and groups that round-trips through JSON. Writing uses plain Gson, but
 * reading registers a deserializer for Presentable. Gson cannot build an interface type on its
 * own, so the deserializer picks each element's concrete class from its keys.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PresentableContainer extends ArrayList<Presentable>
{
    public String toJsonString()
    {
        return new Gson().toJson(this);
    }

    /**
     * toJsonString writes each entry with its own class's fields; a Group always has isSilent.
     */
    public static PresentableContainer getFromJson(String json)
    {
        return new GsonBuilder().registerTypeAdapter(Presentable.class, new JsonDeserializer<Presentable>()
        {
            @Override
            public Presentable deserialize(JsonElement element, Type type, JsonDeserializationContext context)
            {
                // An element carrying an isSilent key becomes a Group, and every other element
                // becomes a User.
                return context.deserialize(element, element.getAsJsonObject().has("isSilent") ? Group.class : User.class);
            }
        }).create().fromJson(json, PresentableContainer.class);
    }

    /**
     * Finds the entry with the same id as the given contact, even across classes; a null id on
     * either side never matches, and the result is null when nothing matches.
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
