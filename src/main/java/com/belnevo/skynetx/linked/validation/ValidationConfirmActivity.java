/*
 * Checks the SMS code sent to the number passed in from ValidationActivity, then finishes either
 * registration or a phone change. The code view enables the send button once a code is ready, and
 * sendCode applies an attempt limit before sendConfirmationCode posts the code with the device id.
 * On success, edit mode updates the stored user and closes both validation screens, while a new
 * user goes to the review screen with the back stack cleared. Resends and invalid attempts are
 * counted in fields of this instance, and the blocks that follow those counts are stored as
 * timestamps in ConfirmationData through PrefsHelper.
 */
package com.belnevo.skynetx.linked.validation;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.account.ReviewInfoActivity;
import com.belnevo.skynetx.linked.entities.ConfirmationData;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.listeners.EditCodeListener;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.ResendSMSTask;
import com.belnevo.skynetx.linked.rest.tasks.UpdateUserTask;
import com.belnevo.skynetx.linked.rest.tasks.ValidationConfirmTask;
import com.belnevo.skynetx.linked.rest.tasks.ValidationScheduleTask;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.views.EditCodeView;

import java.util.Date;
import java.util.Locale;

public class ValidationConfirmActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Full number taken from the intent; it is sent with the resend, schedule and confirm
     * requests, and in edit mode it becomes the user's phone.
     */
    private String mUserPhoneNumber;
    /**
     * Failed confirmations in this instance; sendCode stops sending once the count passes 4.
     */
    private int mInvalidCodeCount = 0;
    /**
     * Successful resends in this instance; resendSMS refuses further resends once the count passes
     * 2.
     */
    private int mResendCount = 0;
    /**
     * Help sheet opened from the toolbar; it is kept so that its buttons can dismiss it.
     */
    private BottomSheetDialog mHelpDialog;
    private boolean isEditing = false;

    /**
     * Shows the number formatted for the device's default country, reads the edit flag, and keeps
     * the send button disabled until the code view reports a complete code.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_validation_confirm);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUserPhoneNumber = extras.getString("user_phone_number");

            String formattedNumber = PhoneNumberUtils.formatNumber(mUserPhoneNumber, Locale.getDefault().getCountry());
            TextView subText = (TextView) findViewById(R.id.phone_confirm_code_sub_text);
            subText.setText(getString(R.string.phone_confirm_code_sub_text, formattedNumber));

            isEditing = extras.getBoolean("user_edit_phone_number", false);
        }

        findViewById(R.id.send_validation_button).setEnabled(false);

        setupCodeTextView();

        findViewById(R.id.send_validation_button).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_validation_confirm, menu);
        return true;
    }

    /**
     * The help action opens a bottom sheet whose change-number and resend buttons are handled in
     * onClick.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                View contentView = View.inflate(this, R.layout.dialog_validation_code, null);
                contentView.findViewById(R.id.change_number_button).setOnClickListener(this);
                contentView.findViewById(R.id.resend_code_button).setOnClickListener(this);
                mHelpDialog = new BottomSheetDialog(this);
                mHelpDialog.setContentView(contentView);
                mHelpDialog.show();
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_number_button:
                if (mHelpDialog != null)
                    mHelpDialog.dismiss();
                // Going back returns to ValidationActivity so another number can be entered.
                onBackPressed();
                break;
            case R.id.resend_code_button:
                if (mHelpDialog != null)
                    mHelpDialog.dismiss();
                resendSMS();
                break;
            case R.id.send_validation_button:
                EditCodeView code = (EditCodeView) findViewById(R.id.code);
                sendCode(code.getCode());
                break;
            default:
                break;
        }
    }

    /**
     * If a resend block is stored, a resend is allowed only when isFineToResend holds, and doing
     * so clears the block and the count. Otherwise three successful resends are allowed; the
     * fourth request stores the current time as lastResend and is refused.
     */
    private void resendSMS() {
        ConfirmationData confirmationData = PrefsHelper.getConfirmationData(this);
        if (confirmationData != null && confirmationData.lastResend != null) {
            if (confirmationData.isFineToResend()) {
                confirmationData.lastResend = null;
                mResendCount = 0;
                PrefsHelper.putConfirmationData(this, confirmationData);
                resendSMSTask();
            } else {
                Snackbar.make(findViewById(R.id.coordinatorLayout),
                        getString(R.string.resend_sms_message_multiple_times), Snackbar.LENGTH_LONG).show();
            }
        } else {
            if (mResendCount > 2) {
                Snackbar.make(findViewById(R.id.coordinatorLayout),
                        getString(R.string.resend_sms_message_multiple_times), Snackbar.LENGTH_LONG).show();
                if (confirmationData == null)
                    confirmationData = new ConfirmationData();
                confirmationData.lastResend = Constants.DATE_FORMAT_ISO.format(new Date());
                PrefsHelper.putConfirmationData(this, confirmationData);
            } else {
                resendSMSTask();
            }
        }
    }

    /**
     * Asks the server to send the SMS again; only a success counts toward mResendCount, and a
     * failure shows nothing.
     */
    private void resendSMSTask() {
        ResendSMSTask task = new ResendSMSTask(this, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                mResendCount++;
                Snackbar.make(findViewById(R.id.coordinatorLayout),
                        getString(R.string.resend_sms_message), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        });
        task.execute(mUserPhoneNumber);
    }

    /**
     * Links the code view to the send button: a ready code enables the button and hides the
     * keyboard, and an incomplete code disables it again.
     */
    private void setupCodeTextView() {
        EditCodeView code = (EditCodeView) findViewById(R.id.code);
        code.setEditCodeListener(new EditCodeListener() {
            @Override
            public void onCodeReady(String code) {
                findViewById(R.id.send_validation_button).setEnabled(true);

                View view = ValidationConfirmActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) ValidationConfirmActivity.this.getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            @Override
            public void onCodeNotReady() {
                findViewById(R.id.send_validation_button).setEnabled(false);
            }
        });
    }

    /**
     * Ignores codes that are not exactly 5 characters long. A stored error block lets a code
     * through only when isFineToCode holds, and then clears the block. With no block, codes are
     * sent until five have failed; after five onFailure calls the count is 5, so the next code is
     * not sent, a validation is scheduled, the counter resets and the current time is stored as
     * lastError.
     */
    private void sendCode(String code) {
        if (code.length() == 5) {
            ConfirmationData confirmationData = PrefsHelper.getConfirmationData(this);
            if (confirmationData != null && confirmationData.lastError != null) {
                if (confirmationData.isFineToCode()) {
                    confirmationData.lastError = null;
                    PrefsHelper.putConfirmationData(this, confirmationData);
                    sendConfirmationCode(code);
                } else {
                    Snackbar.make(findViewById(R.id.coordinatorLayout),
                            getString(R.string.phone_confirm_invalid_code_multiple_error), Snackbar.LENGTH_LONG).show();
                }
            } else {
                if (mInvalidCodeCount > 4) {
                    if (mInvalidCodeCount > 0) {
                        scheduleValidation();
                        mInvalidCodeCount = 0;
                    } else {
                        Snackbar.make(findViewById(R.id.coordinatorLayout),
                                getString(R.string.phone_confirm_invalid_code_multiple_error), Snackbar.LENGTH_LONG).show();
                    }
                    if (confirmationData == null)
                        confirmationData = new ConfirmationData();
                    confirmationData.lastError = Constants.DATE_FORMAT_ISO.format(new Date());
                    PrefsHelper.putConfirmationData(this, confirmationData);
                } else {
                    sendConfirmationCode(code);
                }
            }
        }
    }

    /**
     * Asks the server to schedule a validation for the number and shows the too-many-attempts
     * message when that succeeds; a failure shows nothing.
     */
    private void scheduleValidation() {
        ValidationScheduleTask validationScheduleTask = new ValidationScheduleTask(this, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                Snackbar.make(findViewById(R.id.coordinatorLayout),
                        getString(R.string.phone_confirm_invalid_code_multiple_error), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        });
        validationScheduleTask.execute(mUserPhoneNumber);
    }

    /**
     * Needs READ_PHONE_STATE to read the device id and does nothing without it; the task receives
     * the device id, the number and the code in that order.
     */
    private void sendConfirmationCode(final String code) {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            final String androidId = telephonyManager.getDeviceId();
            ValidationConfirmTask task = new ValidationConfirmTask(this, new OnTaskListener() {
                @Override
                public void onSuccess(AsyncTask task, Object result) {
                    if (isEditing) {
                        // The stored user gets the new number and is sent to the server; only the
                        // user returned by the server is saved locally.
                        User userUpdate = PrefsHelper.getUser(ValidationConfirmActivity.this);
                        userUpdate.phone = mUserPhoneNumber;
                        UpdateUserTask updateUserTask = new UpdateUserTask(ValidationConfirmActivity.this, new OnTaskListener() {
                            @Override
                            public void onSuccess(AsyncTask task, Object result) {
                                PrefsHelper.putUser(ValidationConfirmActivity.this, (User) result);
                                // SharedMethods.auth runs after the returned user is stored, and
                                // then both this screen and ValidationActivity are closed.
                                SharedMethods.auth(ValidationConfirmActivity.this);
                                Toast.makeText(ValidationConfirmActivity.this, getString(R.string.resend_phone_successfully_edited), Toast.LENGTH_LONG).show();
                                ValidationConfirmActivity.this.finish();
                                ValidationActivity.finishInstance();
                            }

                            @Override
                            public void onFailure(AsyncTask task, Object error) {
                            }
                        }, false);
                        updateUserTask.execute(userUpdate);
                    } else {
                        SharedMethods.sendAnalyticsEvent(ValidationConfirmActivity.this, "analytics_event_registration_completion", "login");
                        Intent intent = new Intent(ValidationConfirmActivity.this, ReviewInfoActivity.class);
                        // These flags start ReviewInfoActivity in a fresh task with the old stack
                        // cleared, so back does not return to the validation screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        ValidationConfirmActivity.this.finish();
                    }
                }

                @Override
                public void onFailure(AsyncTask task, Object error) {
                    // Each rejected code counts toward the limit that sendCode checks.
                    mInvalidCodeCount++;
                    Snackbar.make(findViewById(R.id.coordinatorLayout),
                            getString(R.string.phone_confirm_invalid_code), Snackbar.LENGTH_LONG).show();
                }
            });
            task.execute(androidId, mUserPhoneNumber, code);
        }
    }
}
