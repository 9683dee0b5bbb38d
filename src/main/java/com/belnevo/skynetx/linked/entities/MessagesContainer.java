/*
 * List of messages that Gson writes as a JSON array and reads back into this subclass.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

import java.util.ArrayList;

public class MessagesContainer extends ArrayList<Message>
{
    public String toJsonString()
    {
        return new Gson().toJson(this);
    }

    public static MessagesContainer getFromJson(String json)
    {
        return new Gson().fromJson(json, MessagesContainer.class);
    }
}
