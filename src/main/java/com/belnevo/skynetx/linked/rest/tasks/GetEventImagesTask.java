/*
 * Fetches an ImagesContainer for params[0] on a worker thread and reports it to an OnTaskListener,
 * with no dialog or progress view. doInBackground returns the body, an APIError or an exception.
 * onPostExecute dispatches on the type and turns exceptions into an APIError with the generic
 * code.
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

public class GetEventImagesTask extends AsyncTask<String, Void, Object> {

    private Activity mActivity;
    private OnTaskListener mListener;

    public GetEventImagesTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }

    /**
     * No onPreExecute override, so nothing is shown before the request starts and nothing needs
     * dismissing afterwards.
     */
    @Override
    protected Object doInBackground(String... params) {
        Object object = null;
        try {

            Call<ImagesContainer> call = new HttpRetrofitClient(mActivity).mClient.getEventImages(params[0]);
            Response<ImagesContainer> response = call.execute();

            if (response.isSuccessful()) {
                object = response.body();
            } else {
                // A non-success status keeps its HTTP code and reason phrase, which onPostExecute
                // checks for 401.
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
            if (object instanceof APIError) {
                Log.w(this.getClass().getSimpleName(), "(onFailure)");

                // SharedMethods.auth is called on 401 before the listener's onFailure, not instead
                // of it.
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
                // Also reached when the body is null, so listeners must accept a null result.
                if (mListener != null) {
                    mListener.onSuccess(this, object);
                }
            }

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }
}
