/*
 * Greets a returning user whose account was found and lets them either continue as that account or
 * discard it. The user is read from prefs when the view is first built. Continuing compares the
 * token stored in the user with the current token in prefs; if they differ, it sends the current
 * one through UpdateUserTask before opening the walkthrough. Rejecting the account clears prefs
 * through PrefsHelper and restarts from the splash screen.
 */
package com.belnevo.skynetx.linked.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.UpdateUserTask;
import com.belnevo.skynetx.linked.splash.SplashActivity;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.walkthrough.WalkthroughActivity;

public class ExistingAccountFragment extends Fragment implements View.OnClickListener {

    private ReviewInfoActivity mActivity;
    private View mView;
    private User mCurrentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view and the user snapshot are set up once; later onCreateView calls return the
        // cached view unchanged.
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_existing_account, container, false);
            mActivity = (ReviewInfoActivity) getActivity();
            mCurrentUser = PrefsHelper.getUser(mActivity);

            if(mCurrentUser != null) {
                setUpUserInfo();
            }

            mView.findViewById(R.id.continue_as_button).setOnClickListener(this);
            mView.findViewById(R.id.not_my_account).setOnClickListener(this);
        }
        return mView;
    }

    private void setUpUserInfo() {

        // Only null counts as no image here, whereas the edit screen also treats the empty string
        // that way.
        if(mCurrentUser.image != null) {
            SharedMethods.setImage(mActivity, mCurrentUser.image, (ImageView) mView.findViewById(R.id.profile_picture));
        }

        if(mCurrentUser.name != null) {
            TextView name = mView.findViewById(R.id.greetings_message);
            // greetings_message takes the name as its format argument.
            name.setText(getString(R.string.greetings_message, mCurrentUser.name));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.continue_as_button:
                // Prefs are read again on click rather than using mCurrentUser, so the comparison
                // sees the latest stored user and token.
                User user = PrefsHelper.getUser(mActivity);
                String currentToken = PrefsHelper.getToken(mActivity);

                // Equal tokens skip the server request and go straight to the walkthrough;
                // finishing this activity keeps Back from returning here.
                if(user.token.equals(currentToken)) {
                    startActivity(new Intent(mActivity, WalkthroughActivity.class));
                    mActivity.finish();
                }else{
                    sendTokenToServer(currentToken, user);
                }
                break;

            case R.id.not_my_account:
                // Prefs are cleared before restarting, so the splash screen does not start from
                // the discarded account.
                PrefsHelper.clearPrefs(mActivity);
                Intent intent = new Intent(mActivity, SplashActivity.class);
                // CLEAR_TOP removes any activities above an existing SplashActivity in the task;
                // this activity is also finished explicitly.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                mActivity.finish();
                break;
        }
    }

    private void sendTokenToServer(String token, User user){
        // The user object from prefs is changed in place and sent; prefs are updated only from the
        // server's result, on success.
        user.token = token;

        new UpdateUserTask(mActivity, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                PrefsHelper.putUser(mActivity, (User) result);
                startActivity(new Intent(mActivity, WalkthroughActivity.class));
                mActivity.finish();
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        }, false).execute((user));
    }
}
