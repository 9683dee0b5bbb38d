/*
 * Fetches an EventsContainer through the getAllEvents endpoint for params[0], optionally behind a
 * progress dialog, and reports the outcome to an OnTaskListener. It holds a plain Context rather
 * than an Activity. The HttpRetrofitClient, the dialog and SharedMethods.auth all receive that
 * Context. When isSilent is true no dialog is created, and onPostExecute guards the dismissal with
 * both the flag and a null check.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetEventsTask extends AsyncTask<String, Void, Object> {

    private boolean isSilent;
    private Context mActivity;
    private OnTaskListener mListener;
    /**
     * Stays null for the whole run when isSilent is true.
     */
    private ProgressDialog mPDialog;

    public GetEventsTask(Context mActivity, OnTaskListener mListener, boolean isSilent) {
        this.mActivity = mActivity;
        this.mListener = mListener;
        this.isSilent = isSilent;
    }

    @Override
    protected void onPreExecute() {
        if(!isSilent) {
            mPDialog = new ProgressDialog(mActivity);
            mPDialog.show();
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        Object object = null;
        try {

            Call<EventsContainer> call = new HttpRetrofitClient(mActivity).mClient.getAllEvents(params[0]);
            Response<EventsContainer> response = call.execute();

            if (response.isSuccessful()) {
                object = response.body();
            } else {
                // Non-success replies keep their code so that onPostExecute can spot a 401.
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

            // The flag, then the null check, then isShowing: each one keeps a silent or already
            // closed dialog from being touched.
            if(!isSilent && mPDialog != null && mPDialog.isShowing()) {
                mPDialog.dismiss();
            }

            if (object instanceof APIError) {
                Log.w(this.getClass().getSimpleName(), "(onFailure)");

                if (((APIError) object).getCode() == 401) {
                    // The 401 handler gets the Context, which need not be an Activity.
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
                    // A null body also lands here and is passed on unchanged.
                    mListener.onSuccess(this, object);
                }
            }

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }
}
