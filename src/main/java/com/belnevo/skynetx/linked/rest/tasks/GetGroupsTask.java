/*
 * Requests the list of groups with one blocking Retrofit call and reports the result to an
 * OnTaskListener. When the task is silent, no progress dialog is created at all, so mPDialog stays
 * null for the whole run. doInBackground returns a GroupsContainer, an APIError for a non-2xx
 * reply, or the caught exception. onPostExecute dismisses any dialog, calls SharedMethods.auth on
 * a 401, then chooses onFailure or onSuccess by the result's type.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetGroupsTask extends AsyncTask<String,Void,Object> {
    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;
    /**
     * Defaults to false, so the two-argument constructor shows a dialog; true skips creating one.
     */
    private boolean isSilent = false;

    public GetGroupsTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }

    public GetGroupsTask(Activity mActivity, boolean isSilent, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
        this.isSilent = isSilent;
    }

    @Override
    protected void onPreExecute() {
        // In silent mode the field is never assigned, which is why onPostExecute checks it for
        // null.
        if(!isSilent) {
            mPDialog = new ProgressDialog(mActivity);
            mPDialog.show();
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            HttpRetrofitClient rClient = new HttpRetrofitClient(mActivity);
            Call<GroupsContainer> call;
            // Only params[0] is used; a missing first string throws and is reported as a generic
            // failure.
            call = rClient.mClient.getGroups(params[0]);
            Response<GroupsContainer> response = call.execute();
            // A 2xx reply yields the parsed body, which may be null; any other code becomes an
            // APIError, such as APIError(500, reason phrase).
            return response.isSuccessful() ? response.body() : new APIError(response.code(),response.message());
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            // Needed because a silent run never created the dialog.
            if(mPDialog != null) {
                mPDialog.dismiss();
            }
            if(result instanceof APIError) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                // On a 401 the auth step runs and the listener is still told of the failure
                // afterwards.
                if(((APIError) result).getCode() == 401) {
                    SharedMethods.auth(mActivity);
                }
                if(mListener!=null) {
                    mListener.onFailure(this, result);
                }
            } else if(result instanceof Exception) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                if(mListener!=null) {
                    // Exceptions are converted into an APIError with the generic code, so
                    // listeners see one failure type.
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
