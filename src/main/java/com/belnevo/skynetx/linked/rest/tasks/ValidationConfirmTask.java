/*
 * Sends the SMS code for checking from a background thread while a progress dialog is shown, and
 * returns the verdict to the listener on the UI thread. A 2xx gives null, any other status an
 * APIError carrying that status, and a thrown exception is passed through. onPostExecute sends
 * null to onSuccess and the rest to onFailure; a 401 also starts a silent sign-in.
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

/**
 * Checks the SMS code. Params are the device id, the phone number and the code, in that order;
 * only the right code answers 2xx.
 */
public class ValidationConfirmTask extends AsyncTask<String, Void, Object> {

	private ProgressDialog mPDialog;

	private Activity mActivity;
	private OnTaskListener mListener;

	public ValidationConfirmTask(Activity activity, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mPDialog = new ProgressDialog(mActivity);
		mPDialog.show();
	}

	@Override
	protected Object doInBackground(String... params) {
		Object o = null;
		try {
			// The three strings are passed by position, so swapping them sends the wrong fields.
			// Fewer than three params throws ArrayIndexOutOfBoundsException, which is reported as
			// a generic-code failure.
			Call<Void> call = new HttpRetrofitClient(mActivity).mClient.validationConfirm(params[0], params[1], params[2]);
			Response<Void> response = call.execute();
			// The caller can read a rejected code from getCode on the APIError, since the status
			// is kept.
			o = response.isSuccessful() ? response.body() : new APIError(response.code(), response.message());
		} catch (Exception e) {
			o = e;
			e.printStackTrace();
		}
		return o;
	}

	@Override
	protected void onPostExecute(Object result) {
		try {
			mPDialog.dismiss();
			if (result instanceof APIError) {
				Log.w(this.getClass().getSimpleName(), "(onFailure)");
				// The code is not checked again after signing in; the listener receives the 401
				// error.
				if (((APIError) result).getCode() == 401) {
					SharedMethods.auth(mActivity);
				}
				if (mListener != null)
					mListener.onFailure(this, result);
			} else if (result instanceof Exception) {
				Log.w(this.getClass().getSimpleName(), "(onFailure)");
				if (mListener != null)
					mListener.onFailure(this, new APIError(Constants.GENERIC_ERROR_CODE, ((Exception) result).getMessage()));
			} else {
				Log.w(this.getClass().getSimpleName(), "onSuccess()");
				if (mListener != null)
					mListener.onSuccess(this, result);
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}
}
