/*
 * Sends one feedback string to the server through Retrofit on a worker thread, with a progress
 * dialog shown from onPreExecute until onPostExecute. The single Object returned by doInBackground
 * is the body, an APIError or an exception. onPostExecute dispatches to the OnTaskListener on its
 * runtime type.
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

public class FeedbackTask extends AsyncTask<String, Void, Object> {


    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;

    public FeedbackTask(Activity mActivity, OnTaskListener mListener) {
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

            // Only params[0] is read; extra params are ignored, and an empty array fails inside
            // the try.
            Call<Void> call = new HttpRetrofitClient(mActivity).mClient.feedback(params[0]);
            Response<Void> response = call.execute();

            if (response.isSuccessful()) {
                // For this Void call the body is null on success, so the final else below passes
                // null to onSuccess.
                object = response.body();
            } else {
                object = new APIError(response.code(), response.message());
            }

        } catch (Exception e) {
            // Returning the exception keeps it on the worker thread and lets onPostExecute turn it
            // into a listener failure.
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
                    // A 401 calls SharedMethods.auth with the activity as well as notifying the
                    // listener.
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
            // Any IllegalStateException from the block, including one thrown by a listener
            // callback, is printed and swallowed.
            ex.printStackTrace();
        }
    }
}
