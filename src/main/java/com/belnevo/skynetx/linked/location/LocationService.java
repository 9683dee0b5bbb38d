/*
 * Keeps the device's position flowing to the server while the stored user still has an ongoing
 * event to reach. Network and GPS fixes arrive at MyLocationListener and are filtered against
 * previousBestLocation by isBetterLocation and isRealChange. Each accepted fix is saved, with the
 * battery level, into the stored user and sent by UpdateLocationTask; a fix arriving more than
 * five minutes after the last send triggers a resend of the best fix. Separately, mServiceHandler
 * and the broadcast receiver drive getEvents, which reschedules itself while an event remains open
 * for the user and stops the service otherwise.
 */
package com.belnevo.skynetx.linked.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Acceptance;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.MemberReached;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetEventsTask;
import com.belnevo.skynetx.linked.rest.tasks.UpdateLocationTask;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;

public class LocationService extends Service {

    private static final String TAG = "LocationService:";
    /**
     * These windows are compared against differences of Location.getTime(), which are in
     * milliseconds: a fix more than SIXTY_MINUTES newer always wins, one more than TWO_MINUTES
     * older always loses, and FIVE_MINUTES spaces the resends.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;// 2 MINUTES
    private static final int SIXTY_MINUTES = 60 * 60 * 1000; // 60 MINUTES
    private static final int FIVE_MINUTES = 5 * 60 * 1000; // 5 MINUTES
    public LocationManager locationManager;
    public MyLocationListener listener;
    /**
     * Last fix accepted by onLocationChanged and the reference for isBetterLocation and
     * isRealChange; the clear broadcast resets it, so the next fix with a stored user is accepted
     * unconditionally.
     */
    public Location previousBestLocation = null;
    /**
     * Fix that last triggered a send, used only as the time reference for the five-minute resend;
     * unlike previousBestLocation it is not reset by the clear broadcast.
     */
    public Location previousLocation = null;

    /**
     * Built without a looper argument, so it binds to the thread constructing the service (the
     * main thread), and getEvents runs there when the delayed LOCATION_MESSAGE fires; onStart and
     * both getEvents callbacks schedule this message.
     */
    @SuppressLint("HandlerLeak")
    public Handler mServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.LOCATION_MESSAGE:
                    getEvents();
                    break;
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; verify forces an immediate event
     * check, stop ends the service so onDestroy releases the location updates, and clear drops the
     * reference fix.
     */
    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.belnevo.skynetx.linked.verify":
                    getEvents();
                    break;
                case "com.belnevo.skynetx.linked.stop":
                    stopSelf();
                    break;
                case "com.belnevo.skynetx.linked.clear":
                    previousBestLocation = null;
                    break;
            }

        }
    };

    @Override
    public void onCreate() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belnevo.skynetx.linked.verify");
        filter.addAction("com.belnevo.skynetx.linked.clear");
        filter.addAction("com.belnevo.skynetx.linked.stop");
        // onDestroy unregisters this receiver, and unregisterReceiver throws for a receiver that
        // was never registered, so this registration must happen on every creation.
        registerReceiver(mBroadCastReceiver, filter);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default implementation calls onStart below, which is where the location work begins
        // on each start request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on every start; the listener is created once and reused, so a repeated start
     * re-requests updates for the same listener instead of adding another. Without either location
     * permission, no updates are requested and no event check is scheduled.
     */
    public void onStart(Intent intent, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (listener == null)
            listener = new MyLocationListener();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Both providers feed the same listener with a zero minimum distance, so fixes are
            // limited only by Constants.LOCATION_MIN_TIME; isRealChange later filters the coarser
            // network fixes.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Constants.LOCATION_MIN_TIME, 0, listener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Constants.LOCATION_MIN_TIME, 0, listener);
            // Removing before sending keeps a single pending check even when the service is
            // started several times.
            mServiceHandler.removeMessages(Constants.LOCATION_MESSAGE);
            mServiceHandler.sendEmptyMessageDelayed(Constants.LOCATION_MESSAGE, Constants.ACTIVE_EVENTS_VERIFICATION_DELAY);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Decides whether a fix may replace previousBestLocation. Age decides outright beyond the time
     * windows; otherwise the accuracy radius in metres decides, where smaller is better, and
     * newness breaks ties.
     */
    protected boolean isBetterLocation(Location location) {
        boolean isBetter;

        if (previousBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - previousBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > SIXTY_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // More than sixty minutes newer is always better, more than two minutes older is always worse
            if (isSignificantlyNewer) {
                isBetter = true;
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - previousBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 30;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), previousBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                } else {
                    isBetter = false;
                }
            }
        }
        return isBetter;
    }

    //avoid using network provider in case of real change
    private boolean isRealChange(Location location) {
        boolean isChange = false;
        // Non-network fixes always pass. A network fix is dropped when the best fix is from GPS
        // and less than 100 m away, or is itself from the network; it passes in any other case,
        // such as no best fix yet or a GPS best fix 100 m or more away.
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            //if the best location is being used from gps provider
            if ((previousBestLocation != null && previousBestLocation.getProvider().equals(LocationManager.GPS_PROVIDER) && distance(location, previousBestLocation) < 100.0) || (previousBestLocation != null && previousBestLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER))) {
                isChange = false;
            } else {
                isChange = true;
            }
        } else {
            isChange = true;
        }

        return isChange;
    }

    /**
     * True on the first call or when the fix is more than five minutes after previousLocation; a
     * gap of exactly 300,000 ms is not enough, 300,001 ms is.
     */
    protected boolean isTimeToUpdateStatus(Location location) {
        boolean update = false;
        if (previousLocation == null) {
            update = true;
        } else {
            long timeDelta = location.getTime() - previousLocation.getTime();
            if (timeDelta > FIVE_MINUTES) {
                update = true;
            }
        }

        return update;

    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Undoes onCreate and onStart: removes the listener from both providers, cancels the pending
     * event check and unregisters the receiver. The null check covers a service destroyed before
     * onStart obtained the manager.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        mServiceHandler.removeMessages(Constants.LOCATION_MESSAGE);
        unregisterReceiver(mBroadCastReceiver);
    }

    /**
     * Asks the server for the user's events, then either reschedules itself after
     * ACTIVE_EVENTS_VERIFICATION_DELAY or stops the service; when no user is stored, nothing is
     * scheduled and the polling chain ends here.
     */
    private void getEvents() {
        //get the event list and keep the service running while the user still has an ongoing event
        final User user = PrefsHelper.getUser(getApplicationContext());
        if (user != null) {
            GetEventsTask getEventsTask = new GetEventsTask(getApplicationContext(), new OnTaskListener() {
                @Override
                public void onSuccess(AsyncTask task, Object response) {

                    // Set only by an ONGOING event that the user has neither reached nor rejected;
                    // the switch ignores other statuses. Example: one ONGOING event the user
                    // reached plus another the user rejected leave it false, so the service stops.
                    boolean isAnyOngoingEvent = false;
                    EventsContainer events = (EventsContainer) response;
                    for (Event event : events) {
                        switch (event.status) {
                            case "ONGOING":

                                //Check if user has already reached
                                boolean hasUserReached = false;
                                for (MemberReached reached : event.membersReached) {
                                    if (reached.user.equals(user.id)) {
                                        hasUserReached = true;
                                        break;
                                    }
                                }

                                //Check if user has denied
                                boolean hasUserDenied = false;
                                for (Acceptance rejected : event.membersWithStatus) {
                                    // Only a REJECTED status for this member counts; any other
                                    // status leaves the user tracked for that event.
                                    if (rejected.member.equals(user.id) && rejected.status.equals("REJECTED")) {
                                        hasUserDenied = true;
                                        break;
                                    }
                                }

                                //Hence continue to update user location
                                if (!(hasUserReached || hasUserDenied)) {
                                    isAnyOngoingEvent = true;
                                }
                                break;
                        }
                    }
                    if (!isAnyOngoingEvent) {
                        stopSelf();
                    } else {
                        mServiceHandler.sendEmptyMessageDelayed(Constants.LOCATION_MESSAGE, Constants.ACTIVE_EVENTS_VERIFICATION_DELAY);
                    }
                }

                @Override
                public void onFailure(AsyncTask task, Object error) {
                    // A failed request is treated as if events might still be open, so polling
                    // continues instead of stopping.
                    mServiceHandler.sendEmptyMessageDelayed(Constants.LOCATION_MESSAGE, Constants.ACTIVE_EVENTS_VERIFICATION_DELAY);
                }
            }, true);
            getEventsTask.execute(PrefsHelper.getUser(getApplicationContext()).id);
        }
    }

    /**
     * Writes the coordinates into the stored user, creating its location object on first use, adds
     * the current battery level and persists the user before sending it; the task callbacks are
     * empty, so the outcome of the send is ignored.
     */
    private void updateUserLocation(Location loc, User user) {

        double longitude = loc.getLongitude();
        double latitude = loc.getLatitude();

        if(user.location == null) {
            com.belnevo.skynetx.linked.entities.Location location = new com.belnevo.skynetx.linked.entities.Location(latitude, longitude);
            //update the location string
            user.location = location;
        } else {
            user.location.lat =  latitude;
            user.location.lng =  longitude;
        }
        user.batteryLevel = SharedMethods.getBatteryLevel(getApplicationContext());
        PrefsHelper.putUser(getApplicationContext(), user);

        UpdateLocationTask updateLocationTask = new UpdateLocationTask(getApplicationContext(), new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object response) {

            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        });
        updateLocationTask.execute(user);
    }

    /**
     * Distance in metres between two fixes, which isRealChange compares with its 100 m threshold.
     */
    private double distance(Location location1, Location location2) {
        return distance(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(), location2.getLongitude());
    }

    /**
     * Spherical law of cosines: the central angle in degrees times 60 gives nautical miles, times
     * 1.1515 statute miles and times 1609.344 metres, so one degree of arc is about 111.2 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        // Example: (0,0) to (0,1) gives theta -1 and cos 1°, acos returns 1° of arc, and 60 ×
        // 1.1515 × 1609.344 turns that into about 111,190 m.
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515 * 1609.344;
        return dist;
    }

    /* ::  This function converts decimal degrees to radians :: */
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /* ::  This function converts radians to decimal degrees :: */
    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Listener class to get coordinates
     */

    public class MyLocationListener implements LocationListener {

        /**
         * Both filters run before the user lookup. An accepted fix becomes both the best fix and
         * the time reference and is sent. Otherwise, if more than five minutes have passed since
         * the last send, the stored best fix, not this one, is sent again with a fresh battery
         * level. With no stored user, nothing is sent and neither reference changes.
         */
        public void onLocationChanged(final Location loc) {
            Log.d(TAG, loc.toString());
            boolean isBetterLocation = isBetterLocation(loc);
            boolean isRealChange = isRealChange(loc);
            User user = PrefsHelper.getUser(getApplicationContext());
            if (user != null && isBetterLocation && isRealChange) {
                //assign the best location to previous best location
                previousBestLocation = loc;
                previousLocation = loc;
                updateUserLocation(loc, user);
            } else if (user != null && previousLocation != null && isTimeToUpdateStatus(loc)) {
                previousLocation = loc;
                updateUserLocation(previousBestLocation, user);
            }
        }

        public void onProviderDisabled(String provider) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the settings screen is started from a
            // service rather than an activity; this runs for each provider, network or GPS, that
            // is turned off.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Toast.makeText(getApplicationContext(), getString(R.string.location_activate_message), Toast.LENGTH_SHORT).show();
        }

        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }
}
