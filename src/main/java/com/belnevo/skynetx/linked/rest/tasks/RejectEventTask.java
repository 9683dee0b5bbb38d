/*
 * Sends a reject request for an event on a worker thread while a progress dialog is shown, then
 * reports the outcome to an OnTaskListener on the UI thread. execute must receive two strings:
 * params[0] is the first argument of rejectEvent and params[1] is JSON parsed into the Event body.
 * Passing fewer than two throws inside the try and ends as a generic failure.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class RejectEventTask extends AsyncTask<String, Void, Object> {

	private ProgressDialog mPDialog;

	private Activity mActivity;
	private OnTaskListener mListener;

	public RejectEventTask(Activity activity, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		// onPostExecute dismisses this field without a null check, relying on AsyncTask always
		// running onPreExecute first.
		mPDialog = new ProgressDialog(mActivity);
		mPDialog.show();
	}

	@Override
	protected Object doInBackground(String... params) {
		Object o = null;
		try {
			Event event = Event.getFromJson(params[1]);
			HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
			Call<Event> call = httpClient.mClient.rejectEvent(params[0], event);
			Response<Event> response = call.execute();

			// A non-2xx status becomes an APIError carrying the HTTP code and reason; for example,
			// a 401 makes onPostExecute call SharedMethods.auth before onFailure.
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
