/*
 * Sends an exitGroup request with two strings, running the blocking Retrofit call on a worker
 * thread behind a progress dialog, and hands the result to an OnTaskListener on the UI thread.
 * Success yields the Group from the response body. A non-success HTTP status becomes an APIError
 * with its code and message. A thrown exception is turned into an APIError with the generic code
 * before the listener sees it.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class ExitGroupTask extends AsyncTask<String, Void, Object> {

    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;

    public ExitGroupTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }

    @Override
    protected void onPreExecute() {
        mPDialog = new ProgressDialog(mActivity);
        mPDialog.show();
    }

    @Override
    protected Object doInBackground(String... params) {
        Object object = null;
        try {

            // params[0] and params[1] are passed in that order; if one is missing, the call fails
            // inside the try and is reported as a generic error.
            Call<Group> call = new HttpRetrofitClient(mActivity).mClient.exitGroup(params[0], params[1]);
            // execute() is synchronous, which is why this runs in doInBackground and not on the UI
            // thread.
            Response<Group> response = call.execute();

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
            // Dismissed before branching, so the dialog closes whatever the outcome.
            mPDialog.dismiss();

            if (object instanceof APIError) {
                Log.w(this.getClass().getSimpleName(), "(onFailure)");

                // On 401, SharedMethods.auth runs first, and the listener still gets onFailure
                // with the same APIError.
                if (((APIError) object).getCode() == 401) {
                    SharedMethods.auth(mActivity);
                }

                if (mListener != null) {
                    mListener.onFailure(this, object);
                }
            } else if (object instanceof Exception) {
                Log.w(this.getClass().getSimpleName(), "(onFailure)");

                if (mListener != null) {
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
