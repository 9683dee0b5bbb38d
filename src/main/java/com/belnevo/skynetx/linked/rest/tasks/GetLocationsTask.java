/*
 * Retrieves a set of location records in one blocking Retrofit call and hands the result to an
 * OnTaskListener. The single constructor decides whether the progress dialog built in onPreExecute
 * is shown. doInBackground returns a LocationsContainer, an APIError for a non-2xx reply, or the
 * caught exception. onPostExecute dismisses the dialog, calls SharedMethods.auth on a 401, and
 * then picks onFailure or onSuccess by the result's type.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.LocationsContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetLocationsTask extends AsyncTask<String,Void,Object> {
    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;
    /**
     * The only constructor always assigns this field, so the true initializer never takes effect.
     */
    private boolean isFirstTime = true;

    public GetLocationsTask(Activity mActivity, boolean isFirstTime, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
        this.isFirstTime = isFirstTime;
    }

    @Override
    protected void onPreExecute() {
        // Built even when hidden, because the dismiss in onPostExecute is not null-checked.
        mPDialog = new ProgressDialog(mActivity);
        if(isFirstTime) {
            mPDialog.show();
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            HttpRetrofitClient rClient = new HttpRetrofitClient(mActivity);
            Call<LocationsContainer> call;
            // The first three strings are passed in order; fewer than three throws here and the
            // catch below reports a generic failure.
            call = rClient.mClient.getUserLocations(params[0], params[1], params[2]);
            Response<LocationsContainer> response = call.execute();
            // A 2xx reply gives the body, possibly null; other codes become an APIError, such as
            // APIError(401, reason phrase).
            return response.isSuccessful() ? response.body() : new APIError(response.code(),response.message());
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            mPDialog.dismiss();
            if(result instanceof APIError) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                // On a 401 the auth step runs before the listener is notified, even when no
                // listener is set.
                if(((APIError) result).getCode() == 401) {
                    SharedMethods.auth(mActivity);
                }
                if(mListener!=null) {
                    mListener.onFailure(this, result);
                }
            } else if(result instanceof Exception) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                if(mListener!=null) {
                    // The exception is wrapped into an APIError with the generic code and its
                    // message, which may be null, so onFailure always receives an APIError.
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
