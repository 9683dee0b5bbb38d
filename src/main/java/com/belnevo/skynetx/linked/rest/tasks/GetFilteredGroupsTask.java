/*
 * Requests a GroupsContainer for two string parameters on a worker thread and reports it to an
 * OnTaskListener on the UI thread. Instead of a dialog it uses a ProgressBar supplied by the
 * caller, which may be null. The bar is made VISIBLE in onPreExecute and GONE in onPostExecute
 * before the result is dispatched. Failures reach the listener as APIError, with thrown exceptions
 * mapped to Constants.GENERIC_ERROR_CODE.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetFilteredGroupsTask extends AsyncTask<String, Void, Object> {

    private Activity mActivity;
    private OnTaskListener mListener;
    /**
     * Supplied by the caller; this task only toggles its visibility and never creates it.
     */
    private ProgressBar mProgressBar;

    public GetFilteredGroupsTask(Activity mActivity, ProgressBar progressBar, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
        this.mProgressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        if(mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Object doInBackground(String... params) {
        Object object = null;
        try {

            // With fewer than two params, the call throws inside the try and comes back as a
            // failure with the generic code.
            Call<GroupsContainer> call = new HttpRetrofitClient(mActivity).mClient
                    .getFilteredGroups(params[0], params[1]);
            Response<GroupsContainer> response = call.execute();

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

            // Hidden before dispatch so the bar is gone whichever branch runs; GONE also frees its
            // layout space.
            if(mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);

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
            // An IllegalStateException skips the rest of the block, so the listener may not be
            // called; it is only printed.
            ex.printStackTrace();
        }
    }
}
