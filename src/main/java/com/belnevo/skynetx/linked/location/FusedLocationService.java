/*
 * Runs while the user has active events: it collects location fixes, smooths them, and uploads the
 * user's position. Fixes from the fused provider gather in geoList. Every 60 seconds
 * startProcessing reduces them to one point through NoiceRemover and hands it to launchLocation. A
 * position is uploaded on the first fix, and after that only when it moved beyond the distance
 * limit while the activity-recognition flag says the user moved. Otherwise only a periodic
 * re-upload of the last saved location happens. Through the "verify" broadcast or a
 * LOCATION_MESSAGE, getEvents checks the server and either stops the service or schedules the next
 * check.
 */
package com.belnevo.skynetx.linked.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.belnevo.skynetx.linked.entities.Acceptance;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.MemberReached;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.persistence.UserLocationManager;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetEventsTask;
import com.belnevo.skynetx.linked.utils.Constants;

import java.util.ArrayList;
import java.util.Date;

public class FusedLocationService extends Service
{
	private LocationCallback locationCallback;
	private FusedLocationProviderClient fusedLocationClient;
	private LocationRequest locationRequest;
	/**
	 * The last location actually uploaded, which is the reference for the distance check in
	 * launchLocation.
	 */
	public Location previousLocation = null;
	/**
	 * Drives the 60-second processing loop. onDestroy nulls it so startProcessing stops re-posting
	 * itself.
	 */
	private Handler handler = new Handler();
	private static final String TAG = "LocationService:";
	/**
	 * Set by the ActivityUpdate receiver and reset after each processing pass, so it reflects only
	 * reports received since the last pass.
	 */
	private boolean movedFlag = false;
	/**
	 * Filled by the location callback and emptied by processGeo once at least three points have
	 * been smoothed.
	 */
	private ArrayList<LatLng> geoList = new ArrayList<>();
	private ActivityRecognitionClient mActivityRecognitionClient;
	private Task<Void> task;

	private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			switch (action)
			{
				// "clear" does nothing.
				case "com.belnevo.skynetx.linked.verify":
				{
					getEvents();
				}
				break;
				case "com.belnevo.skynetx.linked.stop":
				{
					stopSelf();
				}
				break;
				case "com.belnevo.skynetx.linked.clear":
				{

				}
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	public Handler mServiceHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case Constants.LOCATION_MESSAGE:
				{
					getEvents();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belnevo.skynetx.linked.verify");
		filter.addAction("com.belnevo.skynetx.linked.clear");
		filter.addAction("com.belnevo.skynetx.linked.stop");
		// Uses a global receiver because the verify, clear and stop actions come through the
		// normal broadcast mechanism, not LocalBroadcastManager.
		registerReceiver(mBroadCastReceiver, filter);

		startActivityRecognition();
		configureLocation();
		// Without either location permission, no updates are requested and the processing loop
		// never starts. Activity recognition still begins.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
			startProcessing();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		// Teardown mirrors onCreate: location updates, the processing loop, pending event checks,
		// the receiver and activity recognition are each stopped.
		fusedLocationClient.removeLocationUpdates(locationCallback);
		handler = null;
		mServiceHandler.removeMessages(Constants.LOCATION_MESSAGE);
		unregisterReceiver(mBroadCastReceiver);
		stopActivityDetect();
		super.onDestroy();
	}

	private void getEvents()
	{
		final User user = PrefsHelper.getUser(getApplicationContext());
		if (user != null)
		{
			GetEventsTask task = new GetEventsTask(getApplicationContext(), new OnTaskListener()
			{
				@Override
				public void onSuccess(AsyncTask task, Object result)
				{
					// Keeps running while any ONGOING event has this user neither reached nor
					// REJECTED. Otherwise it stops. On failure it rechecks after the same delay.
					boolean keepRunning = false;
					EventsContainer eventsContainer = (EventsContainer) result;
					for (Event event : eventsContainer)
					{
						switch (event.status)
						{
							case "ONGOING":
							{
								boolean reached = false;
								for (MemberReached memberReached : event.membersReached)
								{
									if (memberReached.user.equals(user.id))
									{
										reached = true;
										break;
									}
								}
								boolean declined = false;
								for (Acceptance acceptance : event.membersWithStatus)
								{
									if (acceptance.member.equals(user.id))
									{
										if (acceptance.status.equals("REJECTED"))
										{
											declined = true;
											break;
										}
									}
								}
								if (!reached && !declined)
								{
									keepRunning = true;
								}
							}
							break;
						}

					}

					if (!keepRunning)
					{
						stopSelf();
					} else
					{
						mServiceHandler.sendEmptyMessageDelayed(Constants.LOCATION_MESSAGE, Constants.ACTIVE_EVENTS_VERIFICATION_DELAY);
					}
				}

				@Override
				public void onFailure(AsyncTask task, Object error)
				{
					mServiceHandler.sendEmptyMessageDelayed(Constants.LOCATION_MESSAGE, Constants.ACTIVE_EVENTS_VERIFICATION_DELAY);
				}
			}, true);
			// Reads the user from PrefsHelper a second time for the id instead of reusing the user
			// captured above.
			task.execute(PrefsHelper.getUser(getApplicationContext()).id);
		}


	}

	private void updateUserLocation(Location location, User user)
	{
		UserLocationManager.manager().updateUserLocation(getApplicationContext(), user, location);
	}

	/**
	 * processGeo runs before movedFlag is reset, so it sees the moves reported during the past
	 * minute. The first call happens immediately from onCreate.
	 */
	private void startProcessing()
	{
		processGeo();
		movedFlag = false;

		if (handler != null)
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startProcessing();
				}
			}, 60000);
		}
	}

	private void processGeo()
	{
		// With fewer than three fixes in the window, nothing is smoothed. The collected fixes are
		// kept for the next pass, and only the stale-location refresh is tried.
		if (geoList.size() < 3)
		{
			Log.v("TAG", "--LOC processing: not enough geo values fetched : " + geoList.size());
			updateLastUserLocation();
		} else
		{
			Log.v("TAG", "--LOC processing started: with " + geoList.size() + " locations");
			LatLng tempGeo = NoiceRemover.remover().expectedValue(geoList);
			geoList.clear();

			// The smoothed point becomes a Location labelled "Fused" that carries only latitude
			// and longitude.
			Location location = new Location("Fused");
			location.setLatitude(tempGeo.latitude);
			location.setLongitude(tempGeo.longitude);
			launchLocation(location);
		}
	}

	private void configureLocation()
	{
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		locationCallback = new LocationCallback()
		{
			@Override
			public void onLocationResult(LocationResult locationResult)
			{
				if (locationResult == null)
				{
					return;
				}

				if (locationResult.getLocations().size() > 0)
				{
					Location currentLocation = locationResult.getLocations().get(0);

					// Only keep fixes accurate to 20 meters
					if (!(currentLocation.getAccuracy() > Constants.locationAccuracyLimit))
					{
						// Fixes that pass the accuracy check wait here for the next processing
						// pass.
						geoList.add(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
					}
				}
			}

		};

		locationRequest = LocationRequest.create();
		// Asks for fixes about every 5 seconds and accepts them as often as every 3 seconds.
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(3000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
			fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
			{
				@Override
				public void onSuccess(Location location)
				{
					// The last known location can be null, and launchLocation ignores null. When
					// it is not null, it seeds previousLocation with an immediate upload.
					launchLocation(location);
				}
			});
		}
	}

	/**
	 * A null location is ignored. Without a previous location the fix is always uploaded.
	 */
	private void launchLocation(Location location)
	{
		if (location != null)
		{
			if (previousLocation != null)
			{
				double distance = location.distanceTo(previousLocation);
				// A small move only triggers the stale-location refresh, and a large move is
				// uploaded only if movedFlag is set. This keeps GPS drift from being uploaded
				// while the user is still.
				if (distance < Constants.distanceUpdateLimitInMeters)
				{

					updateLastUserLocation();
					return;
				} else
				{
					if (!movedFlag)
					{
						updateLastUserLocation();
						return;
					}
				}
			}

			final User user = PrefsHelper.getUser(getApplicationContext());
			Log.v("USER LOCATION", "User Location - " + location.getLatitude() + "," + location.getLongitude());
			updateUserLocation(location, user);
			// Only uploaded positions become the new reference, so skipped fixes never move the
			// baseline.
			previousLocation = location;
		}
	}

	private BroadcastReceiver receiverActivityUpdated = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//here you will get property values from ActivityIntentService
			movedFlag = intent.getBooleanExtra("moved", false);
		}
	};

	private void startActivityRecognition()
	{
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverActivityUpdated, new IntentFilter("ActivityUpdate"));
		mActivityRecognitionClient = new ActivityRecognitionClient(this);
		requestUpdatesHandler();
	}

	private void requestUpdatesHandler()
	{
		//Set the request type here: requestActivityTransitionUpdates() OR requestActivityUpdates()
		task = mActivityRecognitionClient.requestActivityUpdates(10000, getActivityDetectionPendingIntent());
		task.addOnSuccessListener(new OnSuccessListener<Void>()
		{
			@Override
			public void onSuccess(Void result)
			{
			}
		});
	}

	private PendingIntent getActivityDetectionPendingIntent()
	{
		Intent intent = new Intent(this, ActivityIntentService.class);
		// Uses the same request code and intent each time, so stopActivityDetect rebuilds a
		// matching PendingIntent that removeActivityUpdates can find.
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void stopActivityDetect()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverActivityUpdated);
		mActivityRecognitionClient.removeActivityUpdates(getActivityDetectionPendingIntent());
	}

	private void updateLastUserLocation()
	{
		Log.v("TAG", "--AAAAAAAAAAAAAAAA:: Update last user saved location : " + new Date().getHours() + ":" + new Date().getMinutes());

		final User user = PrefsHelper.getUser(getApplicationContext());
		if (user != null)
		{
			long lastUpdatedTime = UserLocationManager.manager().userLocationLastUpdatedTime(getApplicationContext(), user);
			// A stored time of 0 means no location was ever saved, so nothing is re-uploaded.
			if (lastUpdatedTime != 0)
			{
				long updateTime = new Date().getTime();
				// Re-uploads only when at least 520000 ms (8 min 40 s) have passed since the last
				// update. For example, a gap of 600000 ms triggers it and a gap of 300000 ms does
				// not.
				if (updateTime - lastUpdatedTime >= 520000)
				{
					Log.v("TAG", "--AAAAAAAAAAAAAAAA:: Upload last location to server : " + new Date().getHours() + ":" + new Date().getMinutes());

					// A null location asks UserLocationManager to send the user's saved location
					// again instead of a new fix.
					updateUserLocation(null, user);
				}
			}
		}
	}
}
