/*
 * Posts a User to updateLocation on a worker thread and reports to the listener on the UI thread
 * without showing any dialog. Because it needs only a Context and has no UI of its own, it can be
 * started from a component that is not an Activity.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateLocationTask extends AsyncTask<User, Void, Object> {

	private Context mActivity;
	private OnTaskListener mListener;

	public UpdateLocationTask(Context activity, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
	}

	@Override
	protected Object doInBackground(User... params) {
		Object o = null;
		try {

			HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
			Call<Void> call = httpClient.mClient.updateLocation(params[0]);
			Response<Void> response = call.execute();

			// The endpoint returns Call<Void>, so success yields a null result, which
			// onPostExecute routes to onSuccess because null matches neither instanceof test.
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
			if (result instanceof APIError) {
				Log.w(this.getClass().getSimpleName(), "(onFailure)");
				if (((APIError) result).getCode() == 401) {
					// On a 401 the context is handed to SharedMethods.auth before the listener
					// hears of the failure; other codes go straight to onFailure.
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
