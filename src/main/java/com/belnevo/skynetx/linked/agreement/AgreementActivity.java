/*
 * Shows the agreement screen for the phone number passed in the launching intent and either
 * records consent and validates that number or starts ValidationActivity. Agreeing stores a
 * timestamped Agreement first and then runs ValidationTask. Only when that task succeeds is a User
 * built and saved with a UTC timestamp, a device identifier and the phone number, and
 * ValidationConfirmActivity started with the same number. The phone number read in onCreate is the
 * state that the click handler and the task callbacks share.
 */
package com.belnevo.skynetx.linked.agreement;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Agreement;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.ValidationTask;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.validation.ValidationActivity;
import com.belnevo.skynetx.linked.validation.ValidationConfirmActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AgreementActivity extends Activity implements View.OnClickListener {

    /**
     * Phone number from the "user_phone_number" extra. It stays null when the intent has no
     * extras, and then agreeing stores the agreement but starts no validation.
     */
    private String mCurrentPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mCurrentPhoneNumber = extras.getString("user_phone_number");
        }

        TextView agreementText = (TextView) findViewById(R.id.agreement_text);
        // LinkMovementMethod makes links inside the agreement text respond to taps.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.agreement_agree_button).setOnClickListener(this);
        findViewById(R.id.agreement_decline_button).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.agreement_agree_button:
                // The agreement is stored with the click time in milliseconds before validation
                // runs, so it is kept even if validation is skipped or fails.
                PrefsHelper.putAgreement(this, new Agreement(Calendar.getInstance().getTimeInMillis(), true));
                sendPhoneToValidation();
                break;
            case R.id.agreement_decline_button:
                startActivity(new Intent(this, ValidationActivity.class));
                finish();
                break;
        }

    }

    /**
     * Runs ValidationTask with the phone number. The user record is saved and the confirm screen
     * opened only from onSuccess, so an empty onFailure leaves the user on this screen.
     */
    private void sendPhoneToValidation() {
        if(mCurrentPhoneNumber != null) {
            new ValidationTask(this, new OnTaskListener() {
                @Override
                public void onSuccess(AsyncTask task, Object result) {

                    User user = new User();
                    // This timestamp is formatted in UTC with the server date format. It is
                    // separate from the millisecond time stored in the Agreement at click time.
                    user.agreementTimestamp = Constants.getServerDateFormat(TimeZone.getTimeZone("UTC")).format(new Date());
                    user.androidId = getUniqueID();
                    user.phone = mCurrentPhoneNumber;
                    PrefsHelper.putUser(AgreementActivity.this, user);

                    Intent intent = new Intent(AgreementActivity.this, ValidationConfirmActivity.class);
                    intent.putExtra("user_phone_number", mCurrentPhoneNumber);
                    startActivity(intent);
                    // Finishing after starting the confirm screen removes this activity from the
                    // back stack.
                    finish();

                }

                @Override
                public void onFailure(AsyncTask task, Object error) {

                }
            }).execute(mCurrentPhoneNumber);
        }
    }

    /**
     * Returns the telephony device ID when READ_PHONE_STATE is granted and that ID is non-null,
     * otherwise Settings.Secure.ANDROID_ID. Without the permission it returns the empty string it
     * starts with.
     */
    public String getUniqueID(){
        String myAndroidDeviceId = "";
        TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            if(mTelephony.getDeviceId() != null){
                myAndroidDeviceId = mTelephony.getDeviceId();
            } else {
                myAndroidDeviceId =  Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        return myAndroidDeviceId;
    }

}
