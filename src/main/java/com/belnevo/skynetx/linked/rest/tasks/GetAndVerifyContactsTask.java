/*
 * Reads the phone's contacts, drops unusable entries, and sends their numbers to the server's
 * checkUsers call. It then reconciles the two lists on the UI thread. doInBackground returns an
 * AllContactsContainer holding the cleaned device contacts and the server's matching users, or
 * else an APIError or an exception. On success onPostExecute removes every server-matched contact
 * from the device list and drops the current user from the matched list. Only then does it store
 * the matched list through PrefsHelper and call onSuccess.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.AllContactsContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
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

public class GetAndVerifyContactsTask extends AsyncTask<Void, Void, Object> {

    private OnTaskListener mListener;
    private Activity mActivity;

    public GetAndVerifyContactsTask(Activity mActivity, OnTaskListener mListener) {
        this.mActivity = mActivity;
        this.mListener = mListener;
    }

    @Override
    protected void onPreExecute() { }

    @Override
    protected Object doInBackground(Void... params) {
        Object object = null;
        try {
            UserContainer contactsUserContainer = ContactsUtils.getPhoneContacts(mActivity);
            // Runs before getNumberList so entries with a blank name or phone never reach the
            // request; the same pruned container is kept in allContactsContainer.
            cleanContacts(contactsUserContainer);
            ArrayList<String> numbers = SharedMethods.getNumberList(mActivity, contactsUserContainer);

            Call<UserContainer> call = new HttpRetrofitClient(mActivity).mClient.checkUsers(numbers);
            Response<UserContainer> response = call.execute();

            // Built only after execute returns, so it is never created when the request throws.
            AllContactsContainer allContactsContainer = new AllContactsContainer();
            allContactsContainer.userContainer = contactsUserContainer;

            if (response.isSuccessful()) {
                allContactsContainer.contactsInLinkedContainer = response.body();
                object = allContactsContainer;
            } else {
                object = new APIError(response.code(), response.message());
            }

        } catch (Exception e) {
            e.printStackTrace();
            object = e;
        }
        return object;
    }

    @Override
    protected void onPostExecute(Object object) {
        try {
            if (object instanceof APIError) {
                Log.w(this.getClass().getSimpleName(), "(onFailure)");

                if (((APIError) object).getCode() == 401) {
                    SharedMethods.auth(mActivity);
                }

                if (mListener != null) {
                    mListener.onFailure(this, object);
                }
            } else if (object instanceof Exception) {
                Log.w(this.getClass().getSimpleName(), "(onFailure)");

                if (mListener != null) {
                    APIError error = new APIError(Constants.GENERIC_ERROR_CODE, ((Exception) object).getMessage());
                    mListener.onFailure(this, error);
                }
            } else {
                Log.w(this.getClass().getSimpleName(), "onSuccess()");

                AllContactsContainer allContactsContainer = ((AllContactsContainer) object);
                // Runs on the UI thread and changes both lists in place before the matched list is
                // saved and the container is handed to the listener.
                removeContactsInLinked(allContactsContainer);

                PrefsHelper.putContactsInLinked(mActivity, allContactsContainer.contactsInLinkedContainer);

                if (mListener != null) {
                    mListener.onSuccess(this, object);
                }
            }

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects entries first and removes them with removeAll, because removing inside the for-each
     * would throw ConcurrentModificationException; a contact is dropped when its name or phone is
     * null, empty or whitespace only.
     */
    private void cleanContacts(ArrayList<User> contacts) {
        ArrayList<User> contactsToRemove = new ArrayList<>();
        for (User contact : contacts) {
            if (contact.name == null || contact.name.trim().equals("") || contact.phone == null || contact.phone.trim().equals("")) {
                contactsToRemove.add(contact);
            }
        }
        contacts.removeAll(contactsToRemove);
    }

    private void removeContactsInLinked(AllContactsContainer allContactsContainer) {
        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();

        // If the network reports no country, the locale's country is used to look up the dialing
        // code.
        if (countryCodeValue == null || countryCodeValue.equals("")) {
            countryCodeValue = mActivity.getResources().getConfiguration().locale.getCountry();
        }

        String countryCode = PhoneUtils.getPhoneCountryCode(countryCodeValue);

        ArrayList<User> contactsToRemove = new ArrayList<>();
        for (User contactInLinked : allContactsContainer.contactsInLinkedContainer) {
            for (User contact : allContactsContainer.userContainer) {

                // Numbers already containing a plus are compared verbatim with the server's phone;
                // all others are normalized and matched by suffix below.
                if (contact.phone.contains("+")) {
                    if (contactInLinked.phone.equals(contact.phone))
                        contactsToRemove.add(contact);

                } else {
                    // Normalization overwrites contact.phone, so later outer iterations and the
                    // listener see the normalized form.
                    contact.phone = PhoneNumberUtils.normalizeNumber(contact.phone);

                    // Try every suffix of at least 7 digits prefixed with the local country code
                    for (int i = 7; i <= contact.phone.length(); i++) {
                        // Example: a normalized phone of 10 digits yields suffixes of length 7, 8,
                        // 9 and 10, each prefixed with the phone_validation_plus string and
                        // countryCode and then compared with the server phone; a phone shorter
                        // than 7 digits never matches here.
                        String number = contact.phone.substring(contact.phone.length() - i, contact.phone.length());
                        number = mActivity.getString(R.string.phone_validation_plus) + countryCode + number;

                        if (contactInLinked.phone.equals(number)) {
                            contactsToRemove.add(contact);
                        }
                    }
                }
            }
        }

        // A contact may have been added several times; removeAll drops it regardless.
        allContactsContainer.userContainer.removeAll(contactsToRemove);

        User me = PrefsHelper.getUser(mActivity);

        // remove(me) relies on User equality to find the stored user in the matched list; with no
        // saved user the list is left unchanged.
        if (me != null)
            allContactsContainer.contactsInLinkedContainer.remove(me);
    }
}
