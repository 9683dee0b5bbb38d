/*
 * Decides, after phone validation, whether the number belongs to an existing account and shows the
 * matching fragment. It reads the stored user and the edit-phone flag, then looks the user up on
 * the server by phone with GetUserTask. Depending on the result, it hosts ExistingAccountFragment
 * or CreateAccountFragment in account_content_layout. It also forwards crop results to
 * CreateAccountFragment.
 */
package com.belnevo.skynetx.linked.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetUserTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.soundcloud.android.crop.Crop;

public class ReviewInfoActivity extends AppCompatActivity {

    /**
     * The fragment attached last, used only to route crop results.
     */
    private Fragment mCurrentFragment;
    /**
     * Becomes true when the lookup finds no user or fails; it is passed to CreateAccountFragment
     * as user_new_account.
     */
    private boolean isNew = false;
    private User mCurrentUser;
    /**
     * Copied from the launching intent and passed unchanged to CreateAccountFragment.
     */
    private boolean isEditing = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_info);

        // The stored user must exist and have a phone number, because lookUpUser sends
        // mCurrentUser.phone.
        mCurrentUser = PrefsHelper.getUser(this);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            isEditing = extras.getBoolean("user_edit_phone_number", false);
        }

        lookUpUser();
    }

    public void attachCreateAccountFragment() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("user_edit_phone_number", isEditing);
        bundle.putBoolean("user_new_account", isNew);
        CreateAccountFragment accountFragment = new CreateAccountFragment();
        mCurrentFragment = accountFragment;
        accountFragment.setArguments(bundle);

        // commitAllowingStateLoss lets the replace go through even if the lookup callback arrives
        // after the activity's state was saved, where commit would throw.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.account_content_layout, accountFragment).commitAllowingStateLoss();
    }

    public void attachExistingAccountFragment() {
        ExistingAccountFragment existingAccountFragment = new ExistingAccountFragment();
        mCurrentFragment = existingAccountFragment;
        getSupportFragmentManager().beginTransaction().replace(
                R.id.account_content_layout, existingAccountFragment).commitAllowingStateLoss();
    }

    private void lookUpUser() {
        new GetUserTask(this, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {

                if(result != null) {
                    User oldUser = (User) result;
                    // The server copy replaces the local user, but androidId and
                    // agreementTimestamp are kept from the local copy before it is saved to prefs.
                    oldUser.androidId = mCurrentUser.androidId;
                    oldUser.agreementTimestamp = mCurrentUser.agreementTimestamp;
                    mCurrentUser = oldUser;
                    PrefsHelper.putUser(ReviewInfoActivity.this, mCurrentUser);

                    SharedMethods.auth(ReviewInfoActivity.this);

                    attachExistingAccountFragment();
                }else{
                    isNew = true;
                    attachCreateAccountFragment();
                }
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {
                // A failed lookup is treated the same as no account, so the user goes on to create
                // one.
                isNew = true;
                attachCreateAccountFragment();
            }
        }).execute(mCurrentUser.phone);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Crop.REQUEST_CROP:
                    // Crop results that reach the activity are passed only to
                    // CreateAccountFragment; while ExistingAccountFragment is attached they are
                    // ignored.
                    if(mCurrentFragment instanceof  CreateAccountFragment){
                        ((CreateAccountFragment) mCurrentFragment).setCurrentPhoto();
                    }
                    break;
            }

        } else {
            switch (requestCode) {
                case Crop.REQUEST_CROP:
                    // A cancelled or failed crop clears the fragment's pending photo directly
                    // through its public field.
                    if(mCurrentFragment instanceof  CreateAccountFragment){
                        ((CreateAccountFragment) mCurrentFragment).mCurrentPhotoURI = null;
                    }
                    break;
            }
        }
    }
}
