package com.belnevo.skynetx.linked.persistence;

import android.content.Context;

import com.belnevo.skynetx.linked.entities.Location;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.rest.tasks.UpdateLocationTask;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Date;
import java.util.TimeZone;

/**
 * Keeps the signed-in user's last position and sends it to the server. The stored user's
 * location timestamp (UTC) records when it was last sent.
 */
public class UserLocationManager {

    private static UserLocationManager sManager;

    public static UserLocationManager manager() {
        if (sManager == null) {
            sManager = new UserLocationManager();
        }
        return sManager;
    }

    /**
     * Stores the new position with the battery level and uploads it. A null location sends the
     * stored position again, so the server sees the user is still connected; with no stored
     * position nothing is sent.
     */
    public void updateUserLocation(Context context, User user, android.location.Location location) {
        if (location != null) {
            if (user.location == null) {
                user.location = new Location(location.getLatitude(), location.getLongitude());
            } else {
                user.location.lat = location.getLatitude();
                user.location.lng = location.getLongitude();
            }
        } else if (user.location == null) {
            return;
        }
        user.location.timestamp = Constants.getServerDateFormat(TimeZone.getTimeZone("UTC")).format(new Date());
        user.batteryLevel = SharedMethods.getBatteryLevel(context);
        PrefsHelper.putUser(context, user);

        new UpdateLocationTask(context, null).execute(user);
    }

    /**
     * When the user's position was last sent, in milliseconds, or 0 when it never was.
     */
    public long userLocationLastUpdatedTime(Context context, User user) {
        if (user.location == null || user.location.timestamp == null) {
            return 0;
        }
        Date date = SharedMethods.toUTCDateTime(user.location.timestamp);
        return date == null ? 0 : date.getTime();
    }
}
