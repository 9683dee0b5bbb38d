/*
 * Loads a group's member list with one blocking Retrofit call on a background thread and hands the
 * outcome to an OnTaskListener on the UI thread. The result travels as a plain Object: a
 * UserContainer on a 2xx reply, an APIError with the HTTP code and message otherwise, or the
 * caught exception. onPostExecute dismisses the progress dialog, calls SharedMethods.auth on a
 * 401, then routes the result to onFailure or onSuccess.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetGroupMembersTask extends AsyncTask<String,Void,Object> {
    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;
    /**
     * Has no initializer, so it is false unless the three-argument constructor sets it.
     */
    private boolean isFirstTime;

    public GetGroupMembersTask(Activity mActivity, boolean isFirstTime, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
        this.isFirstTime = isFirstTime;
    }
    /**
     * Leaves isFirstTime false, so with this constructor the progress dialog is built but never
     * shown.
     */
    public GetGroupMembersTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }

    @Override
    protected void onPreExecute() {
        // Built on every run so that the unconditional dismiss in onPostExecute always has an
        // object to act on.
        mPDialog = new ProgressDialog(mActivity);
        if(isFirstTime) {
            mPDialog.show();
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            HttpRetrofitClient rClient = new HttpRetrofitClient(mActivity);
            Call<UserContainer> call;
            // Only params[0] is read and extra strings are ignored; an empty array throws here and
            // ends as a generic failure through the catch below.
            call = rClient.mClient.getGroupMembers(params[0]);
            Response<UserContainer> response = call.execute();
            // For example, a 403 reply gives APIError(403, reason phrase), while a 2xx reply with
            // no body gives null, which later counts as success.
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
                // The auth call comes before the listener check, so it still runs when mListener
                // is null.
                if(((APIError) result).getCode() == 401) {
                    SharedMethods.auth(mActivity);
                }
                if(mListener!=null) {
                    mListener.onFailure(this, result);
                }
            } else if(result instanceof Exception) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                if(mListener!=null) {
                    // The exception message is passed through unchanged, so it may be null.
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
