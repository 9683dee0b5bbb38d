// Stand-in for Google Play services' ActivityRecognitionClient: the device service is not here.
// It only records the PendingIntent the app registers until the app removes it; a run delivers
// results to it as the device would (see ActivityRecognitionResult).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {
    private final Context mContext;
    private PendingIntent mPendingIntent;
    private long mIntervalMillis;

    public ActivityRecognitionClient(Context context) {
        mContext = context;
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        mIntervalMillis = detectionIntervalMillis;
        mPendingIntent = callbackIntent;
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        mPendingIntent = null;
        return Tasks.forResult(null);
    }
}
