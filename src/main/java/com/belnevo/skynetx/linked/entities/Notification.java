package com.belnevo.skynetx.linked.entities;

/**
 * A push message's data: title names the type and body carries its JSON.
 */
public class Notification extends BaseEntity
{
    public String title;
    public String body;

    public Notification(String title, String body)
    {
        this.title = title;
        this.body = body;
    }
}
