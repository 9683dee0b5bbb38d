/*
 * Requests a GroupLocationsContainer for three string parameters on a worker thread and reports it
 * to an OnTaskListener on the UI thread. onPreExecute always creates a ProgressDialog but shows it
 * only when isFirstTime is true. That is the default with the two-argument constructor, and the
 * three-argument one lets the caller turn it off. onPostExecute dismisses the dialog every time
 * before dispatching the body, APIError or exception to the listener.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.GroupLocationsContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetEventLocationsTask extends AsyncTask<String, Void, Object> {

    private Activity mActivity;
    private OnTaskListener mListener;
    private ProgressDialog mPDialog;
    /**
     * Defaults to true, so the two-argument constructor shows the dialog.
     */
    private boolean isFirstTime = true;

    public GetEventLocationsTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }

    public GetEventLocationsTask(Activity mActivity, boolean isFirstTime, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
        this.isFirstTime = isFirstTime;
    }

    @Override
    protected void onPreExecute() {
        // Created even when it is not shown, so onPostExecute can dismiss it without a null check.
        mPDialog = new ProgressDialog(mActivity);

        if(isFirstTime)
            mPDialog.show();
    }

    @Override
    protected Object doInBackground(String... params) {
        Object object = null;
        try {

            // Takes params[0], params[1] and params[2] in that order; with fewer than three, it
            // fails inside the try and is reported as a generic error.
            Call<GroupLocationsContainer> call = new HttpRetrofitClient(mActivity).mClient
                    .getEventLocation(params[0], params[1], params[2]);
            Response<GroupLocationsContainer> response = call.execute();

            if (response.isSuccessful()) {
                object = response.body();
            } else {
                object = new APIError(response.code(), response.message());
            }

        } catch (Exception e) {
            object = e;
            e.printStackTrace();
        }
        return object;
    }

    @Override
    protected void onPostExecute(Object object) {
        try {

            // Called whether or not the dialog was shown; the instance always exists because
            // onPreExecute created it.
            mPDialog.dismiss();

            if (object instanceof APIError) {
                Log.w(this.getClass().getSimpleName(), "(onFailure)");

                if (((APIError) object).getCode() == 401) {
                    SharedMethods.auth(mActivity);
                }

                if (mListener != null) {
                    mListener.onFailure(this, object);
                }
            } else if (object instanceof Exception) {
                Log.w(this.getClass().getSimpleName(), "(onFailure)");

                if (mListener != null) {
                    // This APIError carries Constants.GENERIC_ERROR_CODE from a separate branch,
                    // so it never triggers the 401 handling above.
                    APIError error = new APIError(Constants.GENERIC_ERROR_CODE, ((Exception) object).getMessage());
                    mListener.onFailure(this, error);
                }
            } else {
                Log.w(this.getClass().getSimpleName(), "onSuccess()");
                if (mListener != null) {
                    mListener.onSuccess(this, object);
                }
            }

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }
}
