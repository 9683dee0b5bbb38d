/*
 * Loads messages with a parameterless blocking Retrofit call and reports the result to an
 * OnTaskListener. The task takes no input strings, so execute is called with no arguments. A
 * non-silent run creates and shows a progress dialog; a silent run leaves mPDialog null.
 * doInBackground returns a MessagesContainer, an APIError for a non-2xx reply, or the caught
 * exception. onPostExecute closes any showing dialog, calls SharedMethods.auth on a 401, and
 * routes the result.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.MessagesContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetMessagesTask extends AsyncTask<Void,Void,Object> {
    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;
    /**
     * Has no initializer and is set only by the constructor; true means no dialog is ever created.
     */
    private boolean isSilent;

    public GetMessagesTask(Activity mActivity, boolean isSilent, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
        this.isSilent = isSilent;
    }

    @Override
    protected void onPreExecute() {
        if(!isSilent) {
            mPDialog = new ProgressDialog(mActivity);
            mPDialog.show();
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            HttpRetrofitClient rClient = new HttpRetrofitClient(mActivity);
            Call<MessagesContainer> call;
            // No parameters are read, so the task's input arguments play no part in the request.
            call = rClient.mClient.getMessages();
            Response<MessagesContainer> response = call.execute();
            // For example, a 500 reply becomes APIError(500, reason phrase); a 2xx reply with no
            // body yields null, which counts as success.
            return response.isSuccessful() ? response.body() : new APIError(response.code(),response.message());
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            // Guards against the null dialog of a silent run and skips dismiss when the dialog is
            // no longer showing.
            if(mPDialog!=null && mPDialog.isShowing()) {
                mPDialog.dismiss();
            }
            if(result instanceof APIError) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                // The 401 case calls auth first, and the listener still receives the same APIError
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
                    // Exceptions become an APIError with the generic code and the exception's
                    // message, which may be null.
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
