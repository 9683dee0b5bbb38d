/*
 * Sends a User to the server's addUser endpoint and reports the returned User, or a failure, to
 * the listener. When the user's image is a local path, the image goes along as a multipart upload.
 * The isSilent flag fixed at construction decides whether a progress dialog is shown and later
 * dismissed. Unlike the other tasks here, a 401 does not call SharedMethods.auth; instead, a 409
 * has its description replaced by a localized phone-number message.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.Constants;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateUserTask extends AsyncTask<User, Void, Object> {

	private ProgressDialog mPDialog;

	private Context mActivity;
	private OnTaskListener mListener;
	/**
	 * When true, mPDialog is never created and stays null, which is why onPostExecute checks for
	 * null before dismissing.
	 */
	private final boolean isSilent;

	public UpdateUserTask(Context activity, OnTaskListener listener, boolean silent) {
		this.mActivity = activity;
		this.mListener = listener;
		this.isSilent = silent;
	}

	@Override
	protected void onPreExecute() {
		if (!isSilent) {
			mPDialog = new ProgressDialog(mActivity);
			mPDialog.show();
		}
	}

	@Override
	protected Object doInBackground(User... params) {
		Object o = null;
		try {
			Call<User> call;

			// For example, a path such as "/data/u.png" is sent as form part "image" with file
			// name "u.png" alongside the user. Anything containing "http", an empty string or null
			// goes to the body-only overload.
			if (params[0].image != null && !params[0].image.equals("") && !params[0].image.contains("http")) {
				File file = new File(params[0].image);
				RequestBody reqFile = RequestBody.create(MediaType.parse("image/*"), file);
				MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), reqFile);

				HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
				call = httpClient.mClient.addUser(body, params[0]);
			} else {
				HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
				call = httpClient.mClient.addUser(params[0]);
			}

			Response<User> response = call.execute();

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
			if (!isSilent && (mPDialog != null && mPDialog.isShowing())) {
				mPDialog.dismiss();
			}
			if (result instanceof APIError) {
				Log.w(this.getClass().getSimpleName(), "(onFailure)");
				// Only 409 is rewritten; 401 and every other code pass through with the server's
				// message unchanged.
				if (((APIError) result).getCode() != 401) {
					if (((APIError) result).getCode() == 409) {
						((APIError) result).setDescription(mActivity.getString(R.string.phone_validation_check_fail_change_number_text));
					}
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
