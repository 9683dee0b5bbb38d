/*
 * Payload pairing an event with a person, read with Gson from the JSON keys event and person.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class EventNotificationContainer extends BaseEntity
{
    @SerializedName("event")
    public Event event;
    @SerializedName("person")
    public User person;

    public static EventNotificationContainer getFromJson(String s)
    {
        return new Gson().fromJson(s, EventNotificationContainer.class);
    }
}
