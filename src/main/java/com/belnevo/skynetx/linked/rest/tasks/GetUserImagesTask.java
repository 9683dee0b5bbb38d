/*
 * Fetches a user's images in the background with one blocking Retrofit call and reports the result
 * to an OnTaskListener, without any progress dialog. doInBackground returns an ImagesContainer, an
 * APIError for a non-2xx reply, or the caught exception. onPostExecute calls SharedMethods.auth on
 * a 401, then routes the result to onFailure or onSuccess.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.entities.ImagesContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetUserImagesTask extends AsyncTask<String,Void,Object> {
    private OnTaskListener mListener;
    private Activity mActivity;

    public GetUserImagesTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }
    @Override
    protected Object doInBackground(String... params) {
        try {
            HttpRetrofitClient rClient = new HttpRetrofitClient(mActivity);
            Call<ImagesContainer> call;
            // The first two strings are passed in order; with fewer than two, the index error is
            // caught and reported as a generic failure.
            call = rClient.mClient.getUserImages(params[0], params[1]);
            Response<ImagesContainer> response = call.execute();
            // A 2xx reply gives the body, possibly null, and null still reaches onSuccess; other
            // codes become an APIError, such as APIError(404, reason phrase).
            return response.isSuccessful() ? response.body() : new APIError(response.code(),response.message());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Returned so that onPostExecute can report it on the UI thread.
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            // With no dialog to dismiss, the result is examined right away; APIError is checked
            // before Exception so HTTP codes survive.
            if(result instanceof APIError) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                if(((APIError) result).getCode() == 401) {
                    SharedMethods.auth(mActivity);
                }
                if(mListener!=null) {
                    mListener.onFailure(this, result);
                }
            } else if(result instanceof Exception) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                if(mListener!=null) {
                    // The generic error code replaces any exception type, and the message may be
                    // null.
                    mListener.onFailure(this, new APIError(Constants.GENERIC_ERROR_CODE, ((Exception) result).getMessage()));
                }
            } else {
                Log.w(getClass().getSimpleName(),"onSuccess()");
                if(mListener!=null) {
                    mListener.onSuccess(this, result);
                }
            }
        }catch (IllegalStateException isEx) {
            isEx.printStackTrace();
        }
    }
}
