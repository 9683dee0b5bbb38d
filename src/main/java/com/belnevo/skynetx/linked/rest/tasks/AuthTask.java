/*
 * Runs the sign-in request off the main thread and reports the outcome on the main thread to an
 * optional listener. doInBackground returns one of three kinds of object: the signed-in User, an
 * APIError for an unsuccessful reply, or the thrown Exception. onPostExecute dispatches on that
 * type. Unless silent, a progress dialog is shown in onPreExecute and dismissed in onPostExecute.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.Constants;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Signs in with params[0] (phone) and params[1] (device id). On success the session cookie from
 * Set-Cookie is stored, so HttpRetrofitClient sends it with every later request. A 401 is passed
 * on without signing in again.
 */
public class AuthTask extends AsyncTask<String, Void, Object> {

	private ProgressDialog mPDialog;

	private Context mActivity;
	private OnTaskListener mListener;
	/**
	 * When true, mPDialog stays null, so each use of the dialog is guarded by this same flag.
	 */
	private final boolean isSilent;

	public AuthTask(Context activity, OnTaskListener listener) {
		this(activity, listener, false);
	}

	public AuthTask(Context activity, OnTaskListener listener, boolean silent) {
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
	protected Object doInBackground(String... params) {
		Object o = null;
		try {
			Call<User> call = new HttpRetrofitClient(mActivity).mClient.auth(params[0], params[1]);
			Response<User> response = call.execute();

			if (response.isSuccessful()) {
				// Only the name=value part of each cookie goes back in the Cookie header.
				ArrayList<String> cookies = new ArrayList<>();
				for (String header : response.headers().values("Set-Cookie")) {
					cookies.add(header.split(";")[0]);
				}
				if (!cookies.isEmpty()) {
					// For example, "sid=a; Path=/" and "lang=en; HttpOnly" are stored as "sid=a;
					// lang=en". A reply without Set-Cookie keeps the earlier stored cookie.
					PrefsHelper.putCookie(mActivity, TextUtils.join("; ", cookies));
				}
				o = response.body();
			} else {
				// An unsuccessful status, such as 401, keeps its own code and the HTTP reason
				// phrase.
				o = new APIError(response.code(), response.message());
			}
		} catch (Exception e) {
			// The exception itself is returned so onPostExecute can tell it from an APIError; its
			// message becomes the description under GENERIC_ERROR_CODE.
			o = e;
			e.printStackTrace();
		}
		return o;
	}

	@Override
	protected void onPostExecute(Object result) {
		// An IllegalStateException is only printed; if the dismiss throws it, no listener is
		// called.
		try {
			if (!isSilent) {
				mPDialog.dismiss();
			}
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
				if (mListener != null)
					mListener.onSuccess(this, result);
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}
}
