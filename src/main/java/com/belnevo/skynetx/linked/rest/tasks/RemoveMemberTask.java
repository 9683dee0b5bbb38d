/*
 * Calls removeMember with params[0] and params[1] on a worker thread and delivers the returned
 * UserContainer, or a failure, to the listener on the UI thread. No dialog is shown. Failures
 * arrive as an APIError: the server's code and message for a non-2xx reply (after
 * SharedMethods.auth when the code is 401), or GENERIC_ERROR_CODE with the exception message when
 * execute or argument access throws.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class RemoveMemberTask extends AsyncTask<String, Void, Object> {

	private Activity mActivity;
	private OnTaskListener mListener;

	public RemoveMemberTask(Activity activity, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
	}

	@Override
	protected Object doInBackground(String... params) {
		Object o = null;
		try {
			HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
			Call<UserContainer> call = httpClient.mClient.removeMember(params[0], params[1]);
			Response<UserContainer> response = call.execute();

			// A successful reply with a null body reaches onSuccess as null, since null matches
			// neither instanceof check.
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
			// An IllegalStateException from dismissal-free callbacks here is printed and dropped
			// instead of propagating on the UI thread.
			ex.printStackTrace();
		}

	}
}
