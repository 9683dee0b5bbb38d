/*
 * Saves changes to an existing event from a background thread while a progress dialog is shown,
 * then reports on the UI thread. doInBackground picks between the multipart and plain editEvent
 * calls depending on the image, and returns the updated Event, an APIError for a non-2xx status,
 * or the thrown exception. onPostExecute dispatches by type and maps exceptions to
 * Constants.GENERIC_ERROR_CODE.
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

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Saves the edited event in params[0]. A local image path is uploaded as the multipart part
 * "image"; a URL or a blank image (removal) is sent as it is.
 */
public class UpdateEventTask extends AsyncTask<Event, Void, Object> {

	private ProgressDialog mPDialog;

	private Activity mActivity;
	private OnTaskListener mListener;

	public UpdateEventTask(Activity activity, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mPDialog = new ProgressDialog(mActivity);
		mPDialog.show();
	}

	@Override
	protected Object doInBackground(Event... params) {
		Object o = null;
		try {
			HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
			Call<Event> call;

			// Only a non-empty string without "http" is read as a device file. Null, "" and remote
			// addresses are sent inside the Event by the plain call, which is how a blank image
			// reaches the server.
			if (params[0].image != null && !params[0].image.equals("") && !params[0].image.contains("http")) {
				File file = new File(params[0].image);
				RequestBody reqFile = RequestBody.create(MediaType.parse("image/*"), file);
				// The part name matches AddEventTask, so both create and edit send the picture
				// under "image".
				MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), reqFile);
				call = httpClient.mClient.editEvent(params[0], body);
			} else {
				call = httpClient.mClient.editEvent(params[0]);
			}

			Response<Event> response = call.execute();
			// A successful response with no body gives null, which onPostExecute still treats as
			// success.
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
				// The edit is not submitted again after the silent sign-in, so the listener has to
				// resend it to apply the change.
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
			// Only IllegalStateException is caught here, and it ends the callback chain early
			// without notifying the listener.
			ex.printStackTrace();
		}
	}
}
