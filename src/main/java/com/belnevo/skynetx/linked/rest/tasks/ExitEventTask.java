/*
 * Sends an exit-event request on a worker thread while a progress dialog is shown, then reports
 * the outcome to an OnTaskListener on the UI thread. doInBackground folds every outcome into one
 * Object: the response body, an APIError for a non-success HTTP reply, or the thrown exception.
 * onPostExecute sorts that Object back out by its type. Both kinds of failure reach the listener
 * as an APIError.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class ExitEventTask extends AsyncTask<String, Void, Object> {

    private Activity mActivity;
    private OnTaskListener mListener;
    private ProgressDialog mPDialog;

    public ExitEventTask(Activity mActivity, OnTaskListener mListener) {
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

            // Needs two params; with fewer, the ArrayIndexOutOfBoundsException is caught below and
            // reported as a generic error.
            Call<Void> call = new HttpRetrofitClient(mActivity).mClient.exitEvent(params[0], params[1]);
            Response<Void> response = call.execute();

            if (response.isSuccessful()) {
                // The call is typed Void, so the body is null here and the listener's onSuccess
                // receives null.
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
                    // Exceptions become an APIError with Constants.GENERIC_ERROR_CODE and the
                    // exception's message, which can be null.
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
            // An IllegalStateException from dismissing or from a listener callback is printed and
            // swallowed, so nothing is rethrown on the UI thread.
            ex.printStackTrace();
        }
    }
}
