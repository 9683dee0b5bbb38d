/*
 * Turns activity-recognition results into a single moved/not-moved flag. It adds up the
 * confidences of the probable activities into movement and stillness totals. It then sends the
 * flag as a local "ActivityUpdate" broadcast with the boolean extra "moved", which
 * FusedLocationService reads to decide whether a new position is uploaded.
 */
package com.belnevo.skynetx.linked.location;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class ActivityIntentService extends IntentService
{
	protected static final String TAG = "Activity";

	public ActivityIntentService()
	{
		super("Activity");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents without a recognition result, such as a plain start of the service, are skipped.
		if (ActivityRecognitionResult.hasResult(intent))
		{
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

			deliverActivity(detectedActivities);
		}
	}

	/**
	 * Bicycle, vehicle, walking and running confidences add to moving, and still adds to stay.
	 * Unknown is summed but not used afterwards, and tilting or any other type adds to no total.
	 */
	private void deliverActivity(ArrayList<DetectedActivity> activityList)
	{
		int moving = 0;
		int stay = 0;
		int unknown = 0;

		for (DetectedActivity activity : activityList)
		{
			if (activity.getType() == DetectedActivity.ON_BICYCLE)
			{
				moving = moving + activity.getConfidence();
			} else
			{
				if (activity.getType() == DetectedActivity.IN_VEHICLE)
				{
					moving = moving + activity.getConfidence();
				} else
				{
					if (activity.getType() == DetectedActivity.STILL)
					{
						stay = stay + activity.getConfidence();
					} else
					{
						if (activity.getType() == DetectedActivity.WALKING)
						{
							moving = moving + activity.getConfidence();
						} else
						{
							if (activity.getType() == DetectedActivity.UNKNOWN)
							{
								unknown = unknown + activity.getConfidence();
							} else
							{
								if (activity.getType() == DetectedActivity.RUNNING)
								{
									moving = moving + activity.getConfidence();
								} else
								{
									if (activity.getType() == DetectedActivity.TILTING)
									{
									}
								}
							}
						}
					}
				}
			}
		}

		boolean move = false;

		// Stillness wins a conflict. For example, walking 40 plus running 20 gives moving 60, so
		// the flag is true. With still 30 it stays true, but with still 60 it becomes false.
		if (moving > 50)
		{
			move = true;
		}


		if (stay > 50)
		{
			move = false;
		}

		Intent intent = new Intent("ActivityUpdate");
		// You can also include some extra data.
		intent.putExtra("moved", move);
		LocalBroadcastManager.getInstance(ActivityIntentService.this).sendBroadcast(intent);
	}
}
