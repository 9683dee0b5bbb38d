/*
 * Calls validationSchedule with params[0] on a worker thread under a progress dialog and notifies
 * the listener on the UI thread. The endpoint returns no body, so success is reported with a null
 * result. A non-2xx reply becomes an APIError with the server's code and message, and a 401 also
 * calls SharedMethods.auth. Thrown exceptions become an APIError with GENERIC_ERROR_CODE.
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

public class ValidationScheduleTask extends AsyncTask<String, Void, Object> {

	private ProgressDialog mPDialog;

	private Activity mActivity;
	private OnTaskListener mListener;

	public ValidationScheduleTask(Activity activity, OnTaskListener listener) {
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
			HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
			Call<Void> call = httpClient.mClient.validationSchedule(params[0]);
			Response<Void> response = call.execute();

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
			// Dismissing first means the dialog is gone before any listener code runs, including
			// the authentication flow started on a 401.
			mPDialog.dismiss();
			if (result instanceof APIError) {
				Log.w(this.getClass().getSimpleName(), "(onFailure)");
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
				if (mListener != null) {
					mListener.onSuccess(this, result);
				}
			}
		} catch (IllegalStateException ex) {
			// An IllegalStateException raised by dismissal or a callback is printed and swallowed,
			// so the listener may then receive no callback at all.
			ex.printStackTrace();
		}
	}
}
