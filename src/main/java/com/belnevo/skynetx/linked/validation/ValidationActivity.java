/*
 * Collects a phone number with a country picker and passes it through a chain of server checks
 * before opening the next screen. onCreate reads the edit flag and calls setupCountriesSpinner,
 * which fills the country map and list and then calls setCode to show the dialing code and attach
 * formatting; the country dialog calls setCode again after each choice. The send button goes
 * through the permission check to sendPhoneToValidationCheck, which builds the full number and
 * runs the ownership check. On success, edit mode chains VerifyPhoneTask and ValidationTask before
 * opening the confirm screen, while a new user goes through sendValidation to the agreement
 * screen. mPDialog is shown before the first request and is dismissed on each outcome path shown
 * here.
 */
package com.belnevo.skynetx.linked.validation;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.adapters.CountriesAdapter;
import com.belnevo.skynetx.linked.agreement.AgreementActivity;
import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.ValidationTask;
import com.belnevo.skynetx.linked.rest.tasks.VerifyPhoneOwnershipTask;
import com.belnevo.skynetx.linked.rest.tasks.VerifyPhoneTask;
import com.belnevo.skynetx.linked.utils.PhoneUtils;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class ValidationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the running instance so that the static finishInstance can close this screen from
     * another activity; it is set in onCreate and cleared in onDestroy.
     */
    private static ValidationActivity mInstance;

    /**
     * True when the intent asks to change an existing user's phone number; it selects the edit
     * branch in sendPhoneToValidationCheck and replaces the intro text.
     */
    private boolean isEditing = false;
    private Button mNextButton;
    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1020;

    /**
     * Maps each display country name from Locale.getDisplayCountry to the region code from
     * Locale.getCountry for the first locale seen with that name.
     */
    private HashMap<String, String> mCountries;
    /**
     * Display name of the chosen country and the key into mCountries; setCode falls back to the
     * first sorted name when it is null or empty.
     */
    private String mSelectedCountryName;
    /**
     * Keys of mCountries sorted case-insensitively; this list backs the dialog and supplies the
     * fallback country.
     */
    private ArrayList<String> mCountriesNames;

    /**
     * Progress dialog shown while the server checks run; it is created in
     * sendPhoneToValidationCheck and dismissed by the callbacks, including those in
     * sendValidation, which expects it to exist already.
     */
    private ProgressDialog mPDialog;

    /**
     * Region formatter currently attached to the phone field; setCode swaps it on each country
     * change and uses its null state to tell whether the length watcher has been added yet.
     */
    private PhoneNumberFormattingTextWatcher mTextWatcher;

    /**
     * Sets up the toolbar with an up button, routes the send button, country label and phone field
     * to onClick, and reads the edit flag. It then builds the country list, which has to come
     * after setContentView because it writes into the views.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInstance = this;
        setContentView(R.layout.activity_validation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mNextButton = (Button) findViewById(R.id.send_validation_button);
        mNextButton.setOnClickListener(this);
        findViewById(R.id.country_text_view).setOnClickListener(this);
        findViewById(R.id.phone).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra defaults to false, which is the new-user path.
            isEditing = extras.getBoolean("user_edit_phone_number", false);
            if (isEditing) {
                TextView mTextView = (TextView) findViewById(R.id.validation_message);
                mTextView.setText(getString(R.string.phone_validation_is_editing_text));
            }
        }

        setupCountriesSpinner();
    }

    /**
     * The up button acts like back; false is returned in every case, so the item is still offered
     * to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        // Tapping the phone field clears the red underline and message left by a failed check, and
        // the send button goes through the permission check before anything is sent.
        switch (view.getId()) {
            case R.id.country_text_view:
                showCountriesDialog();
                break;
            case R.id.phone:
                findViewById(R.id.phone_line).setBackgroundColor(getResources().getColor(R.color.gray_regular));
                findViewById(R.id.phone_error_message).setVisibility(View.GONE);
                break;
            case R.id.send_validation_button:
                requestReadContactsPermission();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check stops an older instance that is being destroyed from clearing a newer instance
        // already stored in mInstance.
        if (mInstance == this) mInstance = null;
    }

    /**
     * Lets ValidationConfirmActivity close this screen after a phone edit succeeds; it does
     * nothing when no instance is alive.
     */
    public static void finishInstance () {
        if (mInstance != null)
            mInstance.finish();
    }

    /**
     * Builds the country map from every available locale and sorts the names, then preselects the
     * country of the current mobile network and shows its dialing code.
     */
    private void setupCountriesSpinner() {
        Locale[] locale = Locale.getAvailableLocales();
        mCountries = new HashMap<>();
        String country;
        for( Locale loc : locale ){
            country = loc.getDisplayCountry();
            // Locales that have only a language give an empty display country and are skipped;
            // when several locales share a country name, such as two languages of one country, the
            // first region code is kept.
            if( country.length() > 0 && !mCountries.keySet().contains(country) ){
                mCountries.put(country, loc.getCountry());
            }
        }

        mCountriesNames = new ArrayList<>();
        mCountriesNames.addAll(mCountries.keySet());
        Collections.sort(mCountriesNames, String.CASE_INSENSITIVE_ORDER);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // If the network country is empty, the derived display name is empty too, and setCode then
        // falls back to the first name in the sorted list.
        String countryCodeValue = tm.getNetworkCountryIso();
        Locale currentLocale = new Locale("", countryCodeValue);
        mSelectedCountryName = currentLocale.getDisplayCountry();
        final TextView currentCountry = (TextView) findViewById(R.id.country_text_view);
        currentCountry.setText(mSelectedCountryName);
        setCode();
    }

    /**
     * Shows the sorted country list in an untitled dialog with the current choice highlighted and
     * scrolled into view. Only OK applies the adapter's selection and refreshes the dialing code;
     * Cancel leaves everything unchanged.
     */
    private void showCountriesDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_countries);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RecyclerView countries = (RecyclerView) dialog.findViewById(R.id.countries_recycler_view);
        countries.setLayoutManager(new LinearLayoutManager(this));
        final CountriesAdapter countriesAdapter = new CountriesAdapter(this, mCountriesNames);
        countries.setAdapter(countriesAdapter);

        if (mSelectedCountryName != null) {
            countriesAdapter.setSelectedCountry(mSelectedCountryName);
            countries.scrollToPosition(countriesAdapter.getPosition(mSelectedCountryName));
        }

        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mSelectedCountryName = countriesAdapter.getSelectedCountry();
                TextView currentCountry = (TextView) findViewById(R.id.country_text_view);
                currentCountry.setText(mSelectedCountryName);
                setCode();
            }
        });

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the dialing code for the selected country and rebinds the phone field's formatter to
     * that region; it runs once during setup and again after each country choice.
     */
    public void setCode() {
        TextView countryCode = (TextView) findViewById(R.id.country_code);

        if (mSelectedCountryName == null || mSelectedCountryName.equals("")) {
            mSelectedCountryName = mCountriesNames.get(0);
            final TextView currentCountry = (TextView) findViewById(R.id.country_text_view);
            currentCountry.setText(mSelectedCountryName);
        }
        // The display name is looked up in mCountries to get the region code, which PhoneUtils
        // turns into the dialing code text.
        countryCode.setText(PhoneUtils.getPhoneCountryCode(mCountries.get(mSelectedCountryName)));

        EditText phone = (EditText) findViewById(R.id.phone);

        // The previous formatter is removed so that formatting for the old region does not run
        // alongside the new one; the length watcher is added only once.
        if (mTextWatcher != null)
            phone.removeTextChangedListener(mTextWatcher);
        else
            phone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after every edit, so the send button follows whether the field is
                    // empty.
                    checkNextEnable(editable.length());
                }
            });

        mTextWatcher = new PhoneNumberFormattingTextWatcher(mCountries.get(mSelectedCountryName));
        phone.addTextChangedListener(mTextWatcher);
    }

    /**
     * Enables the send button only for non-empty text; for example, a length of 0 after the field
     * is cleared disables it.
     */
    private void checkNextEnable(int length) {
        if (length > 0) {
            mNextButton.setEnabled(true);
        } else {
            mNextButton.setEnabled(false);
        }
    }

    /**
     * Asks for READ_PHONE_STATE and READ_CONTACTS together if either one is missing, and the
     * answer arrives in onRequestPermissionsResult; when both are already granted it goes straight
     * to the check.
     */
    private void requestReadContactsPermission() {
        int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        int hasReadContactsPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS);
        if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED ||
                hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS}, REQUEST_READ_PHONE_STATE);
        } else {
            sendPhoneToValidationCheck();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                // Only the first result, which is READ_PHONE_STATE, decides whether to continue;
                // that is the permission sendPhoneToValidationCheck checks before reading the
                // device id.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendPhoneToValidationCheck();
                } else {
                    Snackbar.make(findViewById(R.id.coordinatorLayout),
                            getString(R.string.imei_need_permission), Snackbar.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the full number and shows an error if it is invalid; otherwise it runs the ownership
     * check with the device id. Without READ_PHONE_STATE it does nothing.
     */
    private void sendPhoneToValidationCheck() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            final String androidId = telephonyManager.getDeviceId();

            final EditText phone = (EditText) findViewById(R.id.phone);
            TextView code = (TextView) findViewById(R.id.country_code);

            // The number is the phone_validation_plus string followed by only the digits of the
            // dialing code and of the typed text; for example, a code of "+44" and input "20
            // 7946-0958" give that string followed by 442079460958.
            final String phoneNumber = getString(R.string.phone_validation_plus) + code.getText().toString().replaceAll("[\\D]", "") + phone.getText().toString().replaceAll("[\\D]", "");

            User userStored;
            String oldPhone = "";
            // In edit mode the stored user's current number is read for comparison; outside edit
            // mode oldPhone stays empty.
            if (isEditing) {
                userStored = PrefsHelper.getUser(this);
                oldPhone = userStored.phone;
            }

            // In edit mode an unchanged number skips every request.
            if (SharedMethods.isValidPhoneNumber(phoneNumber) && !phoneNumber.equals(oldPhone)) {
                mPDialog = new ProgressDialog(this);
                mPDialog.show();
                VerifyPhoneOwnershipTask verifyPhoneOwnershipTask = new VerifyPhoneOwnershipTask(this, false, new OnTaskListener() {
                    @Override
                    public void onSuccess(AsyncTask task, Object result) {
                        if (isEditing) {
                            // The ownership check reports a logged-out user with this string
                            // result, which ends the edit flow with the failure message.
                            if (result.equals("user_logged_out")) {
                                mPDialog.dismiss();
                                Snackbar.make(findViewById(R.id.coordinatorLayout),
                                        getString(R.string.phone_validation_check_fail_text), Snackbar.LENGTH_LONG).show();
                            } else {
                                // Edit mode chains VerifyPhoneTask and then ValidationTask, and
                                // opens the confirm screen with the edit flag only after both
                                // succeed; a VerifyPhoneTask failure marks the field as invalid
                                // instead.
                                VerifyPhoneTask verifyPhoneTask = new VerifyPhoneTask(ValidationActivity.this, false, new OnTaskListener() {
                                    @Override
                                    public void onSuccess(AsyncTask task, Object result) {
                                        ValidationTask validationTask = new ValidationTask(ValidationActivity.this, false, new OnTaskListener() {
                                            @Override
                                            public void onSuccess(AsyncTask task, Object result) {
                                                Intent intent = new Intent(ValidationActivity.this, ValidationConfirmActivity.class);
                                                intent.putExtra("user_phone_number", phoneNumber);
                                                intent.putExtra("user_edit_phone_number", true);
                                                startActivity(intent);

                                                mPDialog.dismiss();
                                            }

                                            @Override
                                            public void onFailure(AsyncTask task, Object error) {
                                                mPDialog.dismiss();
                                                Snackbar.make(findViewById(R.id.coordinatorLayout),
                                                        getString(R.string.phone_validation_check_fail_text), Snackbar.LENGTH_LONG).show();
                                            }
                                        });
                                        validationTask.execute(phoneNumber);
                                    }

                                    @Override
                                    public void onFailure(AsyncTask task, Object error) {
                                        mPDialog.dismiss();
                                        findViewById(R.id.phone_line).setBackgroundColor(getResources().getColor(R.color.red));
                                        findViewById(R.id.phone_error_message).setVisibility(View.VISIBLE);
                                    }
                                });
                                verifyPhoneTask.execute(new String[]{phoneNumber});
                            }
                        } else {
                            // New users take the shorter path in sendValidation, which dismisses
                            // the progress dialog on each of its outcomes.
                            sendValidation();
                        }
                    }

                    @Override
                    public void onFailure(AsyncTask task, Object error) {
                        mPDialog.dismiss();
                        String message = getString(R.string.phone_validation_check_fail_text);
                        // An error whose description contains the host-lookup failure text is
                        // treated as being offline and gets the offline message; any other error
                        // keeps the generic one.
                        if (error != null && error instanceof APIError) {
                            APIError apiError = (APIError) error;
                            if (apiError.getDescription().contains("Unable to resolve host")) {
                                message = getString(R.string.phone_offline_text);
                            }
                        }

                        Snackbar.make(findViewById(R.id.coordinatorLayout),
                                message, Snackbar.LENGTH_LONG).show();
                    }
                });

                // The ownership task receives the number first and then the device id.
                verifyPhoneOwnershipTask.execute(phoneNumber, androidId);
            } else {
                final TextView errorMessage = (TextView) findViewById(R.id.phone_error_message);

                // An invalid number shows the error message and red line; an unchanged number in
                // edit mode shows nothing.
                if (!phoneNumber.equals(oldPhone)) {
                    errorMessage.setText(getString(R.string.phone_validation_phone_error_message));
                    findViewById(R.id.phone_line).setBackgroundColor(getResources().getColor(R.color.red));
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Rebuilds the number the same way as sendPhoneToValidationCheck, runs VerifyPhoneTask, and on
     * success opens AgreementActivity with the number. It relies on mPDialog already being shown
     * and dismisses it on each outcome.
     */
    private void sendValidation() {
        final EditText phone = (EditText) findViewById(R.id.phone);
        TextView code = (TextView) findViewById(R.id.country_code);

        final String phoneNumber = getString(R.string.phone_validation_plus) + code.getText().toString().replaceAll("[\\D]", "") + phone.getText().toString().replaceAll("[\\D]", "");

        if (SharedMethods.isValidPhoneNumber(phoneNumber)) {
            VerifyPhoneTask verifyPhoneTask = new VerifyPhoneTask(this, false, new OnTaskListener() {
                @Override
                public void onSuccess(AsyncTask task, Object result) {
                    mPDialog.dismiss();

                    Intent intent = new Intent(ValidationActivity.this, AgreementActivity.class);
                    intent.putExtra("user_phone_number", phoneNumber);
                    startActivity(intent);
                }

                @Override
                public void onFailure(AsyncTask task, Object error) {
                    mPDialog.dismiss();
                    findViewById(R.id.phone_line).setBackgroundColor(getResources().getColor(R.color.red));
                    findViewById(R.id.phone_error_message).setVisibility(View.VISIBLE);
                }
            });
            verifyPhoneTask.execute(new String[]{phoneNumber});
        } else {
            mPDialog.dismiss();
            findViewById(R.id.phone_line).setBackgroundColor(getResources().getColor(R.color.red));
            findViewById(R.id.phone_error_message).setVisibility(View.VISIBLE);
        }
    }
}
