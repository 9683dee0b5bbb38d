/*
 * A title with a count, serialized through BaseEntity.
 */
package com.belnevo.skynetx.linked.entities;

public class Title extends BaseEntity
{
    public String title;
    public int count;

    public Title(String title, int count)
    {
        this.title = title;
        this.count = count;
    }
}
