/*
 * Event variant whose group field is declared as a plain String.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.annotations.SerializedName;

public class EventSimple extends Event
{
    @SerializedName("group")
    public String group;

    public EventSimple() {
    }
}
