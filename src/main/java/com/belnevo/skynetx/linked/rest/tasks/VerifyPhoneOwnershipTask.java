/*
 * Sends params[0] and params[1] to validationCheck on a worker thread and passes the server's
 * String reply, or a failure, to the listener on the UI thread. A progress dialog is shown by
 * default, and the three-argument constructor can suppress it. Failures never trigger
 * SharedMethods.auth. Non-2xx replies reach onFailure as an APIError with the server's code and
 * message, and thrown exceptions as an APIError with GENERIC_ERROR_CODE.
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

public class VerifyPhoneOwnershipTask extends AsyncTask<String, Void, Object> {

	private ProgressDialog mPDialog;

	private Activity mActivity;
	private OnTaskListener mListener;
	private final boolean isToShowDialog;

	public VerifyPhoneOwnershipTask(Activity activity, boolean isToShowDialog, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
		this.isToShowDialog = isToShowDialog;
	}
	
	public VerifyPhoneOwnershipTask(Activity activity, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
		// This two-argument form shows the dialog, the opposite default of ValidationTask's
		// two-argument constructor.
		this.isToShowDialog = true;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is created even when hidden, since onPostExecute calls dismiss on it without
		// a null check.
		mPDialog = new ProgressDialog(mActivity);
		if(isToShowDialog)
			mPDialog.show();
	}

	@Override
	protected Object doInBackground(String... params) {
		Object o = null;
		
		try {
			HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
			Call<String> call = httpClient.mClient.validationCheck(params[0], params[1]);
			Response<String> response = call.execute();

			// A successful reply with an empty body yields null, which still reaches onSuccess.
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
