/*
 * Runs one verify request on a background thread and reports the outcome to an OnTaskListener on
 * the UI thread. onPreExecute creates a progress dialog, showing it only when asked to.
 * doInBackground runs the Retrofit call synchronously and returns one of three things: the
 * response body, an APIError built from a non-successful response, or the caught exception.
 * onPostExecute dismisses the dialog and picks the listener callback by the result's type. Callers
 * pass the value to verify as the first execute argument.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import retrofit2.Call;
import retrofit2.Response;

public class VerifyPhoneTask extends AsyncTask<String, Void, Object> {
    private Activity mActivity;
    private OnTaskListener mListener;
    private ProgressDialog mPDialog;
    private boolean isToShowDialog;

    public VerifyPhoneTask(Activity activity, boolean isToShowDialog, OnTaskListener listener) {
        mActivity = activity;
        mListener = listener;
        this.isToShowDialog = isToShowDialog;
    }

    /**
     * Defaults to showing the progress dialog.
     */
    public VerifyPhoneTask(Activity activity, OnTaskListener listener) {
        mActivity = activity;
        mListener = listener;
        this.isToShowDialog = true;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created even when it will not be shown, so the unconditional dismiss in
        // onPostExecute always has an instance.
        mPDialog = new ProgressDialog(mActivity);
        if (isToShowDialog)
            mPDialog.show();
    }

    @Override
    protected Object doInBackground(final String... strings) {
        Object object = null;

        try {
            HttpRetrofitClient client = new HttpRetrofitClient(mActivity);
            // Only the first argument is sent; calling execute with none throws inside the try and
            // reaches the listener as a failure.
            Call<String> call = client.mClient.verify(strings[0]);
            Response<String> response = call.execute();
            if (response.isSuccessful()){
                object = response.body();
            } else
                object = new APIError(response.code(), response.message());
        } catch (Exception e) {
            object = e;
            e.printStackTrace();
        }

        return object;
    }

    @Override
    protected void onPostExecute(Object result) {
        try{
            mPDialog.dismiss();

            if (result instanceof APIError) {
                Log.w(getClass().getSimpleName(), "(onFailure)");

                // A 401 also triggers SharedMethods.auth before the listener hears of the failure.
                if (((APIError) result).getCode() == 401)
                    SharedMethods.auth(mActivity);

                if (mListener != null)
                    mListener.onFailure(this, result);

            } else if (result instanceof Exception) {
                Log.w(getClass().getSimpleName(), "(onFailure)");
                if (mListener != null)
                    mListener.onFailure(this, new APIError(Constants.GENERIC_ERROR_CODE, ((Exception)result).getMessage()));
            } else {
                Log.w(getClass().getSimpleName(), "onSuccess()");
                if (mListener != null)
                    mListener.onSuccess(this, result);
            }

        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
