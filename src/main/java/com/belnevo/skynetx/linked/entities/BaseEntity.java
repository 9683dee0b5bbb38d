/*
 * Base for JSON entities: toJsonString serializes the runtime subclass's fields with Gson.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

public class BaseEntity
{
    public String toJsonString()
    {
        return new Gson().toJson(this);
    }
}
