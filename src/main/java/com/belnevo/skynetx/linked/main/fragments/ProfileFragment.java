/*
 * Shows the user stored by PrefsHelper in the profile tab, re-read on every resume and on
 * update(). Button taps go through onClick to the profile screen, to one text dialog shared by
 * feedback and help, or to a delete confirmation. Sent text goes through FeedbackTask or HelpTask,
 * with a toast for either outcome. Deletion sends the stored user's id to DeleteUserTask; on
 * success it removes the cookie and stored data and restarts the app at SplashActivity, while on
 * failure it only shows a toast.
 */
package com.belnevo.skynetx.linked.main.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.account.ViewAndEditActivity;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.DeleteUserTask;
import com.belnevo.skynetx.linked.rest.tasks.FeedbackTask;
import com.belnevo.skynetx.linked.rest.tasks.HelpTask;
import com.belnevo.skynetx.linked.splash.SplashActivity;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Locale;

/**
 * Profile tab: the stored user, the way to the profile screen, feedback, help and deleting the
 * account.
 */
public class ProfileFragment extends UpdatableFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls, so the layout is inflated and its buttons wired once.
     */
    private View mView;
    private MainActivity mActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_profile, container, false);
            mActivity = (MainActivity) getActivity();

            mView.findViewById(R.id.profile_view_button).setOnClickListener(this);
            mView.findViewById(R.id.profile_feedback_button).setOnClickListener(this);
            mView.findViewById(R.id.profile_help_button).setOnClickListener(this);
            mView.findViewById(R.id.profile_delete_button).setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so changes made on the profile screen show on return.
        setUpUserInfo();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_view_button:
                startActivity(new Intent(mActivity, ViewAndEditActivity.class));
                break;
            case R.id.profile_feedback_button:
                // The same dialog serves both buttons; the flag chooses which task sends the text.
                showSendTextDialog(getString(R.string.profile_feedback_title), true);
                break;
            case R.id.profile_help_button:
                showSendTextDialog(getString(R.string.help), false);
                break;
            case R.id.profile_delete_button:
                showDeleteAccountDialog();
                break;
        }
    }

    private void setUpUserInfo() {
        // With no stored user nothing is filled in, and the views keep the layout's contents.
        User user = PrefsHelper.getUser(mActivity);
        if (user != null) {
            // A null or empty image URL skips loading, leaving the layout's picture in place.
            if (user.image != null && !user.image.equals("")) {
                SharedMethods.setImage(mActivity, user.image, (ImageView) mView.findViewById(R.id.profile_picture));
            }
            ((TextView) mView.findViewById(R.id.profile_user_name)).setText(user.name);
            ((TextView) mView.findViewById(R.id.profile_status)).setText(user.status);
            // The number is formatted for the device's current country.
            // PhoneNumberUtils.formatNumber returns null when it cannot format, which leaves the
            // field empty.
            if (user.phone != null) {
                ((TextView) mView.findViewById(R.id.profile_phone)).setText(
                        PhoneNumberUtils.formatNumber(user.phone, Locale.getDefault().getCountry()));
            }
        }
    }

    /**
     * One text field; a non-blank text is sent as feedback or as a help request.
     */
    private void showSendTextDialog(String title, final boolean isFeedback) {
        final EditText editText = new EditText(mActivity);
        editText.setId(R.id.profile_dialog_text);
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(getString(R.string.profile_send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text is trimmed, so whitespace-only input like "   " becomes "" and the
                        // dialog closes without sending.
                        String text = editText.getText().toString().trim();
                        if (!text.equals("")) {
                            sendText(text, isFeedback);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.settings_cancel), null)
                .show();
    }

    private void sendText(String text, boolean isFeedback) {
        // One listener serves both tasks: a confirmation toast on success and an error toast on
        // failure.
        OnTaskListener listener = new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                Toast.makeText(mActivity, getString(R.string.profile_text_sent), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {
                Toast.makeText(mActivity, getString(R.string.profile_text_error), Toast.LENGTH_SHORT).show();
            }
        };
        if (isFeedback) {
            new FeedbackTask(mActivity, listener).execute(text);
        } else {
            new HelpTask(mActivity, listener).execute(text);
        }
    }

    private void showDeleteAccountDialog() {
        // Deletion runs only after this confirmation; cancelling does nothing.
        new AlertDialog.Builder(mActivity)
                .setMessage(getString(R.string.profile_delete_account_text))
                .setPositiveButton(getString(R.string.profile_delete_account), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount();
                    }
                })
                .setNegativeButton(getString(R.string.settings_cancel), null)
                .show();
    }

    private void deleteAccount() {
        // The user id is read from storage when the task starts.
        new DeleteUserTask(mActivity, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                // Everything stored goes, and the app starts again at the splash.
                PrefsHelper.clearCookie(mActivity);
                // clearPrefs keeps the device's push token.
                PrefsHelper.clearPrefs(mActivity);
                Intent intent = new Intent(mActivity, SplashActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing SplashActivity in
                // the task are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing the main activity keeps back from returning to the deleted account.
                mActivity.finish();
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {
                // On failure nothing stored is cleared and the user stays signed in.
                Toast.makeText(mActivity, getString(R.string.profile_text_error), Toast.LENGTH_SHORT).show();
            }
        }).execute(PrefsHelper.getUser(mActivity).id);
    }

    @Override
    public void update() {
        // Only re-reads the stored user; no request is sent.
        setUpUserInfo();
    }
}
