/*
 * Gson model of a message with its creation time, a user string, the text and an action.
 * DateComparator orders messages with the newest first.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.belnevo.skynetx.linked.utils.Constants;

import java.util.Comparator;
import java.util.Date;

public class Message extends BaseEntity
{
    @SerializedName("createdAt")
    public String createdAt;
    public String user;
    public String message;
    public String action;

    public static Message getFromJson(String json)
    {
        return new Gson().fromJson(json, Message.class);
    }

    /**
     * Returns rhs compared with lhs, so a later createdAt sorts first; a missing or unparsable
     * createdAt on either side makes the pair equal.
     */
    public static class DateComparator implements Comparator<Message>
    {
        @Override
        public int compare(Message lhs, Message rhs)
        {
            Date dateLhs = null;
            Date dateRhs = null;
            try
            {
                dateLhs = Constants.DATE_FORMAT_ISO.parse(lhs.createdAt);
                dateRhs = Constants.DATE_FORMAT_ISO.parse(rhs.createdAt);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (dateLhs != null && dateRhs != null)
                return dateRhs.compareTo(dateLhs);

            return 0;
        }
    }
}
