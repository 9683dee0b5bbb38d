/*
 * Loads a single user record through one blocking Retrofit call and passes the result to an
 * OnTaskListener. A progress dialog is always created and shown before the request and dismissed
 * afterwards. doInBackground returns a User, an APIError for a non-2xx reply, or the caught
 * exception. onPostExecute calls SharedMethods.auth on a 401 and routes the result to onFailure or
 * onSuccess.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetUserTask extends AsyncTask<String,Void,Object> {
    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;

    public GetUserTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }

    @Override
    protected void onPreExecute() {
        // Unlike the tasks with a silent or first-time flag, this dialog is shown on every run.
        mPDialog = new ProgressDialog(mActivity);
        mPDialog.show();
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            HttpRetrofitClient rClient = new HttpRetrofitClient(mActivity);
            Call<User> call;
            // Only params[0] is read; an empty array throws and ends as a generic failure.
            call = rClient.mClient.getUser(params[0]);
            Response<User> response = call.execute();
            // A 2xx reply yields the User body, or null if it is empty, and null is still
            // delivered to onSuccess; other codes become an APIError, such as APIError(401, reason
            // phrase).
            return response.isSuccessful() ? response.body() : new APIError(response.code(),response.message());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Handing the exception back lets the UI-thread callback decide how to report it.
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            mPDialog.dismiss();
            if(result instanceof APIError) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                // The auth step runs on a 401 whether or not a listener is set, and the listener
                // then still gets the APIError.
                if(((APIError) result).getCode() == 401) {
                    SharedMethods.auth(mActivity);
                }
                if(mListener!=null) {
                    mListener.onFailure(this, result);
                }
            } else if(result instanceof Exception) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                if(mListener!=null) {
                    // Wrapping keeps onFailure's payload an APIError; the message may be null.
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
