/*
 * Sends one request through a blocking Retrofit call and tells an OnTaskListener whether it
 * succeeded, with a progress dialog shown for the whole run. Because the response type is Void, a
 * successful reply carries no data. onPostExecute dismisses the dialog, calls SharedMethods.auth
 * on a 401, and routes the result to onFailure or onSuccess.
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

public class HelpTask extends AsyncTask<String,Void,Object> {
    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;

    public HelpTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }

    @Override
    protected void onPreExecute() {
        mPDialog = new ProgressDialog(mActivity);
        // Always shown, so onPostExecute can dismiss it without a null check.
        mPDialog.show();
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            HttpRetrofitClient rClient = new HttpRetrofitClient(mActivity);
            Call<Void> call;
            // Only params[0] is sent; an empty array throws and is reported as a generic failure.
            call = rClient.mClient.help(params[0]);
            Response<Void> response = call.execute();
            // With a Void response type, a 2xx reply gives a null body, so success is reported as
            // null; a 400 reply, for example, becomes APIError(400, reason phrase).
            return response.isSuccessful() ? response.body() : new APIError(response.code(),response.message());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Returned so that onPostExecute can convert it on the UI thread.
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            mPDialog.dismiss();
            // A null result is neither APIError nor Exception, so every successful request reaches
            // the onSuccess branch.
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
                    // The exception is wrapped with the generic code; its message may be null.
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
