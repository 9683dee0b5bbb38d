/*
 * Calls validation with params[0] on a worker thread and reports to the listener on the UI thread;
 * showing the progress dialog is optional. Failures take the same forms as in the other tasks, but
 * a 401 goes to onFailure without calling SharedMethods.auth. A successful reply carries no body,
 * so onSuccess receives null.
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

import retrofit2.Call;
import retrofit2.Response;

public class ValidationTask extends AsyncTask<String, Void, Object> {

	private ProgressDialog mPDialog;

	private Activity mActivity;
	private OnTaskListener mListener;
	/**
	 * The two-argument constructor leaves this at its default of false, so that form runs without
	 * a visible dialog.
	 */
	private boolean isToShowDialog;

	public ValidationTask(Activity activity, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
	}
	
	public ValidationTask(Activity activity, boolean isToShowDialog, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
		this.isToShowDialog = isToShowDialog;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is always created, even when hidden, because onPostExecute dismisses it
		// unconditionally.
		mPDialog = new ProgressDialog(mActivity);
		if(isToShowDialog)
			mPDialog.show();
	}

	@Override
	protected Object doInBackground(String... params) {
		Object o = null;
		try {
			HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
			Call<Void> call = httpClient.mClient.validation(params[0]);
			Response<Void> response = call.execute();

			// For example, a 400 reply becomes new APIError(400, reason) and reaches onFailure
			// unchanged.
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
				if (mListener != null)
					mListener.onFailure(this, result);
			} else if (result instanceof Exception) {
				Log.w(this.getClass().getSimpleName(), "(onFailure)");
				if (mListener != null)
					mListener.onFailure(this, new APIError(Constants.GENERIC_ERROR_CODE, ((Exception) result).getMessage()));
			} else {
				Log.w(this.getClass().getSimpleName(), "onSuccess()");
				if (mListener != null) {
					mListener.onSuccess(this, result);
				}
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}
}
