/*
 * Deletes one image on the server off the UI thread while a progress dialog is shown, then reports
 * the outcome to an OnTaskListener. doInBackground returns null, an APIError or the caught
 * exception, and onPostExecute dispatches on that type.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.Image;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class DeleteImageTask extends AsyncTask<Image, Void, Object> {

    private ProgressDialog mPDialog;
    private OnTaskListener mListener;
    private Activity mActivity;
    
    public DeleteImageTask(Activity activity, OnTaskListener listener) {
    	this.mActivity = activity;
        this.mListener = listener;
    }
    
    @Override
    protected void onPreExecute() {
        mPDialog = new ProgressDialog(mActivity);
        mPDialog.show();
    }

    @Override
    protected Object doInBackground(Image... params) {
        Object obj = null;

        try {

        	// Only params[0].id is used; it fills the {id} segment of the DELETE path.
        	Call<Void> call = new HttpRetrofitClient(mActivity)
					.mClient.deleteImage(params[0].id);

			Response<Void> response = call.execute();

            if (response.isSuccessful()) {
                // The call is typed Void, so a successful delete always leaves obj null.
                obj = response.body();
            } else {
                obj = new APIError(response.code(), response.message());
            }

        } catch (Exception e) {

            e.printStackTrace();
            obj = e;
        }

        return obj;
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            mPDialog.dismiss();

            if(result instanceof APIError) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                if(((APIError) result).getCode() == 401) {
                    // A 401 sends the user through SharedMethods.auth before the listener's
                    // onFailure runs.
                    SharedMethods.auth(mActivity);
                }
                if (mListener != null) mListener.onFailure(this, result);
            } else if(result instanceof Exception) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                // Exceptions such as a dropped connection become APIError with
                // Constants.GENERIC_ERROR_CODE.
                if (mListener != null)
                    mListener.onFailure(this, new APIError(Constants.GENERIC_ERROR_CODE, ((Exception) result).getMessage()));
            } else {
                Log.w(getClass().getSimpleName(), "onSuccess()");
                // A null result is neither APIError nor Exception, so a successful delete arrives
                // here with null as the result.
                if(mListener != null) mListener.onSuccess(this, result);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
