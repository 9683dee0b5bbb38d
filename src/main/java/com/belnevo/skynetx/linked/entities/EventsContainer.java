/*
 * List of events that Gson writes as a JSON array and reads back, with lookup of an event by id.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

import java.util.ArrayList;

public class EventsContainer extends ArrayList<Event>
{
    public String toJsonString()
    {
        return new Gson().toJson(this);
    }

    public static EventsContainer getFromJson(String json)
    {
        return new Gson().fromJson(json, EventsContainer.class);
    }

    /**
     * Linear scan returning the first event with this id, or null; each event's id must be
     * non-null.
     */
    public Event getEvent(String eventId)
    {
        Event eventToReturn = null;

        for (Event event : this)
            if (event.id.equals(eventId))
            {
                eventToReturn = event;
                break;
            }

        return eventToReturn;
    }
}
