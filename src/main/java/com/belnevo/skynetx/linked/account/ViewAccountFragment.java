/*
 * Displays the stored user's picture, name, status and phone inside ViewAndEditActivity. The
 * layout is inflated once and kept in mView. The fields are refilled from PrefsHelper on every
 * onResume, so coming back from the edit screen shows the saved values. The up and edit menu items
 * hand control back to the host activity.
 */
package com.belnevo.skynetx.linked.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Locale;

/**
 * The stored user's profile, read only. The edit action opens EditAccountFragment and the up
 * button leaves the profile screen.
 */
public class ViewAccountFragment extends Fragment {

    /**
     * Set in onCreateView by casting the host, so this fragment works only inside
     * ViewAndEditActivity; any other host throws ClassCastException.
     */
    private ViewAndEditActivity mActivity;
    private View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and reused on later calls, so the toolbar setup below runs only
        // for the first inflation.
        if (mView == null) {
            mActivity = (ViewAndEditActivity) getActivity();
            mView = inflater.inflate(R.layout.fragment_view_account, container, false);
            Toolbar innerToolbar = mView.findViewById(R.id.inner_toolbar);
            innerToolbar.setTitle(getString(R.string.view_profile_title));
            // Making the inner toolbar the action bar lets the fragment's menu and the up arrow
            // appear on it.
            mActivity.setSupportActionBar(innerToolbar);
            mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null user leaves every field as the layout inflated it.
        User user = PrefsHelper.getUser(mActivity);
        if (user != null) {
            // A null or empty image skips loading and keeps the current picture.
            if (user.image != null && !user.image.equals("")) {
                SharedMethods.setImage(mActivity, user.image, (ImageView) mView.findViewById(R.id.profile_picture));
            }
            ((TextView) mView.findViewById(R.id.profile_user_name)).setText(user.name);
            ((TextView) mView.findViewById(R.id.profile_status)).setText(user.status);
            // The number is formatted for the default locale's country code; a null phone leaves
            // the field unchanged.
            if (user.phone != null) {
                ((TextView) mView.findViewById(R.id.profile_phone)).setText(
                        PhoneNumberUtils.formatNumber(user.phone, Locale.getDefault().getCountry()));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_view_account, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mActivity.finish();
                break;
            case R.id.action_edit:
                // Replaces this fragment in the host's container with EditAccountFragment.
                mActivity.attachEditAccountFragment();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
