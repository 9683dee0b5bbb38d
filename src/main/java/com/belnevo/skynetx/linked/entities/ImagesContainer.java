/*
 * List of images that Gson writes as a JSON array and reads back into this subclass.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ImagesContainer extends ArrayList<Image>
{
    public String toJsonString()
    {
        return new Gson().toJson(this);
    }

    public static ImagesContainer getFromJson(String json)
    {
        return new Gson().fromJson(json, ImagesContainer.class);
    }
}
