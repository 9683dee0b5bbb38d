/*
 * Tracks when the last error and the last resend happened, as ISO date strings, and says whether
 * five minutes have passed since each. Both checks follow one rule: a missing or unparsable time
 * yields false.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;
import com.belnevo.skynetx.linked.utils.Constants;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class ConfirmationData extends BaseEntity
{
    static final long ONE_MINUTE_IN_MILLIS = 60000; // 1 min
    public String lastError;
    public String lastResend;

    public static ConfirmationData getFromJson(String json)
    {
        return new Gson().fromJson(json, ConfirmationData.class);
    }

    public boolean isFineToCode()
    {
        boolean isFine = false;
        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus 5 × 60000 = 300000 ms, so a lastError of 12:00 passes only once
        // the clock is past 12:05.
        Date fireDate = new Date(calendar.getTimeInMillis() - ONE_MINUTE_IN_MILLIS * 1 * 5);

        try
        {
            if (this.lastError != null)
            {
                // A parse failure is logged by the catch below and leaves isFine false.
                Date lastDate = Constants.DATE_FORMAT_ISO.parse(this.lastError);
                if (lastDate.before(fireDate))
                    isFine = true;
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return isFine;
    }

    /**
     * Same five-minute rule as isFineToCode, applied to lastResend.
     */
    public boolean isFineToResend()
    {
        boolean isFine = false;
        Calendar calendar = Calendar.getInstance();
        Date fireDate = new Date(calendar.getTimeInMillis() - ONE_MINUTE_IN_MILLIS * 1 * 5);

        try
        {
            if (this.lastResend != null)
            {
                Date lastDate = Constants.DATE_FORMAT_ISO.parse(this.lastResend);
                if (lastDate.before(fireDate))
                    isFine = true;
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return isFine;
    }
}
