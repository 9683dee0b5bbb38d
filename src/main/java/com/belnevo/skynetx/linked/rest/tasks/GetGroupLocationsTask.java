/*
 * Fetches group location data off the UI thread and reports the outcome to an OnTaskListener.
 * onPreExecute builds a progress dialog and shows it only when isFirstTime is set. doInBackground
 * makes one blocking Retrofit call and returns a single Object: the parsed
 * GroupLocationsContainer, an APIError for a non-2xx reply, or the caught exception. onPostExecute
 * dismisses the dialog and sorts that Object into onSuccess or onFailure, calling
 * SharedMethods.auth first on a 401.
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

public class GetGroupLocationsTask extends AsyncTask<String,Void,Object> {
    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;
    /**
     * Defaults to true, so the two-argument constructor shows the dialog; passing false still
     * creates the dialog but leaves it hidden.
     */
    private boolean isFirstTime = true;

    public GetGroupLocationsTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }
    public GetGroupLocationsTask(Activity mActivity, boolean isFirstTime, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
        this.isFirstTime = isFirstTime;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created even when it stays hidden, because onPostExecute dismisses it
        // without a null check.
        mPDialog = new ProgressDialog(mActivity);
        if(isFirstTime) {
            mPDialog.show();
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            HttpRetrofitClient rClient = new HttpRetrofitClient(mActivity);
            Call<GroupLocationsContainer> call;
            // The three strings are passed through in order; with fewer than three, an
            // ArrayIndexOutOfBoundsException is thrown here and the catch below turns it into a
            // generic failure.
            call = rClient.mClient.getGroupLocation(params[0], params[1], params[2]);
            Response<GroupLocationsContainer> response = call.execute();
            // Only 2xx codes count as success; a 404 reply, for example, becomes APIError(404,
            // reason phrase). A 2xx reply with no body yields null, which onPostExecute treats as
            // success.
            return response.isSuccessful() ? response.body() : new APIError(response.code(),response.message());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Returned rather than thrown so that onPostExecute, on the UI thread, can report it
            // to the listener.
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            mPDialog.dismiss();
            // APIError is tested before Exception so that a server reply keeps its own HTTP code.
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
                    // Network and parsing failures are wrapped in an APIError with the generic
                    // code and the exception message, which may be null, so onFailure only ever
                    // receives an APIError.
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
