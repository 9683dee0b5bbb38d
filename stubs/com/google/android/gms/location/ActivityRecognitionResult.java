// Stand-in for Google Play services' ActivityRecognitionResult: the device service is not here.
// The device would start the requested PendingIntent with the result in its extras; a run does the
// same by putting a result under EXTRA_ACTIVITY_RESULT (it is Serializable) and starting the
// service with that Intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> mProbableActivities;
    private final long mTime;
    private final long mElapsedRealtimeMillis;

    /** The activities most probable first; time is wall-clock ms, elapsed is since boot. */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("Must have at least 1 detected activity");
        }
        mProbableActivities = new ArrayList<>(probableActivities);
        mTime = time;
        mElapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return mProbableActivities;
    }

    public long getTime() {
        return mTime;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + mProbableActivities + ", timeMillis=" + mTime
                + ", elapsedRealtimeMillis=" + mElapsedRealtimeMillis + "]";
    }
}
