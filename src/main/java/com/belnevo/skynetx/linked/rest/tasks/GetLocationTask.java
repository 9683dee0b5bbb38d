/*
 * Fetches one location record via a blocking Retrofit call on a background thread and delivers it
 * to an OnTaskListener. A progress dialog is always created in onPreExecute but shown only when
 * isFirstTime is true. doInBackground returns a Location, an APIError for a non-2xx reply, or the
 * caught exception. onPostExecute dismisses the dialog, calls SharedMethods.auth on a 401, and
 * routes the result to onFailure or onSuccess.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.Location;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetLocationTask extends AsyncTask<String,Void,Object> {
    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;
    /**
     * True by default, so the two-argument constructor shows the dialog; false keeps it hidden but
     * still created.
     */
    private boolean isFirstTime = true;

    public GetLocationTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }
    public GetLocationTask(Activity mActivity, boolean isFirstTime, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
        this.isFirstTime = isFirstTime;
    }

    @Override
    protected void onPreExecute() {
        // Created unconditionally because onPostExecute calls dismiss without a null check.
        mPDialog = new ProgressDialog(mActivity);
        if(isFirstTime) {
            mPDialog.show();
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            HttpRetrofitClient rClient = new HttpRetrofitClient(mActivity);
            Call<Location> call;
            // Needs three strings passed in this order; a shorter array throws
            // ArrayIndexOutOfBoundsException, which the catch reports as a generic failure.
            call = rClient.mClient.getUserLocation(params[0], params[1], params[2]);
            Response<Location> response = call.execute();
            // A reply outside 2xx becomes an APIError with its code and reason phrase; a 2xx reply
            // with no body yields null, which is then treated as success.
            return response.isSuccessful() ? response.body() : new APIError(response.code(),response.message());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Returned instead of thrown so the UI-thread callback can report it.
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            mPDialog.dismiss();
            // The APIError branch comes before the Exception branch so that HTTP failures keep
            // their own codes.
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
                    // For example, a timeout exception becomes APIError(GENERIC_ERROR_CODE, its
                    // message), and that message may be null.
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
