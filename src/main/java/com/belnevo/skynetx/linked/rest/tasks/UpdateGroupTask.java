/*
 * Updates a group on the server while a progress dialog is shown. It sends a multipart upload or a
 * plain field update, depending on whether the group's image is a local file. Only params[0] is
 * used. The outcome is the updated Group, an APIError for a non-2xx reply, or an exception wrapped
 * into a generic APIError, and a 401 also triggers SharedMethods.auth.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateGroupTask extends AsyncTask<Group, Void, Object> {

	private ProgressDialog mPDialog;

	private Activity mActivity;
	private OnTaskListener mListener;

	public UpdateGroupTask(Activity activity, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mPDialog = new ProgressDialog(mActivity);
		mPDialog.show();
	}

	@Override
	protected Object doInBackground(Group... params) {
		Object o = null;
		try {
			Call<Group> call;

			// A non-empty image that does not contain "http" is treated as a local file path. For
			// example, "/sdcard/g.jpg" is uploaded as form part "image" named "g.jpg". A remote
			// address, an empty string or null instead goes to the three-field overload with id,
			// image and name.
			if (params[0].image != null && !params[0].image.equals("") && !params[0].image.contains("http")) {
				File file = new File(params[0].image);
				// The file is read only when execute writes the request, so an unreadable path
				// surfaces from execute and ends as a generic failure.
				RequestBody reqFile = RequestBody.create(MediaType.parse("image/*"), file);
				MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), reqFile);
				
				HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
				call = httpClient.mClient.updateGroup(body, params[0]);
			} else {
				HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
				call = httpClient.mClient.updateGroup(params[0].id, params[0].image, params[0].name);

			}
			
			Response<Group> response = call.execute();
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
