/*
 * Posts the same fixed message ten times from a background thread as local broadcasts on the
 * MAIN_ACTIVITY_MESSAGE_FILTER action, prints it each time, and returns null. The message travels
 * in the MAIN_ACTIVITY_MESSAGE extra, and onPostExecute does nothing.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.belnevo.skynetx.linked.utils.Constants;

public class testTask extends AsyncTask<String, Void, Object> {
    private Activity mActivity;

    public testTask(Activity activity) {
        mActivity = activity;
    }


    @Override
    protected Object doInBackground(final String... strings) {

        for(int i=0; i <10; i++){
            sendMainBroadcast("AQUIIIIIIIIIIIIIIIIIIIIII");
            System.out.println("AQUIIIIIIIIIIIIIIIIIIIIII");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {


    }


    /**
     * LocalBroadcastManager delivers only within this app's process.
     */
    private void sendMainBroadcast(String message) {
        Intent intent = new Intent(Constants.MAIN_ACTIVITY_MESSAGE_FILTER);
        intent.putExtra(Constants.MAIN_ACTIVITY_MESSAGE, message);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }
}
