/*
 * Reads the device's phone contacts on a worker thread and drops entries that lack a name or a
 * phone number. It turns the rest into a list of numbers and posts that list to the server's
 * notifyUsers endpoint. doInBackground never throws: it returns the response body, an APIError for
 * a non-2xx status, or the caught exception. onPostExecute then sorts that single Object into
 * listener callbacks on the UI thread, calling SharedMethods.auth first on a 401. No progress
 * dialog is shown.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.ContactsUtils;
import com.belnevo.skynetx.linked.utils.PhoneUtils;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class NotifyTask extends AsyncTask<Void, Void, Object> {

	private Activity mActivity;
	private OnTaskListener mListener;

	public NotifyTask(Activity activity, OnTaskListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
	}

	@Override
	protected Object doInBackground(Void... params) {
		// The result starts as null, and because notifyUsers returns Call<Void> a successful body
		// is null too; null matches neither instanceof test in onPostExecute, so it is reported
		// through onSuccess.
		Object o = null;
		try {
			UserContainer contacts;
			contacts = ContactsUtils.getPhoneContacts(mActivity);
			// Blank entries are removed from the container in place before numbers are extracted,
			// so they never reach getNumberList.
			cleanContacts(contacts);
			ArrayList<String> numbers = SharedMethods.getNumberList(mActivity, contacts);
			
			HttpRetrofitClient httpClient = new HttpRetrofitClient(mActivity);
			Call<Void> call = httpClient.mClient.notifyUsers(numbers);
			Response<Void> response = call.execute();

			if (response.isSuccessful()) {
				o = response.body();
			} else {
				o = new APIError(response.code(), response.message());
			}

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
			ex.printStackTrace();
		}
	}

	/**
	 * Blank entries are collected first and removed after the loop, because removing from an
	 * ArrayList while a for-each loop iterates it throws ConcurrentModificationException. Values
	 * are trimmed, so a name of "  " counts as blank.
	 */
	private void cleanContacts(ArrayList<User> contacts) {
		ArrayList<User> contactsToRemove = new ArrayList<User>();

		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCodeValue = tm.getNetworkCountryIso();
		PhoneUtils.getPhoneCountryCode(countryCodeValue);

		for (User contact : contacts) {

			if (contact.name == null || contact.name.trim().equals("") ||
					contact.phone == null || contact.phone.trim().equals("")) {
				contactsToRemove.add(contact);
			}
		}

		contacts.removeAll(contactsToRemove);
	}
}
