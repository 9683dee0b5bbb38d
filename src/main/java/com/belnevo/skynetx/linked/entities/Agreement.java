/*
 * Gson-mapped record of a timestamp and whether an agreement was accepted, which is false unless
 * set.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

public class Agreement extends BaseEntity
{
    public Long timestamp;
    /**
     * Stays false when the JSON omits the key, because Gson runs the no-argument constructor
     * before filling fields.
     */
    public boolean isAccepted = false;

    public Agreement()
    {
        this.isAccepted = false;
    }

    public Agreement(Long timestamp, boolean isAccepted)
    {
        this.timestamp = timestamp;
        this.isAccepted = isAccepted;
    }

    public static Agreement getFromJson(String json)
    {
        return new Gson().fromJson(json, Agreement.class);
    }
}
